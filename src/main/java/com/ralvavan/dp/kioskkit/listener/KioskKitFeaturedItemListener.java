/*
 * Delivers the stored featured items for one key and locale; every argument is marked non-null, so
 * implementers need no null checks.
 */
package com.ralvavan.dp.kioskkit.listener;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.util.List;

public interface KioskKitFeaturedItemListener {

    void onFeaturedItemsRetrieved(@NonNull String key, @NonNull String locale, @NonNull List<FeaturedItem> featuredItems, @NonNull ConnectionError error);
}
