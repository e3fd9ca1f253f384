/*
 * Settings of a spread browse bar: its height in dip and whether page arrows are shown. The
 * constructor sets both once, and no setter changes them afterwards.
 */
package com.ralvavan.dp.reader.model.gui;

/**
 * A browse bar of spreads, with or without page arrows.
 */
public class SpreadBarDescription extends BrowseBarDescription {

    private int _height;
    private boolean _useArrows;

    /**
     * @param height in dip
     */
    public SpreadBarDescription(int height, boolean useArrows) {
        _height = height;
        _useArrows = useArrows;
    }

    public int getHeight() {
        return _height;
    }

    public boolean useArrows() {
        return _useArrows;
    }
}
