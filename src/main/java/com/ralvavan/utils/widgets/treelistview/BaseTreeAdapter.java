/*
 * Indents each level of the tree by a fixed step. A level's adapter gives each child adapter its
 * own offset plus 40 pixels, and every row the subclass builds gets the level's offset as its left
 * padding. With a root at 0, children get 40 and grandchildren 80, provided each subclass passes
 * the offset on. The items are read straight from the list given to the constructor, without a
 * copy, for both the count and the lookup by index.
 */
package com.ralvavan.utils.widgets.treelistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A tree level over a list of items; each level is indented offsetX pixels more than its parent.
 */
public abstract class BaseTreeAdapter<T> implements ITreeAdapter {

    /**
     * The step in pixels added per level of depth.
     */
    private static final int INDENT = 40;

    protected Context _context;
    protected List<T> _boundItems;
    protected int _offsetX;

    public BaseTreeAdapter(Context ctx, List<T> children, int offsetX) {
        _context = ctx;
        _boundItems = children;
        _offsetX = offsetX;
    }

    public abstract BaseTreeAdapter<T> abstractGetChildAdapter(int position, int offset);

    public abstract View abstractGetView(int absolutePosition, int adapterPosition, View reusable, ViewGroup parent);

    @Override
    public int getCount() {
        return _boundItems.size();
    }

    @Override
    public Object getItem(int position) {
        return _boundItems.get(position);
    }

    @Override
    public ITreeAdapter getChildAdapter(int position) {
        // The child level's offset is this level's offset plus INDENT. It only shows as padding if
        // the subclass passes it on as the child's offsetX.
        return abstractGetChildAdapter(position, _offsetX + INDENT);
    }

    @Override
    public View getView(int absolutePosition, int position, View reusable, ViewGroup parent) {
        View view = abstractGetView(absolutePosition, position, reusable, parent);
        // Only the left padding is replaced, and the top, right and bottom padding the subclass
        // set are kept. Because it is set on every call, a reused view from a row of another depth
        // gets the right indent.
        view.setPadding(_offsetX, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }
}
