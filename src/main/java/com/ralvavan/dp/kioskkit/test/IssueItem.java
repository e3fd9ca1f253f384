/*
 * A list row that shows one issue as plain text: the constructor adds a single TextView, and
 * updateModel writes the issue's id into it.
 */
package com.ralvavan.dp.kioskkit.test;

import android.content.Context;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.adapter.AFItem;

/**
 * A row of KioskKitTestActivity's issue list: the issue's id.
 */
public class IssueItem extends AFItem<Issue> {

    private final TextView _text;

    public IssueItem(Context context) {
        super(context);
        _text = new TextView(context);
        addView(_text);
    }

    @Override
    public void updateModel(Issue model) {
        _text.setText(model.getId());
    }
}
