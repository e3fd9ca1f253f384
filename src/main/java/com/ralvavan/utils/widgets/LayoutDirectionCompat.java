/*
 * Holds the two layout directions, left-to-right and right-to-left, as an enum.
 */
package com.ralvavan.utils.widgets;

/**
 * Layout direction of the widgets, on every API level.
 */
public class LayoutDirectionCompat {

    public enum Directions {
        LTR, RTL
    }
}
