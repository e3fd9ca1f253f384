/*
 * Describes a target screen. getBestLayout chooses, from a page's descriptions, the one that suits
 * the device's current orientation.
 */
package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.content.res.Configuration;

import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;

import java.util.List;

/**
 * A screen layout the document is made for: id, size and orientation.
 */
public class LayoutDescription {

    /**
     * These are orientation codes. UNDEFINED is the default and is the fallback when no
     * description matches the screen.
     */
    public static final int LAYOUT_ORIENTATION_UNDEFINED = 0;
    public static final int LAYOUT_ORIENTATION_HORIZONTAL = 1;
    public static final int LAYOUT_ORIENTATION_VERTICAL = 2;

    private String _id;
    private Constants.Size _size;
    private int _orientation = LAYOUT_ORIENTATION_UNDEFINED;
    private BrowseBarDescription _browseBar;

    public LayoutDescription(String id, Constants.Size size) {
        _id = id;
        _size = size;
    }

    /**
     * A 0 x 0 size stands for unknown dimensions, as in the fallback "default" layout.
     */
    public LayoutDescription(String id) {
        this(id, new Constants.Size(0, 0));
    }

    public String getId() {
        return _id;
    }

    public Constants.Size getSize() {
        return _size;
    }

    public int getOrientation() {
        return _orientation;
    }

    public void setOrientation(int orientation) {
        _orientation = orientation;
    }

    public BrowseBarDescription getBrowseBar() {
        return _browseBar;
    }

    public void setBrowseBar(BrowseBarDescription browseBar) {
        _browseBar = browseBar;
    }

    /**
     * The first layout made for the screen's orientation, else the first one of undefined
     * orientation, else the first one; a "default" layout when there is none.
     */
    static LayoutDescription getBestLayout(Context context, List<LayoutDescription> layouts) {
        // Any configuration other than portrait, whether landscape or undefined, asks for a
        // horizontal layout.
        int wanted = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? LAYOUT_ORIENTATION_VERTICAL : LAYOUT_ORIENTATION_HORIZONTAL;
        LayoutDescription undefined = null;
        // Example in portrait: [undefined A, horizontal B, vertical C] returns C at once,
        // [undefined A, horizontal B] returns A, and [horizontal B] returns B.
        for (LayoutDescription layout : layouts) {
            if (layout.getOrientation() == wanted) {
                return layout;
            }
            if (undefined == null && layout.getOrientation() == LAYOUT_ORIENTATION_UNDEFINED) {
                undefined = layout;
            }
        }
        if (undefined != null) {
            return undefined;
        }
        // The "default" fallback is built anew on every call and is not added to the list, so a
        // caller with no descriptions never gets null.
        return layouts.isEmpty() ? new LayoutDescription("default") : layouts.get(0);
    }
}
