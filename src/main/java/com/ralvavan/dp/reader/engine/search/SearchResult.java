/*
 * Plain holder for one search hit, set only through its constructor; ZaveIndexDB builds one for
 * each matching row. Its article and page indexes give a ReaderLocation, and the other fields
 * describe the PDF background page and the text shown in the result row.
 */
package com.ralvavan.dp.reader.engine.search;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * A page holding a searched text: where it is in the document, the page of the PDF drawn as its
 * background, and the page's indexed text. A blank result (no-arg constructor) holds no text.
 */
public class SearchResult {

    private int _articleIndex;
    private int _pageIndex;
    private String _pdfPath;
    private int _pdfPageIndex;
    private String _searchedText;
    private String _text;

    public SearchResult() {
    }

    public SearchResult(int articleIndex, int pageIndex, String pdfPath, int pdfPageIndex, String searchedText, String text) {
        _articleIndex = articleIndex;
        _pageIndex = pageIndex;
        _pdfPath = pdfPath;
        _pdfPageIndex = pdfPageIndex;
        _searchedText = searchedText;
        _text = text;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public int getPageIndex() {
        return _pageIndex;
    }

    public ReaderLocation getLocation() {
        // The third argument is always 0, so all results on the same page give the same location.
        return new PagePositionLocation(_articleIndex, _pageIndex, 0);
    }

    public String getPdfPath() {
        return _pdfPath;
    }

    public int getPdfPageIndex() {
        return _pdfPageIndex;
    }

    public String getSearchedText() {
        return _searchedText;
    }

    /**
     * @return the page's text in the index
     */
    public String getText() {
        return _text;
    }
}
