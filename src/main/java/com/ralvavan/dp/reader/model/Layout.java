/*
 * Pairs one layout description with the ordered pages built for it. Article keeps one Layout per
 * description and counts its screens from the first one's page list.
 */
package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of an article for one layout description.
 */
public class Layout {

    private LayoutDescription _layoutDescription;
    private List<Page> _pages = new ArrayList<Page>();

    public LayoutDescription getLayoutDescription() {
        return _layoutDescription;
    }

    public void setLayoutDescription(LayoutDescription layoutDescription) {
        _layoutDescription = layoutDescription;
    }

    public List<Page> getPages() {
        return _pages;
    }
}
