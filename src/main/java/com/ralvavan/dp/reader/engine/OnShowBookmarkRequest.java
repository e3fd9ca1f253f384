/*
 * A callback through which a component asks for bookmarks to be shown.
 */
package com.ralvavan.dp.reader.engine;

public interface OnShowBookmarkRequest
{
    void show();
}
