/*
 * Two ways to ask for the debug bar: set its visibility, optionally animated, or flip it.
 */
package com.ralvavan.dp.reader.glasspane;

/**
 * A request, sent through DispatchListenersManager, to show or hide the debug bar.
 */
public interface OnDebugRequest {

    void setDebugVisibility(boolean show, boolean animate);

    void toggleDebug();
}
