/*
 * A Spread is itself a Page that holds its sub-pages in order.
 */
package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page shown as several sub-pages side by side.
 */
public class Spread extends Page {

    private List<Page> _pages = new ArrayList<Page>();

    public List<Page> getPages() {
        return _pages;
    }

    public int getIndexForPage(Page page) {
        // Returns -1 when the page is not one of the sub-pages; Page does not override equals, so
        // the match is by identity.
        return _pages.indexOf(page);
    }
}
