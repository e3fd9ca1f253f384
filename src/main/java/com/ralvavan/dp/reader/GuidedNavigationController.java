/*
 * Connects the reader view to two optional bars through small interfaces the glasspane's bars
 * implement. The constructor registers for page changes, and the bars arrive later through the
 * setters. The guiding flag is set on start and cleared on quit, and it decides whether page
 * changes refresh the buttons. A position is a pair of article index and page index within that
 * article. Previous and next walk these pairs in order, crossing into the neighbouring article at
 * either end.
 */
package com.ralvavan.dp.reader;

import android.view.View;

import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.model.AVEDocument;

/**
 * Guided reading ("reading motion") of the reader: shows, when asked, the detector bar offering
 * it; its button shows the navigation bar, whose previous and next buttons step through the
 * pages in reading order (the document has no finer guided-reading zones, nor zoom or reflow:
 * those buttons stay disabled) and whose quit button brings the detector bar back. The bars are
 * the glasspane's, handed over by the ReaderActivity; either may be missing.
 */
public class GuidedNavigationController implements RMDetectorBar.OnRMDetectorBarListener, RMNavigationBar.OnRMNavigationBarListener,
        OnPageChangeListener {

    /**
     * What the detector bar must offer: taking this controller as its listener, giving its view,
     * and showing or hiding itself.
     */
    public interface DetectorBarListener {
        void setDetectorBarListener(RMDetectorBar.OnRMDetectorBarListener onRMDetectorBarListener);

        View getRMDetectorBar();

        void showDetectorGuidedNavBar(boolean show);
    }

    /**
     * What the navigation bar must offer. The enable setters reflect where the current page sits
     * in the document.
     */
    public interface NavigationBarListener {
        void setNavigationBarListener(RMNavigationBar.OnRMNavigationBarListener onRMNavigationBarListener);

        View getRMNavigationBar();

        void showGuidedNavBar(boolean show);

        void setPreviousRMButtonEnabled(boolean availablePrevious);

        void setNextRMButtonEnabled(boolean availableNext);

        void setDecreaseZoomRMButtonEnabled(boolean availableDecreaseZoom);

        void setIncreaseZoomRMButtonEnabled(boolean availableIncreaseZoom);

        void setReflowButtonEnabled(boolean enabled);
    }

    private ReaderView _readerView;
    private AVEDocument _document;
    private DetectorBarListener _detectorBar;
    private NavigationBarListener _navigationBar;
    /**
     * True between a start request and a quit request. Only during that time do page changes
     * update the buttons.
     */
    private boolean _guiding;

    public GuidedNavigationController(ReaderView readerView, AVEDocument document) {
        _readerView = readerView;
        _document = document;
        // Registered at once, so page changes reach the controller even before any bar is set.
        readerView.addPageChangeListener(this);
    }

    public void setDetectorBar(DetectorBarListener detectorBar) {
        _detectorBar = detectorBar;
    }

    public void setNavigationBar(NavigationBarListener navigationBar) {
        _navigationBar = navigationBar;
    }

    /**
     * Shows (or hides) the bar offering guided reading, in place of the reader's default bars.
     */
    public void showDetectorBar(boolean show) {
        if (_detectorBar != null) {
            _detectorBar.showDetectorGuidedNavBar(show);
        }
    }

    @Override
    public void onStartGuidedNavigationRequest() {
        // Without a navigation bar the start request is ignored and guiding stays off.
        if (_navigationBar != null) {
            _guiding = true;
            // The button states are set before the bar is shown, so it never appears with stale
            // states.
            updateNavigationButtons();
            _navigationBar.showGuidedNavBar(true);
        }
    }

    @Override
    public void onGoToPreviousRMRequest() {
        int article = _readerView.getCurrentArticleIndex();
        int page = _readerView.getCurrentPageIndex();
        // Example: at article 2, page 0, where article 1 has 5 screens, this goes to article 1,
        // page 4. At article 0, page 0, nothing happens.
        if (page > 0) {
            _readerView.goToPageInArticle(article, page - 1);
        } else if (article > 0) {
            _readerView.goToPageInArticle(article - 1, _document.getArticle(article - 1).getNbrTotalScreen() - 1);
        }
    }

    @Override
    public void onGoToNextRMRequest() {
        int article = _readerView.getCurrentArticleIndex();
        int page = _readerView.getCurrentPageIndex();
        // Example: in article 1, which has 5 screens, at page 4 the test 5 < 5 fails. If there are
        // at least 3 articles, it goes to article 2, page 0. On the last page of the last article
        // nothing happens.
        if (page + 1 < _document.getArticle(article).getNbrTotalScreen()) {
            _readerView.goToPageInArticle(article, page + 1);
        } else if (article + 1 < _document.getArticles().size()) {
            _readerView.goToPageInArticle(article + 1, 0);
        }
    }

    /**
     * Zoom and reflow requests do nothing, and updateNavigationButtons always keeps their buttons
     * disabled.
     */
    @Override
    public void onDecreaseZoomRMRequest() {
    }

    @Override
    public void onIncreaseZoomRMRequest() {
    }

    @Override
    public void onGoToReflowRequest() {
    }

    @Override
    public void onQuitRMRequest() {
        _guiding = false;
        // Hides the navigation bar and brings back the detector bar, so a new start request can
        // follow.
        _navigationBar.showGuidedNavBar(false);
        showDetectorBar(true);
    }

    @Override
    public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction) {
        // Outside guided reading the buttons are left as they are. They are refreshed again on the
        // next start request.
        if (_guiding) {
            updateNavigationButtons();
        }
    }

    private void updateNavigationButtons() {
        int article = _readerView.getCurrentArticleIndex();
        int page = _readerView.getCurrentPageIndex();
        // Mirrors the tests in the go-to methods. Previous is enabled everywhere except the first
        // page of the first article, and next everywhere except the last page of the last article.
        _navigationBar.setPreviousRMButtonEnabled(article > 0 || page > 0);
        _navigationBar.setNextRMButtonEnabled(article + 1 < _document.getArticles().size() || page + 1 < _document.getArticle(article).getNbrTotalScreen());
        _navigationBar.setDecreaseZoomRMButtonEnabled(false);
        _navigationBar.setIncreaseZoomRMButtonEnabled(false);
        _navigationBar.setReflowButtonEnabled(false);
    }
}
