package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.SideToolbarDescription;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed magazine document: its layouts, text styles, articles and anchors, and how it is read.
 */
public class AVEDocument {

    /**
     * The full-text search index an issue may ship in its folder (read by ZaveIndexDB).
     */
    public static final String SEARCH_INDEX_DB_FILE_NAME = "searchindex.db";

    public enum NavigationModeType {
        SWIPE(0), SCROLL(1);

        private int _value;

        NavigationModeType(int value) {
            _value = value;
        }

        /**
         * @return the mode of that value, SWIPE for an unknown one
         */
        public static NavigationModeType getNavigationModeType(int value) {
            for (NavigationModeType type : values()) {
                if (type._value == value) {
                    return type;
                }
            }
            return SWIPE;
        }
    }

    private NavigationModeType _articleNavigation = NavigationModeType.SWIPE;
    private NavigationModeType _pageNavigation = NavigationModeType.SWIPE;
    private boolean _swipeEnabled = true;
    /**
     * 0: columned, 1: linear
     */
    private int _pagingMode;
    private boolean _rightToLeftMode;
    private boolean _saveLastPageRead = true;
    private boolean _saveArticleSession = true;

    private List<LayoutDescription> _layoutDescriptions = new ArrayList<LayoutDescription>();
    private Map<String, TextStyle> _textStyles = new HashMap<String, TextStyle>();
    private List<Article> _articles = new ArrayList<Article>();
    private Article _summaryArticle;
    private Map<String, List<Page>> _parts = new LinkedHashMap<String, List<Page>>();
    private Map<String, Anchor> _anchors = new LinkedHashMap<String, Anchor>();
    private Map<String, Point> _layoutElementByPage = new HashMap<String, Point>();
    private ReaderSettings _readerSettings = new ReaderSettings();
    private MenuBarDescription _menuBar;
    private SideToolbarDescription _sideToolbarDescription;
    private String _documentPath;

    public void setArticleNavigation(NavigationModeType articleNavigation) {
        _articleNavigation = articleNavigation;
    }

    public void setPageNavigation(NavigationModeType pageNavigation) {
        _pageNavigation = pageNavigation;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        _swipeEnabled = swipeEnabled;
    }

    public int getPagingMode() {
        return _pagingMode;
    }

    public void setPagingMode(int pagingMode) {
        _pagingMode = pagingMode;
    }

    public boolean isRightToLeftMode() {
        return _rightToLeftMode;
    }

    public void setRightToLeftMode(boolean rightToLeftMode) {
        _rightToLeftMode = rightToLeftMode;
    }

    public boolean isSaveLastPageRead() {
        return _saveLastPageRead;
    }

    public void setSaveLastPageRead(boolean saveLastPageRead) {
        _saveLastPageRead = saveLastPageRead;
    }

    public void setSaveArticleSession(boolean saveArticleSession) {
        _saveArticleSession = saveArticleSession;
    }

    public void addLayoutDesc(LayoutDescription layoutDescription) {
        _layoutDescriptions.add(layoutDescription);
    }

    /**
     * @return the layout description with that id, null when there is none
     */
    public LayoutDescription getLayoutDesc(String id) {
        for (LayoutDescription layoutDescription : _layoutDescriptions) {
            if (layoutDescription.getId() != null && layoutDescription.getId().equals(id)) {
                return layoutDescription;
            }
        }
        return null;
    }

    public List<LayoutDescription> getLayoutDesc() {
        return _layoutDescriptions;
    }

    /**
     * @return the layout best fitting the screen; never null
     */
    public LayoutDescription getBestLayout(Context context) {
        return LayoutDescription.getBestLayout(context, _layoutDescriptions);
    }

    public Map<String, TextStyle> getTextStyles() {
        return _textStyles;
    }

    public void add(Article article) {
        _articles.add(article);
    }

    public List<Article> getArticles() {
        return _articles;
    }

    /**
     * @return the article at that index, null when there is none
     */
    public Article getArticle(int index) {
        return index >= 0 && index < _articles.size() ? _articles.get(index) : null;
    }

    public void setSummaryArticle(Article summaryArticle) {
        _summaryArticle = summaryArticle;
    }

    /**
     * @return the page of the article's layout for the best layout (else its first layout), null
     * when there is none
     */
    public Page getPage(Context context, int articleIndex, int pageIndex) {
        Article article = getArticle(articleIndex);
        if (article == null || article.getLayouts().isEmpty()) {
            return null;
        }
        Layout layout = article.getLayouts().get(0);
        LayoutDescription best = getBestLayout(context);
        for (Layout candidate : article.getLayouts()) {
            if (candidate.getLayoutDescription() == best) {
                layout = candidate;
            }
        }
        return pageIndex >= 0 && pageIndex < layout.getPages().size() ? layout.getPages().get(pageIndex) : null;
    }

    /**
     * Records that the page takes its files from the zave part of that name.
     */
    public void addPart(String resourceName, Page page) {
        if (!_parts.containsKey(resourceName)) {
            _parts.put(resourceName, new ArrayList<Page>());
        }
        _parts.get(resourceName).add(page);
    }

    public void addAnchor(Anchor anchor) {
        _anchors.put(anchor.getId(), anchor);
    }

    /**
     * @return the anchors by id, in document order
     */
    public Map<String, Anchor> getAnchors() {
        return _anchors;
    }

    /**
     * @return for each layout element id, its article index (x) and page index in article (y)
     */
    public Map<String, Point> getLayoutElementByPage() {
        return _layoutElementByPage;
    }

    public ReaderSettings getReaderSettings() {
        return _readerSettings;
    }

    public MenuBarDescription getMenuBar() {
        return _menuBar;
    }

    public void setMenuBar(MenuBarDescription menuBar) {
        _menuBar = menuBar;
    }

    public SideToolbarDescription getSideToolbarDescription() {
        return _sideToolbarDescription;
    }

    public void setSideToolbarDescription(SideToolbarDescription sideToolbarDescription) {
        _sideToolbarDescription = sideToolbarDescription;
    }

    /**
     * @param documentPath the issue folder the document was read from
     */
    public void setDocumentPath(String documentPath) {
        _documentPath = documentPath;
    }

    /**
     * @return the file of the search index, there or not
     */
    public String getSearchIndexDBPath() {
        return new File(_documentPath, SEARCH_INDEX_DB_FILE_NAME).getPath();
    }

    public boolean hasSearchIndexDB() {
        return _documentPath != null && new File(getSearchIndexDBPath()).isFile();
    }
}
