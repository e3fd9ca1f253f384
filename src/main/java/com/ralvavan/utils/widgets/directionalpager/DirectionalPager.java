/*
 * Lays out adapter items along one axis and scrolls them, with the whole scroll state held in the
 * single int _scroll. setScroll is the one path that moves it: it calls fillAndPlace to recycle
 * views that left the screen, bind the new ones, and place all of them, then tells the listener.
 * Scrolls come from touch (dragBy, release), from the OverScroller stepped each frame by
 * _scrollStep, and from direct jumps (scrollToPosition). The scroller works on its x axis in both
 * orientations. Data changes go through rebind, and a position asked for before the pager has a
 * size waits in _pendingPosition until onLayout.
 */
package com.ralvavan.utils.widgets.directionalpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.OverScroller;

import com.ralvavan.utils.widgets.LayoutDirectionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of an Adapter in a row (HORIZONTAL) or a column (VERTICAL), each a cell of
 * cellRatio times the pager's length, cellSpacing apart, scrolled by dragging and flinging. Only
 * the items on screen have a view; views leaving the screen are given back to the adapter.
 * Positions are scroll values: an item's offset is its position times (cell + spacing).
 */
public class DirectionalPager extends ViewGroup {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    public interface OnScrollChangeListener {
        /**
         * @param currentValue the scroll along the axis
         * @param reference    the scroll past the minimum scroll (0 at the start)
         */
        void onScrollChanged(int currentValue, int reference, DirectionalPager pager);
    }

    /**
     * Default length of a smooth scroll to a position, in milliseconds; setVelocity changes it.
     */
    private static final int DEFAULT_SCROLL_DURATION = 400;

    protected OverScroller _scroller;
    private Adapter _adapter;
    /**
     * Both change and invalidation rebuild every view on screen.
     */
    private final DataSetObserver _dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebind();
        }

        @Override
        public void onInvalidated() {
            rebind();
        }
    };
    private Orientation _orientation = Orientation.HORIZONTAL;
    private float _cellRatio = 1f;
    private int _cellSpacing;
    private boolean _snap = true;
    private boolean _centering;
    private boolean _dragOverscroll;
    private boolean _flingOverscroll;
    private int _scrollDuration = DEFAULT_SCROLL_DURATION;
    /**
     * Acts only on HORIZONTAL, where it mirrors placement, drag and fling.
     */
    private LayoutDirectionCompat.Directions _layoutDirection = LayoutDirectionCompat.Directions.LTR;
    private OnScrollChangeListener _onScrollChangeListener;
    /**
     * Adapter position to view, for items now on screen only.
     */
    private final SparseArray<View> _activeViews = new SparseArray<View>();
    /**
     * Views taken off screen, handed back to the adapter as the recycle view, last in first out.
     */
    private final List<View> _recycledViews = new ArrayList<View>();
    /**
     * Scroll along the axis in pixels: 0 puts item 0 at the start, and with centering the scroll
     * can be negative.
     */
    private int _scroll;
    /**
     * -1 when no position is waiting for a size.
     */
    private int _pendingPosition = -1;
    private Runnable _scrollEndCallback;
    /**
     * Set when a fling should end by snapping to the nearest item.
     */
    private boolean _settleAfterFling;
    private VelocityTracker _velocityTracker;
    private final int _touchSlop;
    private final int _minimumFlingVelocity;
    private final int _maximumFlingVelocity;
    private float _downX;
    private float _downY;
    /**
     * Last coordinate along the axis, from which drag deltas are taken.
     */
    private float _lastMotion;
    private boolean _dragging;

    /**
     * Runs once per animation frame while the scroller is moving. After it stops, a snap after a
     * fling comes first, then the end callback.
     */
    private final Runnable _scrollStep = new Runnable() {
        @Override
        public void run() {
            if (_scroller.computeScrollOffset()) {
                setScroll(_scroller.getCurrX());
                postOnAnimation(this);
            } else if (_settleAfterFling) {
                _settleAfterFling = false;
                smoothScrollToPosition(getSelectedItemPosition());
            } else if (_scrollEndCallback != null) {
                // The callback field is cleared before the run, so the callback can start a new
                // scroll that sets its own callback.
                Runnable callback = _scrollEndCallback;
                _scrollEndCallback = null;
                callback.run();
            }
        }
    };

    public DirectionalPager(Context context) {
        super(context);
        _scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        _touchSlop = configuration.getScaledTouchSlop();
        _minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        _maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setAdapter(Adapter adapter) {
        if (_adapter != null) {
            _adapter.unregisterDataSetObserver(_dataSetObserver);
        }
        _adapter = adapter;
        // A null adapter is not accepted, because the call on it would throw.
        _adapter.registerDataSetObserver(_dataSetObserver);
        rebind();
    }

    public Adapter getAdapter() {
        return _adapter;
    }

    /**
     * @param requestLayout lay the items out again at once
     */
    public void setOrientation(Orientation orientation, boolean requestLayout) {
        _orientation = orientation;
        // Passing false lets a caller batch several changes, as configureColumn in
        // Directional2DPager does.
        if (requestLayout) {
            requestLayout();
        }
    }

    /**
     * @param cellRatio an item's length over the pager's length
     */
    public void setCellRatio(float cellRatio) {
        _cellRatio = cellRatio;
        requestLayout();
    }

    public void setCellSpacing(int cellSpacing) {
        _cellSpacing = cellSpacing;
        requestLayout();
    }

    /**
     * With snap, a drag or fling ends with an item at the start (or centre, with centering).
     */
    public void enableSnap(boolean snap) {
        _snap = snap;
    }

    /**
     * With centering, the first and the last item can be scrolled to the centre.
     */
    public void enableCentering(boolean centering) {
        _centering = centering;
        requestLayout();
    }

    /**
     * @param drag  a drag may go past the ends (and springs back)
     * @param fling a fling may go past the ends (and springs back)
     */
    public void enableOverscroll(boolean drag, boolean fling) {
        _dragOverscroll = drag;
        _flingOverscroll = fling;
    }

    public void enableScrollbars(boolean enable) {
        // Reads the orientation now, so setOrientation must come first. Only the scrollbar of the
        // scrolling axis is enabled.
        setHorizontalScrollBarEnabled(enable && _orientation == Orientation.HORIZONTAL);
        setVerticalScrollBarEnabled(enable && _orientation == Orientation.VERTICAL);
        // Drawing is turned on only when scrollbars are wanted.
        setWillNotDraw(!enable);
    }

    /**
     * @param duration the duration, in ms, of a smooth scroll to a position
     */
    public void setVelocity(int duration) {
        _scrollDuration = duration;
    }

    public void setLayoutDirectionCompat(LayoutDirectionCompat.Directions direction) {
        _layoutDirection = direction;
        requestLayout();
    }

    public LayoutDirectionCompat.Directions getLayoutDirectionCompat() {
        return _layoutDirection;
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        _onScrollChangeListener = listener;
    }

    public int getMeasuredCellSize() {
        // Worked case: length 1000, ratio 0.8 gives 800. The floor of 1 keeps the step above zero
        // in the divisions below.
        return Math.max(1, (int) (getLength() * _cellRatio));
    }

    public int getScrollOffsetFromPosition(int position) {
        // Worked case: cell 800, spacing 20, position 3 gives 3 × 820 = 2460.
        return position * (getMeasuredCellSize() + _cellSpacing);
    }

    public int getMeasuredMinimumScroll() {
        // With centering the scroll starts negative, so item 0 is centred: (1000 − 800) / 2 gives
        // -100.
        return _centering ? -(getLength() - getMeasuredCellSize()) / 2 : 0;
    }

    private int getMaximumScroll() {
        // Worked case: cell 800, spacing 20, length 1000, 5 items. Without centering the maximum
        // is 5 × 820 − 20 − 1000 = 3080, so the last item ends at the pager's end. With centering
        // it is 4 × 820 − 100 = 3180, so the last item is centred. A list too short to scroll is
        // raised to the minimum: 1 item gives -200, which becomes 0.
        int count = getCount();
        int max = _centering ? getScrollOffsetFromPosition(count - 1) + getMeasuredMinimumScroll()
                : getScrollOffsetFromPosition(count) - _cellSpacing - getLength();
        return Math.max(getMeasuredMinimumScroll(), max);
    }

    public int getFirstVisiblePosition() {
        int step = getMeasuredCellSize() + _cellSpacing;
        // First item whose end is past the scroll. Worked case: scroll 900 gives floor(100 / 820)
        // + 1 = 1, since item 0 ends at 800; scroll 700 gives floor(-100 / 820) + 1 = 0.
        return Math.max(0, (int) Math.floor((double) (_scroll - getMeasuredCellSize()) / step) + 1);
    }

    /**
     * @return the position after the last one on screen
     */
    public int getLastVisiblePosition() {
        int step = getMeasuredCellSize() + _cellSpacing;
        // Worked case: scroll 900, length 1000 gives ceil(1900 / 820) = 3, so items 0 to 2 get
        // views; the result is capped at the count.
        return Math.min(getCount(), (int) Math.ceil((double) (_scroll + getLength()) / step));
    }

    /**
     * @return the position nearest to the start (or centre, with centering)
     */
    public int getSelectedItemPosition() {
        int step = getMeasuredCellSize() + _cellSpacing;
        // Counted from the minimum scroll, so with centering a scroll of -100 selects 0. Worked
        // case without centering: scroll 500 gives round(500 / 820) = 1.
        int position = Math.round((float) (_scroll - getMeasuredMinimumScroll()) / step);
        return Math.max(0, Math.min(getCount() - 1, position));
    }

    public void scrollToPosition(int position) {
        // Before the first layout the length is 0, so the position waits and onLayout applies it.
        if (getLength() <= 0) {
            _pendingPosition = position;
            return;
        }
        stopScroll();
        setScroll(getScrollForPosition(position));
    }

    public void setSelection(int position) {
        scrollToPosition(position);
    }

    public void smoothScrollToPosition(int position) {
        smoothScrollToWithCallback(position, _scrollDuration, null);
    }

    /**
     * Scrolls to the position in that time, then runs the callback (if any).
     */
    public void smoothScrollToWithCallback(int position, int duration, Runnable callback) {
        // Without a size nothing can animate, so the jump waits for layout and the callback runs
        // at once.
        if (getLength() <= 0) {
            scrollToPosition(position);
            if (callback != null) {
                callback.run();
            }
            return;
        }
        // stopScroll drops any earlier callback, so a callback replaced this way never runs.
        stopScroll();
        _scrollEndCallback = callback;
        // The scroller's x carries the scroll whatever the orientation; y stays 0.
        _scroller.startScroll(_scroll, 0, getScrollForPosition(position) - _scroll, 0, duration);
        postOnAnimation(_scrollStep);
    }

    /**
     * @return the view of that position, null when it is not on screen
     */
    protected View getViewAtPosition(int position) {
        return _activeViews.get(position);
    }

    private int getCount() {
        return _adapter != null ? _adapter.getCount() : 0;
    }

    private boolean isHorizontal() {
        return _orientation == Orientation.HORIZONTAL;
    }

    private int getLength() {
        // Length along the axis inside the padding; 0 before the first layout.
        return isHorizontal() ? getWidth() - getPaddingLeft() - getPaddingRight() : getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int getScrollForPosition(int position) {
        // Near the end the clamp lowers the target, so without centering the last items cannot
        // reach the start.
        return clamp(getScrollOffsetFromPosition(position) + getMeasuredMinimumScroll());
    }

    private int clamp(int scroll) {
        return Math.max(getMeasuredMinimumScroll(), Math.min(getMaximumScroll(), scroll));
    }

    /**
     * Ends any animation and drops both follow-ups, so a snap or callback from an interrupted
     * scroll never runs.
     */
    private void stopScroll() {
        _scroller.forceFinished(true);
        removeCallbacks(_scrollStep);
        _settleAfterFling = false;
        _scrollEndCallback = null;
    }

    private void setScroll(int scroll) {
        _scroll = scroll;
        fillAndPlace();
        awakenScrollBars();
        invalidate();
        if (_onScrollChangeListener != null) {
            // Called on every scroll change, including each drag move and each animation frame.
            _onScrollChangeListener.onScrollChanged(_scroll, _scroll - getMeasuredMinimumScroll(), this);
        }
    }

    private void rebind() {
        // Every view is recycled, because a position may now hold a different item.
        for (int i = 0; i < _activeViews.size(); i++) {
            removeViewInLayout(_activeViews.valueAt(i));
            _recycledViews.add(_activeViews.valueAt(i));
        }
        _activeViews.clear();
        // Clamping waits for a size, since with length 0 the cell size falls to 1 and the limits
        // would be wrong.
        if (getLength() > 0) {
            _scroll = clamp(_scroll);
        }
        fillAndPlace();
        invalidate();
    }

    /**
     * Gives a view to each position on screen (taking back those that left) and places them.
     */
    private void fillAndPlace() {
        // Nothing is bound or placed before the pager has a size.
        if (getLength() <= 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        // Walks backwards because removeAt shifts the later indices.
        for (int i = _activeViews.size() - 1; i >= 0; i--) {
            int position = _activeViews.keyAt(i);
            if (position < first || position >= last) {
                removeViewInLayout(_activeViews.valueAt(i));
                _recycledViews.add(_activeViews.valueAt(i));
                _activeViews.removeAt(i);
            }
        }
        int cell = getMeasuredCellSize();
        // Size across the axis, inside the padding.
        int cross = isHorizontal() ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
        int width = MeasureSpec.makeMeasureSpec(isHorizontal() ? cell : cross, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(isHorizontal() ? cross : cell, MeasureSpec.EXACTLY);
        for (int position = first; position < last; position++) {
            View view = _activeViews.get(position);
            if (view == null) {
                // The adapter may reuse the last recycled view or return a new one.
                View recycle = _recycledViews.isEmpty() ? null : _recycledViews.remove(_recycledViews.size() - 1);
                view = _adapter.getView(position, recycle, this);
                LayoutParams lp = view.getLayoutParams();
                // addViewInLayout with true adds the view without requesting a layout, since this
                // runs inside layout and scroll steps.
                addViewInLayout(view, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
                _activeViews.put(position, view);
                // Forces a measure below for every newly bound view, even a reused one that kept
                // its old size.
                view.forceLayout();
            }
            // On most scroll steps a view's size is unchanged, so it is only moved, not measured
            // again.
            if (view.isLayoutRequested() || view.getMeasuredWidth() != MeasureSpec.getSize(width) || view.getMeasuredHeight() != MeasureSpec.getSize(height)) {
                view.measure(width, height);
            }
            // Offset from the pager's start. Worked case: position 2, scroll 900 gives 1640 − 900
            // = 740.
            int start = getScrollOffsetFromPosition(position) - _scroll;
            if (isHorizontal()) {
                // RTL mirrors the row: with start 0, length 1000 and cell 800, left is 200, so
                // item 0 ends at the right edge.
                int left = getPaddingLeft() + (_layoutDirection == LayoutDirectionCompat.Directions.RTL ? getLength() - cell - start : start);
                view.layout(left, getPaddingTop(), left + cell, getPaddingTop() + cross);
            } else {
                view.layout(getPaddingLeft(), getPaddingTop() + start, getPaddingLeft() + cross, getPaddingTop() + start + cell);
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Used for views without params of their own; fillAndPlace measures them with EXACTLY
        // specs anyway.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the size the parent offers; items are measured in fillAndPlace, not here.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A waiting position is applied once the size is known. Otherwise the scroll is clamped
        // again only when idle, so a new size can lower the maximum without pulling back a running
        // scroll or an overscrolled drag.
        if (_pendingPosition != -1) {
            _scroll = getScrollForPosition(_pendingPosition);
            _pendingPosition = -1;
        } else if (_scroller.isFinished() && !_dragging) {
            _scroll = clamp(_scroll);
        }
        fillAndPlace();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tracker is fed here so it sees every event, including those that go to children
        // before the pager intercepts.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (_velocityTracker == null) {
                _velocityTracker = VelocityTracker.obtain();
            }
            _velocityTracker.clear();
        }
        if (_velocityTracker != null) {
            _velocityTracker.addMovement(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev);
                break;
            default:
                break;
        }
        // Once a drag has started, the pager takes the rest of the gesture from its children.
        return _dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfMoved(ev);
                if (_dragging) {
                    float motion = isHorizontal() ? ev.getX() : ev.getY();
                    // Finger motion opposite to the scroll: moving from 500 to 480 gives delta
                    // +20, so the items follow the finger.
                    int delta = Math.round(_lastMotion - motion);
                    _lastMotion = motion;
                    dragBy(isHorizontal() && _layoutDirection == LayoutDirectionCompat.Directions.RTL ? -delta : delta);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (_dragging) {
                    release();
                }
                _dragging = false;
                break;
            default:
                break;
        }
        // Returns true even for DOWN, so the pager gets the rest of the gesture when no child
        // takes it.
        return true;
    }

    private void startTouch(MotionEvent ev) {
        _downX = ev.getX();
        _downY = ev.getY();
        _lastMotion = isHorizontal() ? _downX : _downY;
        // A touch on a moving pager catches it.
        _dragging = !_scroller.isFinished();
        // A touch halts any scroll or pending follow-up.
        stopScroll();
    }

    private void startDragIfMoved(MotionEvent ev) {
        float along = isHorizontal() ? ev.getX() - _downX : ev.getY() - _downY;
        float across = isHorizontal() ? ev.getY() - _downY : ev.getX() - _downX;
        // A drag starts only past the touch slop and when the motion is more along the axis than
        // across it, so nested pagers of different orientations each claim their own gestures.
        if (!_dragging && Math.abs(along) > _touchSlop && Math.abs(along) > Math.abs(across)) {
            _dragging = true;
            // Restarting from the current point keeps the slop distance from becoming a jump.
            _lastMotion = isHorizontal() ? ev.getX() : ev.getY();
            if (getParent() != null) {
                // Keeps the parent from intercepting the rest of the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void dragBy(int delta) {
        int scroll = _scroll + delta;
        // Worked case: with drag overscroll, a delta of 30 past an end moves 15; without it the
        // scroll stops at the end.
        if (scroll != clamp(scroll)) {
            // Past an end the drag is resisted, or stops.
            scroll = _dragOverscroll ? _scroll + delta / 2 : clamp(scroll);
        }
        setScroll(scroll);
    }

    private void release() {
        // Velocity is in pixels per second, capped at the maximum fling velocity.
        _velocityTracker.computeCurrentVelocity(1000, _maximumFlingVelocity);
        // Negated because the scroll moves opposite to the finger.
        float velocity = -(isHorizontal() ? _velocityTracker.getXVelocity() : _velocityTracker.getYVelocity());
        if (isHorizontal() && _layoutDirection == LayoutDirectionCompat.Directions.RTL) {
            velocity = -velocity;
        }
        if (Math.abs(velocity) > _minimumFlingVelocity) {
            // The fling stays between the minimum and maximum, and may overshoot by a quarter cell
            // (200 for a cell of 800) when fling overscroll is on.
            _scroller.fling(_scroll, 0, (int) velocity, 0, getMeasuredMinimumScroll(), getMaximumScroll(), 0, 0,
                    _flingOverscroll ? getMeasuredCellSize() / 4 : 0, 0);
            _settleAfterFling = _snap;
            postOnAnimation(_scrollStep);
        } else if (_snap) {
            // A slow release snaps directly to the nearest item.
            smoothScrollToPosition(getSelectedItemPosition());
        } else if (_scroll != clamp(_scroll)) {
            _scroller.startScroll(_scroll, 0, clamp(_scroll) - _scroll, 0, _scrollDuration);
            postOnAnimation(_scrollStep);
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // The scroll range is the scroll span plus the view's own size, and the offset is measured
        // from the minimum scroll.
        return isHorizontal() ? getMaximumScroll() - getMeasuredMinimumScroll() + getWidth() : super.computeHorizontalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return isHorizontal() ? _scroll - getMeasuredMinimumScroll() : super.computeHorizontalScrollOffset();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return isHorizontal() ? super.computeVerticalScrollRange() : getMaximumScroll() - getMeasuredMinimumScroll() + getHeight();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return isHorizontal() ? super.computeVerticalScrollOffset() : _scroll - getMeasuredMinimumScroll();
    }
}
