/*
 * Provides the full-text search feature of the glasspane: a SearchView for input and results, plus
 * an implementation that queries the document's search index. Typing calls search, which cancels
 * any running query and starts a background task that fills the view's list with the results.
 * Picking a result calls processSearch, which runs a PDF text search on the PDF executor, jumps to
 * the result's location and highlights the text half a second later. The view is only built when
 * the document has a search index.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.search.SearchItemView;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.engine.search.ZaveIndexDB;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.os.Task;

import java.util.List;

/**
 * Implementation of the search bar.
 */
@SuppressWarnings("unused")
public class SearchBar extends Glasspane.GlasspaneBar {
    /**
     * Callback contract between SearchView and the search logic: search runs on each query change,
     * and processSearch runs when a result is picked.
     */
    public static interface SearchBarImplementation {
        public void search(SearchView view, String searchedText);

        public void processSearch(SearchView view, SearchResult result);

    }

    /**
     * Base search logic that keeps the index database and the current query task. Subclasses
     * supply navigation and highlighting.
     */
    public abstract static class SearchBarImpl implements SearchBarImplementation {

        protected Task<String, List<SearchResult>> _task;
        protected ZaveIndexDB _db;
        protected Context _context;
        protected AVEDocument _doc;

        public SearchBarImpl(Context ctx, AVEDocument doc) {
            _context = ctx;
            _doc = doc;
            initializeDB();
        }

        /**
         * Opens the index lazily and at most once, and only for documents that report a search
         * index; otherwise _db stays null and searches return nothing.
         */
        private void initializeDB() {
            if (_db == null && _doc.hasSearchIndexDB()) {
                _db = new ZaveIndexDB(_context, _doc);
                _db.open();
            }
        }

        public abstract void onGoToLocation(ReaderLocation loc);

        public abstract void onHighlight(SearchResult result);

        protected AFGenAdapter<SearchResult> _adapter;

        @Override
        public void search(final SearchView view, String searchedText) {
            // Only one query runs at a time: a new keystroke cancels the previous task before it
            // can deliver stale results.
            if (_task != null) {
                _task.cancel();
            }

            // The query text goes to the task's constructor, and doInBackground reads it back as
            // _data.
            _task = new Task<String, List<SearchResult>>(searchedText) {

                @Override
                public List<SearchResult> doInBackground() {
                    List<SearchResult> searchResults = null;
                    // The database is opened here too, so a search still works if opening failed
                    // or was skipped when the object was constructed.
                    initializeDB();
                    if (_db != null) {
                        searchResults = _db.search(_context, _doc, _data);
                    }
                    return searchResults;
                }

                @Override
                public void postExecute(List<SearchResult> result) {
                    // A null result, when there is no database, leaves the previous list in place;
                    // otherwise a new adapter replaces it.
                    if (result != null) {
                        _adapter = new AFGenAdapter<SearchResult>(_context, result, SearchItemView.class);
                        view._listView.setAdapter(_adapter);
                    }
                }
            };

            // An empty query still runs the task, but first sends a blank SearchResult to
            // onHighlight.
            if (TextUtils.isEmpty(searchedText)) {
                onHighlight(new SearchResult());
            }

            // Queries run on the multiple executor, separate from the PDF executor used by
            // processSearch.
            _task.executeOnExecutor(Executors.getMultipleExecutor());
        }

        @Override
        public void processSearch(final SearchView view, final SearchResult result) {
            if (result != null) {
                // A null result is ignored. Otherwise the PDF page is opened and searched on the
                // PDF library's own executor before any navigation happens.
                Task<Object, List<RectF>> t = new Task<Object, List<RectF>>(null) {
                    @Override
                    public List<RectF> doInBackground() {
                        PdfContainerNewLib.getInstance().open(result.getPdfPath());
                        return PdfContainerNewLib.getInstance().searchAll(result.getPdfPageIndex(), result.getSearchedText());
                    }

                    @Override
                    public void postExecute(List<RectF> res) {
                        Log.e("Debug", res.toString());
                        onGoToLocation(result.getLocation());

                        // Highlighting is posted 500 ms after the jump, so onHighlight checks the
                        // reader position that the jump produced.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onHighlight(result);
                            }
                        }, 500);
                    }
                };
                t.executeOnExecutor(PdfContainerNewLib.getExecutor());
            }
        }
    }

    private SearchView _searchView;

    public SearchBar(Glasspane glasspane) {
        super(glasspane, Glasspane.FEATURE_SEARCH, Glasspane.GROUP_DEFAULT);
    }

    /**
     * Binds the search logic to the reader view: navigation goes through goToLocation, and
     * highlighting targets the PDF background elements of the page.
     */
    private SearchBarImplementation buildImpl(final Context context, String issueID, final AVEDocument doc, final ReaderView readerView) {
        return new SearchBarImpl(context, doc) {

            @Override
            public void processSearch(SearchView view, SearchResult result) {
                super.processSearch(view, result);
                // After the background work is scheduled, the owning glasspane's visibility is
                // toggled.
                _associatedGlasspane.toggleVisibility();
            }

            @Override
            public void onGoToLocation(ReaderLocation loc) {
                readerView.goToLocation(loc, true);
            }

            @Override
            public void onHighlight(final SearchResult result) {
                // If the result's article and page are already current, the text is highlighted at
                // once. Otherwise the highlight waits for the next page load.
                if (readerView.getCurrentArticleIndex() == result.getArticleIndex() && readerView.getCurrentPageIndex() == result.getPageIndex()) {
                    for (LayoutElement<?> le : readerView.getCurrentLayoutContainer().getLayoutElements()) {
                        if (le instanceof LEBackgroundPDF) {
                            ((LEBackgroundPDF) le).highlightText(result.getSearchedText());
                        }
                    }
                } else {
                    // Place a listener so that we can highlight the text once the page is loaded.
                    readerView.addOnPageLoadListener(new ReaderView.OnPageLoadListener() {
                        @Override
                        public void currentPageLoaded(LayoutContainer sender, int loadingTime) {
                            // The listener removes itself first, so it highlights on a single page
                            // load and is not kept for later pages.
                            readerView.removeOnCurrentPageLoadListener(this);
                            for (LayoutElement<?> le : sender.getLayoutElements()) {
                                if (le instanceof LEBackgroundPDF) {
                                    ((LEBackgroundPDF) le).highlightText(result.getSearchedText());
                                }
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    public View initView(Context context, String issueID, AVEDocument doc, ReaderView readerView) {
        // The view is built once, and only for documents with a search index; otherwise
        // _searchView stays null and null is returned.
        if (_searchView == null && doc.hasSearchIndexDB()) {
            _searchView = new SearchView(context, buildImpl(context, issueID, doc, readerView));
            // The height 42 is passed as-is, with no dip conversion, and the view is placed in the
            // CONTENT position.
            _searchView.setLayoutParams(new GlasspaneLayout.LayoutParams(GlasspaneLayout.LayoutParams.MATCH_PARENT,
                    42, GlasspaneLayout.LayoutParams.Position.CONTENT));
        }

        return _searchView;
    }

    @Override
    public View getView() {
        return _searchView;
    }

    @Override
    public void onFadeOut(boolean animationEnabled) {
        // Fading out closes the view and drops the result list, so the next opening starts without
        // old results.
        if (_searchView != null) {
            _searchView.setState(false);
            _searchView._listView.setAdapter(null);
        }
    }

    @Override
    public void onFadeIn(boolean animationEnabled) {

    }

    @Override
    public void setFeatureState(boolean state, boolean animated, Object data) {
        super.setFeatureState(state, animated, data);
        _searchView.setState(state, animated);
    }

    @Override
    public boolean getBarState() {
        return _searchView.isShown();
    }

}
