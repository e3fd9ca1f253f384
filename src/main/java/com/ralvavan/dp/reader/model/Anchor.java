/*
 * Holds an anchor's id and where it points: a layout element id plus an article and page position,
 * all filled in through setters after construction.
 */
package com.ralvavan.dp.reader.model;

/**
 * A named place in the document (a page id or a marker) that the reader can go to.
 */
public class Anchor {

    private String _id;
    private String _layoutElementID;
    /**
     * -1 marks an article or page position that has not been resolved; both stay -1 until their
     * setters run.
     */
    private int _articleIndex = -1;
    private int _pageIndexInArticle = -1;

    public Anchor(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public String getLayoutElementID() {
        return _layoutElementID;
    }

    public void setLayoutElementID(String layoutElementID) {
        _layoutElementID = layoutElementID;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public void setArticleIndex(int articleIndex) {
        _articleIndex = articleIndex;
    }

    public int getPageIndexInArticle() {
        return _pageIndexInArticle;
    }

    public void setPageIndexInArticle(int pageIndexInArticle) {
        _pageIndexInArticle = pageIndexInArticle;
    }
}
