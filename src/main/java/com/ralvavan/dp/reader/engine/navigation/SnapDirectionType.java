/*
 * Three-valued position of a page container relative to the page shown.
 */
package com.ralvavan.dp.reader.engine.navigation;

/**
 * Where a page container lies from the page shown: NONE for the page shown itself.
 */
public enum SnapDirectionType {
    NONE, FORWARD, BACKWARD
}
