/*
 * Callback through which a subscription UI reports the product the user picked.
 */
package com.ralvavan.dp.kioskwidgets.subscriptions;

import com.ralvavan.dp.kioskkit.model.Product;

/**
 * The subscription a UI selected.
 */
public interface SubscriptionActionEventListener {

    void onSubscriptionSelected(Product subscription);
}
