/*
 * Reports an added subscription by title and product id, with its ConnectionError and a requestId
 * string.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnSubscriptionAddedListener {

    void onSubscriptionAdded(String titleId, String productId, ConnectionError error, String requestId);
}
