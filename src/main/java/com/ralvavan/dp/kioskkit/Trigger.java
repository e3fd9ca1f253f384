/*
 * Pairs the SQL statement that removes a trigger with the one that makes it.
 */
package com.ralvavan.dp.kioskkit;

/**
 * An SQL trigger that SuperDao creates while it writes a list of entities, and drops afterwards.
 */
interface Trigger {

    String getTriggerDrop();

    String getTriggerCreate();
}
