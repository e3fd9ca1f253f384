/*
 * Gives the drop and create SQL for an AFTER UPDATE trigger on `product`; the drop uses IF EXISTS,
 * so it also runs when no trigger exists yet.
 */
package com.ralvavan.dp.kioskkit;

/**
 * While products are written, an update does not turn a stored subscribed product into a not
 * subscribed one.
 */
class KeepProductSubscribedValueTrigger implements Trigger {

    @Override
    public String getTriggerDrop() {
        return "DROP TRIGGER IF EXISTS keep_product_subscribed_value";
    }

    @Override
    public String getTriggerCreate() {
        // The WHEN clause fires only on a change from 1 to 0, so a change from 0 to 1 stands, and
        // the trigger's own update back to 1 does not fire it again.
        return "CREATE TRIGGER keep_product_subscribed_value AFTER UPDATE ON `product` FOR EACH ROW "
                + "WHEN OLD.`isSubscribed` = 1 AND NEW.`isSubscribed` = 0 BEGIN "
                + "UPDATE `product` SET `isSubscribed` = 1 WHERE `id` = NEW.`id`; END";
    }
}
