/*
 * Callbacks for a subscription flow: one delivers the list of offers, and four report the ways a
 * purchase request can end. Each ending carries the request id so the caller can match it to what
 * it asked for.
 */
package com.ralvavan.dp.kioskwidgets.subscriptions;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;

import java.util.List;

/**
 * Hears the subscription offers of a SubscriptionController and how a purchase ends.
 */
public interface SubscriptionListener {

    void onSubscriptionsUpdated(List<Product> subscriptions);

    void onSubscriptionSuccess(String requestId, String productId);

    void onSubscriptionAlreadyBought(String requestId);

    void onSubscriptionsCanceled(String requestId);

    void onSubscriptionFailed(String requestId, ConnectionError error);
}
