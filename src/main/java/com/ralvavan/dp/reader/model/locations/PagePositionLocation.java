/*
 * A reader location that names a page by article index, page index within that article and spread
 * index. The constructor fixes all three.
 */
package com.ralvavan.dp.reader.model.locations;

/**
 * A page given by its article, its index in the article and its index in a spread.
 */
public class PagePositionLocation extends ReaderLocation {

    private static final long serialVersionUID = 1L;

    private int _articleIndex;
    private int _pageIndexInArticle;
    private int _spreadIndex;
    /**
     * Starts as true, so a location uses its section unless setSectionEnabled(false) is called.
     */
    private boolean _sectionEnabled = true;

    public PagePositionLocation(int articleIndex, int pageIndexInArticle, int spreadIndex) {
        _articleIndex = articleIndex;
        _pageIndexInArticle = pageIndexInArticle;
        _spreadIndex = spreadIndex;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public int getPageIndexInArticle() {
        return _pageIndexInArticle;
    }

    public int getSpreadIndex() {
        return _spreadIndex;
    }

    /**
     * Sets whether the location's section is used.
     */
    public void setSectionEnabled(boolean sectionEnabled) {
        _sectionEnabled = sectionEnabled;
    }
}
