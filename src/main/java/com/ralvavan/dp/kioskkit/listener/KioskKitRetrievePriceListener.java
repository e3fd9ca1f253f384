/*
 * Delivers the store item data for the requested SKUs with the error; KioskKitProductController
 * reads prices only when the error type is NoError.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.ItemData;

import java.util.List;

public interface KioskKitRetrievePriceListener {

    void onPricesRetrieved(List<ItemData> itemDatas, ConnectionError error);
}
