/*
 * Receives one StoreModelInfo alongside a loose String-to-Object map and the ConnectionError
 * telling whether the request succeeded.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.StoreModelInfo;
import java.util.HashMap;

public interface OnStoreModelInfoRetrievedListener {

    void onStoreModelInfoRetrieved(StoreModelInfo storeModelInfo, HashMap<String, Object> dataInfos, ConnectionError error);
}
