package com.ralvavan.dp.reader.engine;

/**
 * Told by the reader view each time it settles on a page.
 */
public interface OnPageChangeListener {

    /**
     * @param isChangedByGesture true when a swipe brought the page, false for a jump
     */
    void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture,
                        ReaderViewAbs.NavigationDirection direction);
}
