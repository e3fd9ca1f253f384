/*
 * Settings of an article-stack browse bar, set once by the constructor and only read afterwards:
 * which edge the bar sits on, a scroll deceleration factor, and the gaps between articles and
 * between pages.
 */
package com.ralvavan.dp.reader.model.gui;

/**
 * A browse bar of article stacks.
 */
public class StackBarDescription extends BrowseBarDescription {

    private int _barPosition;
    private float _scrollDeceleration;
    /**
     * Both gaps are in px, unlike the dip heights of the other bar descriptions.
     */
    private int _articleGap;
    private int _pageGap;

    /**
     * @param barPosition 1: top, otherwise bottom
     * @param articleGap  in px
     * @param pageGap     in px
     */
    public StackBarDescription(int barPosition, float scrollDeceleration, int articleGap, int pageGap) {
        _barPosition = barPosition;
        _scrollDeceleration = scrollDeceleration;
        _articleGap = articleGap;
        _pageGap = pageGap;
    }

    public int getBarPosition() {
        return _barPosition;
    }

    public float getScrollDeceleration() {
        return _scrollDeceleration;
    }

    public int getArticleGap() {
        return _articleGap;
    }

    public int getPageGap() {
        return _pageGap;
    }
}
