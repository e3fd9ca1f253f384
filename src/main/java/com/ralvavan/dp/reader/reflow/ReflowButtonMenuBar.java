/*
 * Declares the two callbacks a reflow button bar uses to place itself under the reader's menu bar
 * and to show or hide the reader's bars.
 */
package com.ralvavan.dp.reader.reflow;

/**
 * The reflow button bar sits under the reader's menu bar; its BarManager is the glasspane.
 */
public class ReflowButtonMenuBar {

    public interface BarManager {

        /**
         * @return the menu bar's height in pixels
         */
        int getMenuBarHeight();

        /**
         * Fades the reader's bars in or out.
         */
        void setReaderUIVisibility(boolean visible);
    }
}
