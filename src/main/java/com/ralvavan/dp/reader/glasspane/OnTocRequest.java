/*
 * Two ways to ask for the table of contents: set its visibility, optionally animated, or flip it.
 */
package com.ralvavan.dp.reader.glasspane;

/**
 * A request, sent through DispatchListenersManager, to show or hide the table of contents.
 */
public interface OnTocRequest {

    void setTocVisibility(boolean show, boolean animate);

    void toggleToc();
}
