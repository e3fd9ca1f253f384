/*
 * Base FrameLayout for reader views. It tracks the current and previous article and page indexes
 * and classifies every page change. On each pager notification, isAtIndex moves the current
 * indexes into the last ones and asks the subclass for the new indexes. It then computes a
 * NavigationDirection and passes the result to every registered page-change listener, and also to
 * Crashlytics when that kit is available. Subclasses supply navigation, the index getters and
 * lifecycle handling.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstraction base for all reader fragment view.
 *
 */
@SuppressWarnings("deprecation")
public abstract class ReaderViewAbs extends FrameLayout implements
        OnPagerChangeListener{
	    /**
	     * Describes last navigation direction.<br>
	     * &quot;last&quot; means &quot;last for last time&quot; (computed for last page change).
	     * 
	     */
	    public enum NavigationDirection {
	    	NONE,
	    	FORWARDARTICLE,
	    	BACKWARDARTICLE,
	    	FORWARDPAGE,
	    	BACKWARDPAGE,
	    	SEEKTO
	    }
	
	    protected AVEDocument _document;
	    /**
	     * The direction computed on the most recent isAtIndex call.
	     */
	    protected NavigationDirection _lastDirection = NavigationDirection.NONE;
	    
	    protected int _currentArticleIndex;
	    protected int _currentPageIndex;
	    protected int _lastArticleIndex;
	    protected int _lastPageIndex;
	    /**
	     * Guards every Crashlytics call so that the view still works when the kit is absent.
	     */
	    protected boolean _crashlyticsEnabled = false;
    /**
     * OnPageChangeListener collection
     */
    private CopyOnWriteArrayList<OnPageChangeListener> _onPageChangeListeners;

    public ReaderViewAbs(Context context, AVEDocument document) {
        super(context);

        // -1 means no page yet. The first isAtIndex copies these into the last indexes, so the
        // first change is reported as SEEKTO.
        _currentArticleIndex = -1;
        _currentPageIndex = -1;
        _lastArticleIndex = -1;
        _lastPageIndex = -1;
        
        // A copy-on-write list lets listeners add or remove themselves during dispatch without a
        // ConcurrentModificationException.
        _onPageChangeListeners = new CopyOnWriteArrayList<OnPageChangeListener>();

        _document = document;

	    // Make sure that crashlytics is available
	    try {
		    // getKit throws IllegalStateException when the kit cannot be obtained, and the catch
		    // below then leaves tracking off.
		    Fabric.getKit(Crashlytics.class);
		    _crashlyticsEnabled = true;
	    }
	    catch (IllegalStateException e) {
		    // Crashlytics is not available
		    _crashlyticsEnabled = false;
	    }
    }

    abstract public void goToPageInArticle(int articleIndex, int pageIndex);

    abstract public void onStart();

    abstract public void onResume();

    abstract public void onPause();

    abstract public void onStop();

    abstract public void onDestroy();

    abstract public int getCurrentPageIndex();

    abstract public int getCurrentArticleIndex();
    
    public void addPageChangeListener(OnPageChangeListener pageChangeListener) {
        // Duplicates are ignored so that each listener gets every event only once.
        if (!_onPageChangeListeners.contains(pageChangeListener)) {
            _onPageChangeListeners.add(pageChangeListener);
        }
    }

    public void removePageChangeListener(OnPageChangeListener pageChangeListener) {
        _onPageChangeListeners.remove(pageChangeListener);
    }
    
    /**
     * Compute actual navigation direction depending on last indexes and actual indexes.
     *
     * @return computed NavigationDirection
     */
    protected NavigationDirection computeNavigationDirection() {
    	NavigationDirection direction = NavigationDirection.NONE;
    	
    	// The article checks come before the page checks. From (article 2, page 5), moving to (3,
    	// 0) gives FORWARDARTICLE, (2, 6) gives FORWARDPAGE, (2, 8) gives SEEKTO and (5, 0) also
    	// gives SEEKTO.
    	if (_lastArticleIndex < 0 && _lastPageIndex < 0) {
    		direction = NavigationDirection.SEEKTO;
    	}
    	else if (_currentPageIndex == _lastPageIndex && _currentArticleIndex == _lastArticleIndex) {
    		direction = NavigationDirection.NONE;
    	}
    	else if (_currentArticleIndex == (_lastArticleIndex + 1)) {
    		direction = NavigationDirection.FORWARDARTICLE;
    	}
    	else if (_currentArticleIndex == (_lastArticleIndex - 1)) {
    		direction = NavigationDirection.BACKWARDARTICLE;
    	}
    	else if (_currentPageIndex == (_lastPageIndex + 1) && _currentArticleIndex == _lastArticleIndex) {
    		direction = NavigationDirection.FORWARDPAGE;
    	}
    	else if (_currentPageIndex == (_lastPageIndex - 1) && _currentArticleIndex == _lastArticleIndex) {
    		direction = NavigationDirection.BACKWARDPAGE;
    	}
    	else {
    		direction = NavigationDirection.SEEKTO;
    	}
    	
    	return direction;
    }
    
    /**
     * Perform onPageSelected event propagation along all registered PageChangeListeners.
     *
     * @param articleIndex article index of the selected page
     * @param pageIndex page index of the selected index
     * @param isChangedByGesture true if the page change comes from a touch event
     * @param direction last computed NavigationDirection to reach new page
     */
    protected void performPageSelected(int articleIndex, int pageIndex, boolean isChangedByGesture, NavigationDirection direction) {
    	
    	// Listeners are notified in the order they were added.
    	if (_onPageChangeListeners.size() > 0) {
    		for (OnPageChangeListener l : _onPageChangeListeners) {
    			l.onPageSelected(this, articleIndex, pageIndex, isChangedByGesture, direction);
    		}
    	}

        // Records the latest position as custom keys so that crash reports show where the reader
        // was.
        if(_crashlyticsEnabled) {
            Crashlytics.setInt("articleIndex", articleIndex);
            Crashlytics.setInt("pageIndex", pageIndex);
        }
    }

	@Override
	public void isAtIndex(Pager pager, int currentIndex, ITouchEventWell touchEvent) {
		// The current indexes must be saved as the last ones before the new ones are read.
		// Otherwise the new position would be compared with itself and give NONE.
		_lastArticleIndex = _currentArticleIndex;
		_lastPageIndex = _currentPageIndex;
		
		int articleIndex = getCurrentArticleIndex();
		int pageIndex = getCurrentPageIndex();
		
		_currentArticleIndex = articleIndex;
		_currentPageIndex = pageIndex;
		
		_lastDirection = computeNavigationDirection();
		
		// A non-null touch event marks the change as coming from a gesture, while a null event
		// marks it as programmatic.
		performPageSelected(_currentArticleIndex, _currentPageIndex, (touchEvent != null), _lastDirection);
		
		}

    /**
     * Subclasses must decide how activity results passed to the view are handled.
     */
    @Override
    abstract public void onActivityResult(int requestCode, int resultCode, Intent extras);
}
