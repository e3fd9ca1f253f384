/*
 * Describes one level of a tree as a count and items indexed from 0, a child adapter per item, and
 * a view per item. The row's position in the whole list and the item's position within this level
 * are passed to getView separately.
 */
package com.ralvavan.utils.widgets.treelistview;

import android.view.View;
import android.view.ViewGroup;

/**
 * One level of a tree shown by AnimatedTreeListView: its items, and the adapter of each item's
 * children (an empty one for a leaf).
 */
public interface ITreeAdapter {

    int getCount();

    Object getItem(int position);

    ITreeAdapter getChildAdapter(int position);

    /**
     * @param absolutePosition the row in the list
     * @param position         the item in this adapter
     */
    View getView(int absolutePosition, int position, View reusable, ViewGroup parent);
}
