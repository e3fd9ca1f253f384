package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The magazine reader's view: every page of the document (of its best layout), article after
 * article, in one Pager inside the EventWellLayout, so that a swipe goes to the next page and from
 * an article's last page to the next article.
 */
public class ReaderView extends ReaderViewAbs {

    private Pager _pager;
    /**
     * Of each page of the pager: its article index (x) and index in the article (y).
     */
    private List<Point> _pagePositions = new ArrayList<Point>();

    public ReaderView(Context context, AVEDocument document) {
        super(context, document);
        List<Page> pages = new ArrayList<Page>();
        for (int articleIndex = 0; articleIndex < document.getArticles().size(); articleIndex++) {
            for (int pageIndex = 0; document.getPage(context, articleIndex, pageIndex) != null; pageIndex++) {
                pages.add(document.getPage(context, articleIndex, pageIndex));
                _pagePositions.add(new Point(articleIndex, pageIndex));
            }
        }
        _pager = new Pager(context);
        _pager.setPages(pages);
        _pager.setOnPagerChangeListener(this);
        EventWellLayout eventWell = EventWellLayout.getInstance(context);
        eventWell.setPager(_pager);
        addView(eventWell);
    }

    @Override
    public void goToPageInArticle(int articleIndex, int pageIndex) {
        int index = _pagePositions.indexOf(new Point(articleIndex, pageIndex));
        if (index >= 0) {
            _pager.setCurrentIndex(index, null);
        }
    }

    /**
     * Shows the page of that location at once; a location that is no page position, or of no
     * page of the document, is ignored.
     */
    public void goToLocation(ReaderLocation location, boolean animated) {
        if (location instanceof PagePositionLocation) {
            goToPageInArticle(((PagePositionLocation) location).getArticleIndex(), ((PagePositionLocation) location).getPageIndexInArticle());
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
        _pager.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent extras) {
    }
}
