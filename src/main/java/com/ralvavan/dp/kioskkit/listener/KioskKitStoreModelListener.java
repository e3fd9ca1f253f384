/*
 * Delivers a stored StoreModel, or the failure, through the request's error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.StoreModel;

public interface KioskKitStoreModelListener {

    void onStoreModelRetrieved(StoreModel storeModel, ConnectionError error);
}
