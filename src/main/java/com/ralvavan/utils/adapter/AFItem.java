/*
 * Base for adapter rows. Subclasses must keep the (Context) constructor, which AFGenAdapter calls
 * by reflection. They must redraw fully in updateModel, because rows are reused for other items.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of one row of an {@link AFGenAdapter}: made with its (Context) constructor, then shown
 * with a model through {@link #updateModel(Object)}.
 */
public abstract class AFItem<T> extends FrameLayout {

    public AFItem(Context context) {
        super(context);
    }

    public abstract void updateModel(T model);
}
