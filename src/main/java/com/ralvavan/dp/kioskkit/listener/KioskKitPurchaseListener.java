/*
 * Reports a purchase outcome by request id; a failure also says whether an error message was
 * already shown.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface KioskKitPurchaseListener {

    void onPurchaseCompleted(String requestId, String productId);
    void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown);
}
