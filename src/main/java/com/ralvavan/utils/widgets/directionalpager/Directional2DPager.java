/*
 * Turns a 2D adapter into a pager of columns: the outer DirectionalPager gets a column adapter,
 * and each column view is a vertical DirectionalPager fed by a row adapter for that column. Change
 * notices from the 2D adapter are forwarded to the column adapter, so the outer pager rebinds and
 * builds every column again. The children settings are stored here, pushed to each column on
 * screen when changed, and applied again to each column as getView builds it. _column and _row
 * hold the last 2D target, so a column built later still opens at that row.
 */
package com.ralvavan.utils.widgets.directionalpager;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A pager of columns, each column a vertical DirectionalPager of rows: a 2D adapter gives the
 * cell at (column x, row y). The "children" settings apply to every column.
 */
public class Directional2DPager extends DirectionalPager {

    /**
     * Subclassed by the caller; notifyDataSetChanged reaches a pager only after setAdapter has
     * registered its observer on _observable.
     */
    public static abstract class BaseAdapter2D {

        private final DataSetObservable _observable = new DataSetObservable();

        public abstract View getView(int x, int y, View recycle, ViewGroup parent);

        public abstract int getColumnCount();

        /**
         * The row count may differ from column to column.
         */
        public abstract int getRowCount(int column);

        public void notifyDataSetChanged() {
            _observable.notifyChanged();
        }
    }

    private BaseAdapter2D _adapter2D;
    /**
     * Children settings, copied into every column by configureColumn.
     */
    private float _childrenCellRatio = 1f;
    private int _childrenCellSpacing;
    private boolean _childrenSnap = true;
    private boolean _childrenCentering;
    private boolean _childrenDragOverscroll;
    private boolean _childrenFlingOverscroll;
    private boolean _childrenScrollbars;
    /**
     * The cell last scrolled to: its column shows that row when it comes on screen.
     */
    private int _column = -1;
    /**
     * Row that column _column opens at.
     */
    private int _row;

    public Directional2DPager(Context context) {
        super(context);
    }

    public void setAdapter(BaseAdapter2D adapter) {
        _adapter2D = adapter;
        // Column adapter: getItem returns null because a column has no data item of its own, and
        // item ids are the positions.
        final BaseAdapter columns = new BaseAdapter() {
            @Override
            public int getCount() {
                return _adapter2D.getColumnCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int x, View convertView, ViewGroup parent) {
                // A recycled column is reused; the cast holds because this adapter only hands out
                // DirectionalPager views. Settings are applied again because they may have changed
                // since the column was built.
                DirectionalPager column = convertView != null ? (DirectionalPager) convertView : new DirectionalPager(getContext());
                configureColumn(column);
                // Each call gives a fresh row adapter bound to this x, so a reused column shows
                // the rows of its new column.
                column.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return _adapter2D.getRowCount(x);
                    }

                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int y, View recycle, ViewGroup parent) {
                        return _adapter2D.getView(x, y, recycle, parent);
                    }
                });
                // Only the target column opens at the remembered row; the others open at row 0.
                // Worked case: after scrollTo2DPosition(3, 5) with column 3 off screen, column 3
                // opens at row 5 when it is built.
                column.scrollToPosition(x == _column ? _row : 0);
                return column;
            }
        };
        // Forwarding to the column adapter makes the outer pager rebind, so every column on screen
        // is built again with current row counts.
        adapter._observable.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                columns.notifyDataSetChanged();
            }
        });
        // Passes the column adapter to the one-dimensional pager.
        setAdapter(columns);
    }

    /**
     * Each children setter stores the value and configures the columns on screen; columns built
     * later get it from getView.
     */
    public void setChildrenCellRatio(float ratio) {
        _childrenCellRatio = ratio;
        configureColumns();
    }

    public void setChildrenCellSpacing(int spacing) {
        _childrenCellSpacing = spacing;
        configureColumns();
    }

    public void enableChildrenSnap(boolean snap) {
        _childrenSnap = snap;
        configureColumns();
    }

    public void enableChildrenCentering(boolean centering) {
        _childrenCentering = centering;
        configureColumns();
    }

    public void enableChildrenOverscroll(boolean drag, boolean fling) {
        _childrenDragOverscroll = drag;
        _childrenFlingOverscroll = fling;
        configureColumns();
    }

    public void enableChildrenScrollbars(boolean enable) {
        _childrenScrollbars = enable;
        configureColumns();
    }

    /**
     * The target is stored first, so a column that scrollToPosition builds opens at the row. A
     * column already on screen is scrolled to it directly. If the pager has no size yet, the
     * column jump waits for layout and the row is applied when the column is built.
     */
    public void scrollTo2DPosition(int column, int row) {
        _column = column;
        _row = row;
        scrollToPosition(column);
        View view = getViewAtPosition(column);
        if (view != null) {
            ((DirectionalPager) view).scrollToPosition(row);
        }
    }

    /**
     * The outer pager animates toward the column. A column built during that scroll jumps to the
     * row, while a column already on screen scrolls smoothly to it.
     */
    public void smoothScrollTo2DPostion(int column, int row) {
        _column = column;
        _row = row;
        smoothScrollToPosition(column);
        View view = getViewAtPosition(column);
        if (view != null) {
            ((DirectionalPager) view).smoothScrollToPosition(row);
        }
    }

    /**
     * Only the columns now on screen are children; columns built later are configured in getView.
     */
    private void configureColumns() {
        for (int i = 0; i < getChildCount(); i++) {
            configureColumn((DirectionalPager) getChildAt(i));
        }
    }

    private void configureColumn(DirectionalPager column) {
        // false skips the layout request here, because the setters below request layout anyway.
        column.setOrientation(Orientation.VERTICAL, false);
        column.setCellRatio(_childrenCellRatio);
        column.setCellSpacing(_childrenCellSpacing);
        column.enableSnap(_childrenSnap);
        column.enableCentering(_childrenCentering);
        column.enableOverscroll(_childrenDragOverscroll, _childrenFlingOverscroll);
        column.enableScrollbars(_childrenScrollbars);
    }
}
