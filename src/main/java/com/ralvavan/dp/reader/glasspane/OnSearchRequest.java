/*
 * Two ways to ask for the search bar: set its visibility, optionally animated, or flip it.
 */
package com.ralvavan.dp.reader.glasspane;

/**
 * A request, sent through DispatchListenersManager, to show or hide the search bar.
 */
public interface OnSearchRequest {

    void setSearchVisibility(boolean show, boolean animate);

    void toggleSearch();
}
