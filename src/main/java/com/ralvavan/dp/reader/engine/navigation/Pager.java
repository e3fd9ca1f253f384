/*
 * Keeps at most three LayoutContainers in a SparseArray keyed by page index, lays them out side by
 * side around the current page, and moves between them by scrolling. setCurrentIndex is the one
 * place the current page changes. It pauses the old page, destroys containers more than one page
 * away, creates, preloads and loads missing neighbours, and starts the new page. drag scrolls the
 * row under a finger, and release animates the scroll to a page, then calls setCurrentIndex.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.SparseArray;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows pages side by side, one at a time, in reading order. The page shown and its two
 * neighbours have a LayoutContainer (preloaded and loaded; only the page shown is started). The
 * EventWellLayout drags and releases it; when it settles on a page it tells its
 * OnPagerChangeListener.
 */
public class Pager extends ViewGroup {

    /**
     * Length of the settle animation after a release, in milliseconds.
     */
    private static final int SETTLE_DURATION = 250;

    private List<Page> _pages = new ArrayList<Page>();
    /**
     * Containers by page index. Only the current index and its direct neighbours have one.
     */
    private SparseArray<LayoutContainer> _layoutContainers = new SparseArray<LayoutContainer>();
    /**
     * Stays -1 until the first setCurrentIndex, so getCurrentLayoutContainer returns null until
     * then.
     */
    private int _currentIndex = -1;
    private OnPagerChangeListener _onPagerChangeListener;
    private ReaderView.OnPageLoadListener _onPageLoadListener;
    /**
     * The running settle animation, or null when none is running.
     */
    private ValueAnimator _settleAnimator;
    private int _minimumFlingVelocity;

    public Pager(Context context) {
        super(context);
        _minimumFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public void setOnPagerChangeListener(OnPagerChangeListener onPagerChangeListener) {
        _onPagerChangeListener = onPagerChangeListener;
    }

    /**
     * Told when a page's elements are all loaded.
     */
    public void setOnPageLoadListener(ReaderView.OnPageLoadListener onPageLoadListener) {
        _onPageLoadListener = onPageLoadListener;
    }

    public void setPages(List<Page> pages) {
        _pages = pages;
    }

    public int getCurrentIndex() {
        return _currentIndex;
    }

    public LayoutContainer getCurrentLayoutContainer() {
        return _layoutContainers.get(_currentIndex);
    }

    /**
     * Shows the page at that index at once (an index out of range is ignored).
     *
     * @param touchEvent the gesture source that brought the page, null for a jump
     */
    public void setCurrentIndex(int index, ITouchEventWell touchEvent) {
        if (index < 0 || index >= _pages.size()) {
            return;
        }
        if (_settleAnimator != null) {
            // Cancelling sets the release listener's cancelled flag, so its end callback does not
            // call setCurrentIndex again.
            _settleAnimator.cancel();
        }
        if (getCurrentLayoutContainer() != null) {
            getCurrentLayoutContainer().pause();
        }
        _currentIndex = index;
        // Walks backwards because removeAt shifts the later entries. Example: moving from 5 to 6
        // keeps 5 and 6, unloads and destroys 4 as BACKWARD, and then 7 is built as FORWARD.
        for (int i = _layoutContainers.size() - 1; i >= 0; i--) {
            int containerIndex = _layoutContainers.keyAt(i);
            if (Math.abs(containerIndex - index) > 1) {
                LayoutContainer layoutContainer = _layoutContainers.valueAt(i);
                layoutContainer.unload(containerIndex < index ? SnapDirectionType.BACKWARD : SnapDirectionType.FORWARD);
                layoutContainer.destroy();
                removeView(layoutContainer);
                _layoutContainers.removeAt(i);
            }
        }
        // Only missing neighbours are built, preloaded and loaded; containers that are kept are
        // not preloaded again. On the first or last page only one neighbour exists.
        for (int i = Math.max(0, index - 1); i <= Math.min(_pages.size() - 1, index + 1); i++) {
            if (_layoutContainers.get(i) == null) {
                LayoutContainer layoutContainer = new LayoutContainer(getContext());
                layoutContainer.setOnPageLoadListener(_onPageLoadListener);
                layoutContainer.updateModel(_pages.get(i));
                addView(layoutContainer);
                _layoutContainers.put(i, layoutContainer);
                layoutContainer.preload(i == index ? SnapDirectionType.NONE : (i < index ? SnapDirectionType.BACKWARD : SnapDirectionType.FORWARD));
                layoutContainer.load();
            }
        }
        // The new current page is laid out at x 0, so the scroll goes back to 0. After a settled
        // release this shows the same picture as before the switch.
        scrollTo(0, 0);
        requestLayout();
        // Never null here, because the loop above has just made sure a container exists at this
        // index.
        getCurrentLayoutContainer().start();
        if (_onPagerChangeListener != null) {
            _onPagerChangeListener.isAtIndex(this, index, touchEvent);
        }
    }

    /**
     * Moves the pages by that many pixels (positive: towards the next page), not past the first
     * and the last page.
     */
    public void drag(float distance) {
        // Scroll limits are one page width either way, and none towards a side with no page. With
        // a width of 1080 on the first page, the scroll can go from 0 to 1080.
        int min = _currentIndex > 0 ? -getWidth() : 0;
        int max = _currentIndex < _pages.size() - 1 ? getWidth() : 0;
        scrollTo(Math.max(min, Math.min(max, getScrollX() + Math.round(distance))), 0);
    }

    /**
     * Ends a drag: the pages settle on the neighbour the drag went a third of the way to or was
     * flung towards, else back on the page shown.
     *
     * @param velocity pixels per second, positive towards the next page
     */
    public void release(float velocity, final ITouchEventWell touchEvent) {
        int offset = getScrollX();
        int target = _currentIndex;
        // With a width of 1080, a 400 px drag passes 360 and goes forward. A 100 px drag goes
        // forward only if flung faster than the minimum fling velocity.
        if (offset > 0 && (offset > getWidth() / 3 || velocity > _minimumFlingVelocity)) {
            target = _currentIndex + 1;
        } else if (offset < 0 && (-offset > getWidth() / 3 || -velocity > _minimumFlingVelocity)) {
            target = _currentIndex - 1;
        }
        final int targetIndex = target;
        // Animates from the current scroll to the target page's offset: one width forward or back,
        // or 0 to return.
        _settleAnimator = ValueAnimator.ofInt(offset, (targetIndex - _currentIndex) * getWidth());
        _settleAnimator.setDuration(SETTLE_DURATION);
        _settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo((Integer) animation.getAnimatedValue(), 0);
            }
        });
        _settleAnimator.addListener(new AnimatorListenerAdapter() {
            // A flag for each animation, because onAnimationEnd also runs after a cancel.
            private boolean _cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                _cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                _settleAnimator = null;
                // Only a finished settle onto another page changes the index. A return to the
                // current page just ends at scroll 0.
                if (!_cancelled && targetIndex != _currentIndex) {
                    setCurrentIndex(targetIndex, touchEvent);
                }
            }
        });
        _settleAnimator.start();
    }

    /**
     * Stops what the pages do: the layout containers are destroyed.
     */
    public void destroy() {
        if (getCurrentLayoutContainer() != null) {
            getCurrentLayoutContainer().pause();
        }
        // Each container is unloaded before it is destroyed, as in setCurrentIndex. The current
        // index and pages are kept, so a later setCurrentIndex rebuilds the neighbourhood.
        for (int i = 0; i < _layoutContainers.size(); i++) {
            _layoutContainers.valueAt(i).unload(SnapDirectionType.NONE);
            _layoutContainers.valueAt(i).destroy();
        }
        removeAllViews();
        _layoutContainers.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < _layoutContainers.size(); i++) {
            // Every container is measured exactly to the pager's full size.
            _layoutContainers.valueAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < _layoutContainers.size(); i++) {
            // Each container sits one full width away per page from the current one. With current
            // 5 and width 1080, page 6 starts at x 1080 and page 4 at -1080.
            int left = (_layoutContainers.keyAt(i) - _currentIndex) * width;
            _layoutContainers.valueAt(i).layout(left, 0, left + width, b - t);
        }
    }
}
