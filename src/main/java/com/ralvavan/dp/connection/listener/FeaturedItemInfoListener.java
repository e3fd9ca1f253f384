/*
 * Receives featured items for one key and locale plus the ConnectionError; every argument is
 * @NonNull, so even a failure must pass a list.
 */
package com.ralvavan.dp.connection.listener;

import android.support.annotation.NonNull;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import java.util.List;

public interface FeaturedItemInfoListener {

    void onFeaturedItemsRetrieved(@NonNull String key, @NonNull String locale, @NonNull List<FeaturedItemInfo> featuredItemInfoList, @NonNull ConnectionError error);
}
