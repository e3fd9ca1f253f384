/*
 * Groups an article's id, title, summary flag and layouts. getLayouts hands out the live list, so
 * callers fill it in place.
 */
package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An article: one layout (list of pages) per layout description it is made for.
 */
public class Article {

    private String _id;
    private String _title;
    private boolean _summary;
    private List<Layout> _layouts = new ArrayList<Layout>();

    public String getID() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public boolean isSummary() {
        return _summary;
    }

    public void setSummary(boolean summary) {
        _summary = summary;
    }

    public List<Layout> getLayouts() {
        return _layouts;
    }

    /**
     * @return the number of pages of the article's first layout
     */
    public int getNbrTotalScreen() {
        // Only the first layout's pages are counted, so an article whose layouts differ in length
        // reports the first one's count, and an article with no layout reports 0.
        return _layouts.isEmpty() ? 0 : _layouts.get(0).getPages().size();
    }
}
