/*
 * List row for one search result: a white TextView of at most two lines with padding on all sides,
 * refilled with the result's page text on each updateModel.
 */
package com.ralvavan.dp.reader.engine.search;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.ralvavan.utils.adapter.AFItem;

/**
 * A row of the search results: the text of the page found.
 */
public class SearchItemView extends AFItem<SearchResult> {

    private TextView _textView;

    public SearchItemView(Context context) {
        super(context);
        _textView = new TextView(context);
        _textView.setTextColor(Color.WHITE);
        _textView.setMaxLines(2);
        // Turns twelve density-independent pixels into pixels, for example 24 px at density 2.0.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        _textView.setPadding(padding, padding, padding, padding);
        addView(_textView);
    }

    @Override
    public void updateModel(SearchResult model) {
        _textView.setText(model.getText());
    }
}
