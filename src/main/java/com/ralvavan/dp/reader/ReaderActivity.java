/*
 * Loading happens in two steps. onCreate reads the Intent and parses the document in a background
 * task, and showDocument then builds the views and wires the listeners. Until showDocument runs,
 * the reader view and the glasspane are null, so every lifecycle forward checks them first. The
 * page-change listener tells the glasspane the new position. When the document allows it, the
 * listener also stores that position under keys built from the document folder, and showDocument
 * reads them back to resume there.
 */
package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.parser.AVEMagDocumentParser;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.web.server.WebServerControllerListener;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

/**
 * The magazine reader. Its Intent (see ReaderFactory) gives the issue folder, the issue id, a
 * start location, the options, and the quizzes' connection data and listener (in the document's
 * ReaderSettings); the document is read in the background, then shown at the start
 * location, else at the page last read when the document keeps it (saveLastPageRead), else on
 * its first page. A document that can't be read ends the activity. Over the
 * pages lies the Glasspane with the reader's bars (the Intent's "ExtraGlasspaneBars", else
 * Glasspane.defaultBars), shown and hidden by a tap on the page.
 */
public class ReaderActivity extends Activity implements SpreadBar.BrowseBarListener {

    /** The page last read of each document (by its folder): "&lt;folder&gt;/article" and "&lt;folder&gt;/page". */
    private static final String LAST_PAGE_READ = "ReaderLastPageRead";

    /**
     * Also the prefix of the last-page keys, so issues in different folders keep separate
     * positions.
     */
    protected String _documentPath;
    protected String _issueId;
    protected ReaderLocation _startLocation;
    protected AVEDocument _document;
    protected ReaderView _readerView;
    protected Glasspane _glasspane;
    protected GuidedNavigationController _guidedNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        _documentPath = intent.getStringExtra(IReaderFactory.READER_EXTRA_DOC_PATH);
        _issueId = intent.getStringExtra(IReaderFactory.READER_EXTRA_ISSUE_ID);
        // May be null; then the stored page or the first page is used.
        _startLocation = (ReaderLocation) intent.getSerializableExtra(IReaderFactory.READER_EXTRA_GO_TO_LOCATION);
        // PDF page backgrounds read their fonts from the app's assets.
        PDFBoxResourceLoader.init(getApplicationContext());

        // Parsing runs in the background, and its result comes back in onPostExecute.
        new BaseAsyncTask<Void, Void, AVEDocument>() {
            @Override
            protected AVEDocument doInBackground(Void... params) {
                try {
                    // Any exception, not only a parse error, ends as null and so closes the
                    // reader.
                    return new AVEMagDocumentParser(ReaderActivity.this, _documentPath, null).parse();
                } catch (Exception e) {
                    Log.e("ReaderActivity", "can't read the document of " + _documentPath, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AVEDocument document) {
                // The user may have left while parsing ran, so views are not built for an activity
                // that is finishing.
                if (isFinishing()) {
                    return;
                }
                if (document == null) {
                    finish();
                } else {
                    showDocument(document);
                }
            }
        }.submit();
    }

    private void showDocument(AVEDocument document) {
        _document = document;
        ReaderSettings settings = document.getReaderSettings();
        // Absent extras read as null and are stored as they are.
        settings.setQuizzConnectionData((QuizzConnectionData) getIntent().getSerializableExtra(IReaderFactory.READER_EXTRA_OPTION_QUIZZ_CONNECTION_MODEL));
        settings.setWebServerControllerListener((WebServerControllerListener) getIntent().getSerializableExtra(IReaderFactory.READER_EXTRA_OPTION_QUIZZ_REQUEST_CONTROLLER));
        settings.setIssueData(new IssueData(_issueId));
        _readerView = new ReaderView(this, document);
        // The reader view fills the screen. The glasspane is added as a second content view
        // afterwards, so it is drawn on top.
        setContentView(_readerView);
        // Before the glasspane, whose guided-reading bars take it.
        _guidedNavigation = new GuidedNavigationController(_readerView, document);
        // A null array means the Intent named no bars, so the default set is used.
        String[] bars = getIntent().getStringArrayExtra(IReaderFactory.READER_EXTRA_OPTION_GLASSPANE_BARS);
        _glasspane = new Glasspane(this, _issueId, document, _readerView, bars != null ? bars : Glasspane.defaultBars);
        addContentView(_glasspane, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // These casts require the glasspane's bars for these features to implement the
        // controller's interfaces.
        _guidedNavigation.setDetectorBar((GuidedNavigationController.DetectorBarListener) _glasspane.getBarByFeatureID(Glasspane.FEATURE_RM_DETECTOR));
        _guidedNavigation.setNavigationBar((GuidedNavigationController.NavigationBarListener) _glasspane.getBarByFeatureID(Glasspane.FEATURE_RM_NAVIGATION));
        EventWellLayout.getInstance(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _glasspane.toggleVisibility();
            }
        });
        // The keys are the document folder plus "/article" or "/page". For example, the folder
        // "issues/42" gives "issues/42/article".
        final SharedPreferences lastPages = getSharedPreferences(LAST_PAGE_READ, MODE_PRIVATE);
        final String articleKey = _documentPath + "/article";
        final String pageKey = _documentPath + "/page";
        // Registered before the navigation below, so any page change that navigation causes
        // already reaches the glasspane and the store.
        _readerView.addPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction) {
                _glasspane.dispatchNewDocumentPosition(articleIndex, pageIndex);
                // Checked on every change; when the document doesn't keep the last page, nothing
                // is written.
                if (_document.isSaveLastPageRead()) {
                    lastPages.edit().putInt(articleKey, articleIndex).putInt(pageKey, pageIndex).apply();
                }
            }
        });
        // The order of preference is the Intent's location, then the stored page, then the first
        // page.
        if (_startLocation != null) {
            _readerView.goToLocation(_startLocation, false);
        } else if (document.isSaveLastPageRead() && lastPages.contains(articleKey)) {
            _readerView.goToPageInArticle(lastPages.getInt(articleKey, 0), lastPages.getInt(pageKey, 0));
        }
        // Opens the first page of the first article whenever no layout container is current after
        // the attempts above, including when no attempt was made.
        if (_readerView.getCurrentLayoutContainer() == null) {
            _readerView.goToPageInArticle(0, 0);
        }
    }

    /**
     * The guided reading, made with the reader view.
     */
    public GuidedNavigationController getReaderGuidedNavigation() {
        // Null until the document has been parsed and shown.
        return _guidedNavigation;
    }

    /**
     * An article picked in the spread bar.
     */
    @Override
    public void onBrowseBarArticleSelected(int articleIndex) {
        // Always opens the first page of the picked article.
        _readerView.goToPageInArticle(articleIndex, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_readerView != null) {
            _readerView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The reader view is paused before the activity's own pause and resumed after its resume.
        // Both steps are skipped while the document isn't shown yet.
        if (_readerView != null) {
            _readerView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Either may still be null if the activity ends before the document is shown.
        if (_glasspane != null) {
            _glasspane.dispatchCleanUp();
        }
        if (_readerView != null) {
            _readerView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded only once the reader view exists; results that arrive before then are not
        // passed on.
        if (_readerView != null) {
            _readerView.onActivityResult(requestCode, resultCode, data);
        }
    }
}
