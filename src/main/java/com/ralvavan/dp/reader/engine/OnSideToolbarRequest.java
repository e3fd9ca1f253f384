/*
 * A callback to toggle the side toolbar or set its visibility, optionally animated.
 */
package com.ralvavan.dp.reader.engine;

public interface OnSideToolbarRequest {

    void toggleSideToolbar();

    void setSideToolbarVisibility(final boolean visibility, final boolean animation);
}
