/*
 * Holds the menu bar's height in dip, set once by the constructor and read back through getHeight.
 */
package com.ralvavan.dp.reader.model.gui;

/**
 * The reader's menu bar.
 */
public class MenuBarDescription {

    private int _height;

    /**
     * @param height in dip
     */
    public MenuBarDescription(int height) {
        _height = height;
    }

    public int getHeight() {
        return _height;
    }
}
