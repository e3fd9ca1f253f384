/*
 * A list row that shows one title as plain text: the constructor adds a single TextView, and
 * updateModel writes the title's id into it.
 */
package com.ralvavan.dp.kioskkit.test;

import android.content.Context;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.adapter.AFItem;

/**
 * A row of KioskKitTestActivity's title list: the title's id.
 */
public class TitleItem extends AFItem<Title> {

    private final TextView _text;

    public TitleItem(Context context) {
        super(context);
        _text = new TextView(context);
        addView(_text);
    }

    @Override
    public void updateModel(Title model) {
        _text.setText(model.getId());
    }
}
