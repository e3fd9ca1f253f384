/*
 * Callbacks for the page a Pager settles on, and for activity results with their request and
 * result codes.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.content.Intent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;

/**
 * Told by a Pager when it settles on a page.
 */
public interface OnPagerChangeListener {

    /**
     * @param touchEvent the gesture source that moved the pager, null for a jump
     */
    void isAtIndex(Pager pager, int currentIndex, ITouchEventWell touchEvent);

    void onActivityResult(int requestCode, int resultCode, Intent extras);
}
