/*
 * Binds a list to an AdapterView. It creates row views of the given class by reflection through
 * their Context constructor, reuses the rows the list view hands back, and calls updateModel on
 * each row with the item at its position.
 */
package com.ralvavan.utils.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter that shows each item of a list in a row view of the given {@link AFItem} class.
 */
public class AFGenAdapter<T> extends BaseAdapter {

    private final Context _context;
    /**
     * This is the caller's list itself, not a copy, so changes to it appear after
     * notifyDataSetChanged.
     */
    private final List<T> _items;
    /**
     * The class must have a public (Context) constructor, because getConstructor finds only public
     * ones.
     */
    private final Class<? extends AFItem> _itemViewClass;

    public AFGenAdapter(Context context, List<T> items, Class<? extends AFItem> itemViewClass) {
        _context = context;
        _items = items;
        _itemViewClass = itemViewClass;
    }

    @Override
    public int getCount() {
        return _items.size();
    }

    @Override
    public T getItem(int position) {
        return _items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids do not stay with items when the list changes.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        // With a single view type, a recycled convertView is a row this adapter created, so the
        // cast holds.
        AFItem<T> itemView = (AFItem<T>) convertView;
        if (itemView == null) {
            try {
                itemView = _itemViewClass.getConstructor(Context.class).newInstance(_context);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't make a " + _itemViewClass.getName(), e);
            }
        }
        itemView.updateModel(getItem(position));
        return itemView;
    }
}
