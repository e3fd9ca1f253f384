/*
 * A list row that shows one product as plain text: the constructor adds a single TextView, and
 * updateModel writes the product's id, which may be an auto id, into it.
 */
package com.ralvavan.dp.kioskkit.test;

import android.content.Context;
import android.widget.TextView;

import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.utils.adapter.AFItem;

/**
 * A row of KioskKitTestActivity's product list: the product's id.
 */
public class ProductItem extends AFItem<Product> {

    private final TextView _text;

    public ProductItem(Context context) {
        super(context);
        _text = new TextView(context);
        addView(_text);
    }

    @Override
    public void updateModel(Product model) {
        _text.setText(model.getId());
    }
}
