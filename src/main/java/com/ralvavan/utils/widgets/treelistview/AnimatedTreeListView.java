/*
 * Shows the open part of a tree as a flat list: _rows holds the rows in depth-first order, each
 * row keeping the adapter of its tree level and its index in that level. The list adapter reads
 * the rows to give items and views. A click inserts the child level's rows just after the clicked
 * row, or removes them and any shown below them, then notifies the list.
 */
package com.ralvavan.utils.widgets.treelistview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of a tree's items: a click on an item with children shows them under it (fading in), a
 * second click hides them. The list adapter's getItem gives the tree item of a row.
 */
public class AnimatedTreeListView extends ListView {

    /**
     * A row: an item of a tree level, its depth-first place, and its children's level once shown.
     */
    private static class Row {
        ITreeAdapter _adapter;
        int _position;
        /**
         * Non-null only while this row's children are in _rows.
         */
        ITreeAdapter _expanded;
    }

    private final List<Row> _rows = new ArrayList<Row>();
    private final BaseAdapter _listAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return _rows.size();
        }

        @Override
        public Object getItem(int position) {
            return _rows.get(position)._adapter.getItem(_rows.get(position)._position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The tree adapter gets both the list position and the index within its level.
            return _rows.get(position)._adapter.getView(position, _rows.get(position)._position, convertView, parent);
        }
    };

    public AnimatedTreeListView(Context context) {
        super(context);
        setAdapter(_listAdapter);
    }

    public void setTreeAdapter(ITreeAdapter adapter) {
        // Only the root level is shown; earlier expansions are dropped.
        _rows.clear();
        addRows(0, adapter);
        _listAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        Row row = _rows.get(position);
        if (row._expanded != null) {
            collapse(position);
        } else {
            ITreeAdapter children = row._adapter.getChildAdapter(row._position);
            // A row with no children stays closed and nothing fades. The fade runs on the whole
            // list view.
            if (children.getCount() > 0) {
                row._expanded = children;
                addRows(position + 1, children);
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(250);
                startAnimation(fadeIn);
            }
        }
        _listAdapter.notifyDataSetChanged();
        // super still runs, so any item click listener is called.
        return super.performItemClick(view, position, id);
    }

    private void addRows(int index, ITreeAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Row row = new Row();
            row._adapter = adapter;
            row._position = i;
            // The rows are inserted together at that index, so a row's children sit right after
            // it.
            _rows.add(index + i, row);
        }
    }

    /**
     * Hides the children of the row at that index, and theirs.
     */
    private void collapse(int index) {
        Row row = _rows.get(index);
        for (int i = 0; i < row._expanded.getCount(); i++) {
            // A child that is open is collapsed first, so the next child is always at index + 1.
            // Worked case: with 2 children and the first one open with 3 rows, those 3 go first,
            // then both children.
            if (_rows.get(index + 1)._expanded != null) {
                collapse(index + 1);
            }
            _rows.remove(index + 1);
        }
        row._expanded = null;
    }
}
