/*
 * Gives the drop and create SQL for an AFTER UPDATE trigger on `issue`; the drop uses IF EXISTS,
 * so it also runs when no trigger exists yet.
 */
package com.ralvavan.dp.kioskkit;

/**
 * While issues are written, an update keeps the stored read flag, and the stored read date when
 * there is one.
 */
class KeepOldReadValuesTrigger implements Trigger {

    @Override
    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS keep_old_read_values";
    }

    @Override
    public String getTriggerCreate() {
        // COALESCE takes OLD.readDate when it is not null, else the incoming date.
        return "CREATE TRIGGER keep_old_read_values AFTER UPDATE ON `issue` FOR EACH ROW BEGIN "
                + "UPDATE `issue` SET `read` = OLD.`read`, `readDate` = COALESCE(OLD.`readDate`, NEW.`readDate`) "
                + "WHERE `id` = NEW.`id`; END";
    }
}
