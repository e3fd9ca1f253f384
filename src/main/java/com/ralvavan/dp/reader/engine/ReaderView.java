/*
 * Turns the document into one flat list of pages, article after article, with _pagePositions
 * running in parallel. Pager index i therefore stands for the article and page at position i.
 * Navigation maps an article and page to an index with indexOf, and the current indexes are read
 * back through the pager. The pager reports settling through isAtIndex, and this view passes page
 * loads on only for the page shown. Activity lifecycle calls reach the current page's layout
 * elements, and onDestroy destroys the pager.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.animation.Animation;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.widget.pager.PagerAnimationFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The magazine reader's view: every page of the document (of its best layout), article after
 * article, in one Pager inside the EventWellLayout, so that a swipe goes to the next page and from
 * an article's last page to the next article. A jump to a page farther than the next or previous
 * one can be animated: a PagerAnimationFrame flies over the pages' thumbnails.
 */
public class ReaderView extends ReaderViewAbs {

    /**
     * Told when the elements of the page shown are all loaded.
     */
    public interface OnPageLoadListener {
        void currentPageLoaded(LayoutContainer sender, int loadingTime);
    }

    private Pager _pager;
    /**
     * Of each page of the pager: its article index (x) and index in the article (y).
     */
    private List<Point> _pagePositions = new ArrayList<Point>();
    /**
     * Copy-on-write, so a listener may remove itself while being notified.
     */
    private List<OnPageLoadListener> _onPageLoadListeners = new CopyOnWriteArrayList<OnPageLoadListener>();
    /**
     * The jump animation under way, or null. Animation callbacks compare against it to ignore a
     * frame that a newer jump has replaced.
     */
    private PagerAnimationFrame _animationFrame;

    public ReaderView(Context context, AVEDocument document) {
        super(context, document);
        List<Page> pages = new ArrayList<Page>();
        for (int articleIndex = 0; articleIndex < document.getArticles().size(); articleIndex++) {
            Page page;
            // Pages are fetched until getPage returns null. Articles of 3 and 2 pages give indexes
            // 0 to 4, mapped to (0,0) (0,1) (0,2) (1,0) (1,1). An article without pages adds
            // nothing.
            for (int pageIndex = 0; (page = document.getPage(context, articleIndex, pageIndex)) != null; pageIndex++) {
                pages.add(page);
                _pagePositions.add(new Point(articleIndex, pageIndex));
            }
        }
        _pager = new Pager(context);
        _pager.setPages(pages);
        // This view is the pager's change listener, so isAtIndex is called each time the pager
        // settles.
        _pager.setOnPagerChangeListener(this);
        _pager.setOnPageLoadListener(new OnPageLoadListener() {
            @Override
            public void currentPageLoaded(LayoutContainer sender, int loadingTime) {
                // Loads of pages other than the one shown are dropped here. If such a page becomes
                // current, isAtIndex reports it instead.
                if (sender == getCurrentLayoutContainer()) {
                    performCurrentPageLoaded(sender, loadingTime);
                }
            }
        });
        // One layout per context, so every reader view of that context shares it.
        EventWellLayout eventWell = EventWellLayout.getInstance(context);
        eventWell.setPager(_pager);
        addView(eventWell);
    }

    /**
     * Shows that page, with the jump animation when it is farther than the next or previous page.
     */
    @Override
    public void goToPageInArticle(int articleIndex, int pageIndex) {
        // This passes no spread (-1) and no listener, and asks for the animation.
        goToPageInSpreadInArticle(articleIndex, pageIndex, -1, null, true);
    }

    /**
     * Shows the page of that location; a location that is no page position, or of no page of the
     * document, is ignored.
     *
     * @param animated with the jump animation when the page is farther than the next or previous
     */
    public void goToLocation(ReaderLocation location, boolean animated) {
        if (location instanceof PagePositionLocation) {
            PagePositionLocation position = (PagePositionLocation) location;
            goToPageInSpreadInArticle(position.getArticleIndex(), position.getPageIndexInArticle(), position.getSpreadIndex(), null, animated);
        }
    }

    /**
     * Shows that page (a spread is shown whole; the page in it, -1 for none, is where the
     * animation ends); a page of no article is ignored.
     *
     * @param listener told when the jump animation starts and ends, may be null
     * @param animated with the jump animation when the page is farther than the next or previous
     */
    public void goToPageInSpreadInArticle(int articleIndex, int pageIndex, int spreadIndex, final Animation.AnimationListener listener, boolean animated) {
        // Point.equals compares x and y, so this is a linear search for the exact article and
        // page. An unknown pair gives -1.
        final int index = _pagePositions.indexOf(new Point(articleIndex, pageIndex));
        if (index < 0) {
            return;
        }
        if (_animationFrame != null) {
            // A jump under way gives way to this one.
            removeView(_animationFrame);
            _animationFrame = null;
        }
        // There is no animation when it was not asked for, when no page is shown yet, or when the
        // target is adjacent. From index 4, target 5 is shown directly, while target 7 is
        // animated.
        if (!animated || _pager.getCurrentIndex() < 0 || Math.abs(index - _pager.getCurrentIndex()) <= 1) {
            _pager.setCurrentIndex(index, null);
            return;
        }
        // The animation starts from the current article and page and ends at the target.
        final PagerAnimationFrame frame = new PagerAnimationFrame(getContext(), _document, getCurrentArticleIndex(), getCurrentPageIndex(), -1, articleIndex, pageIndex, spreadIndex);
        frame.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // A frame removed by a newer jump may still call back. Only the current frame
                // acts.
                if (_animationFrame == frame) {
                    // The page loads under the frame.
                    _pager.setCurrentIndex(index, null);
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (_animationFrame == frame) {
                    // Removing the frame uncovers the pager, which is already on the target page.
                    removeView(frame);
                    _animationFrame = null;
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        _animationFrame = frame;
        addView(frame);
    }

    public void addOnPageLoadListener(OnPageLoadListener listener) {
        _onPageLoadListeners.add(listener);
    }

    public void removeOnCurrentPageLoadListener(OnPageLoadListener listener) {
        _onPageLoadListeners.remove(listener);
    }

    private void performCurrentPageLoaded(LayoutContainer layoutContainer, int loadingTime) {
        for (OnPageLoadListener listener : _onPageLoadListeners) {
            listener.currentPageLoaded(layoutContainer, loadingTime);
        }
    }

    @Override
    public void isAtIndex(Pager pager, int currentIndex, ITouchEventWell touchEvent) {
        // The base class is told first. A page whose container already shows a loading time of 0
        // or more was loaded while it was not current, so its load was dropped in the constructor
        // and is reported here.
        super.isAtIndex(pager, currentIndex, touchEvent);
        // A page loaded beside the one shown before.
        if (getCurrentLayoutContainer().getLoadingTime() >= 0) {
            performCurrentPageLoaded(getCurrentLayoutContainer(), getCurrentLayoutContainer().getLoadingTime());
        }
    }

    /**
     * @return the container of the page shown, null before a page is shown
     */
    public LayoutContainer getCurrentLayoutContainer() {
        return _pager.getCurrentLayoutContainer();
    }

    @Override
    public int getCurrentArticleIndex() {
        // Index i of the pager maps to position i. Before any page is shown, both this and
        // getCurrentPageIndex return -1.
        return _pager.getCurrentIndex() >= 0 ? _pagePositions.get(_pager.getCurrentIndex()).x : -1;
    }

    @Override
    public int getCurrentPageIndex() {
        return _pager.getCurrentIndex() >= 0 ? _pagePositions.get(_pager.getCurrentIndex()).y : -1;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        // Only the elements of the page shown get the activity's resume. The check covers the time
        // before a page is shown.
        if (getCurrentLayoutContainer() != null) {
            for (LayoutElement<?> layoutElement : getCurrentLayoutContainer().getLayoutElements()) {
                layoutElement.onActivityResume();
            }
        }
    }

    @Override
    public void onPause() {
        if (getCurrentLayoutContainer() != null) {
            for (LayoutElement<?> layoutElement : getCurrentLayoutContainer().getLayoutElements()) {
                layoutElement.onActivityPause();
            }
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        // The pager is destroyed, and the view should not be navigated afterwards.
        _pager.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent extras) {
    }
}
