/*
 * A single shared instance caches featured item lists per key and limits server requests to one
 * success per key every DELAY_BETWEEN_TWO_REQUESTS_IN_MS. Null or empty keys are replaced by the
 * KioskKitController default key. updateFeaturedItemsFromServer reads the database while a key is
 * inside its throttle window; otherwise it sends a request. On success it records the time, caches
 * the list, and notifies the per-call listener and then every registered listener.
 * getFeaturedItemsFromCache does no I/O and returns a copy of the cached list.
 */
package com.ralvavan.dp.kioskwidgets.featureditem;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FeaturedItemsController {
    private static String LOG_TAG = "FeaturedItemsController";

    /**
     * 15 × 60 × 1000 = 900,000 ms. The field is public and not final, so callers can change the
     * window.
     */
    public static long DELAY_BETWEEN_TWO_REQUESTS_IN_MS = 15 * 60 * 1000;

    private static FeaturedItemsController sInstance;

    private List<FeaturedItemListener> _featuredItemsControllerListeners;
    /**
     * Time of the last successful server response per key, taken from SystemClock.elapsedRealtime.
     */
    private HashMap<String, Long> _requestsDelay;
    /**
     * Last list per key, filled by database reads and by successful server responses.
     */
    private HashMap<String, List<FeaturedItem>> _featuredItemsCache;

    /**
     * Created on the first call.
     */
    public static FeaturedItemsController getInstance() {
        if (sInstance == null) {
            sInstance = new FeaturedItemsController();
        }

        return sInstance;
    }

    private FeaturedItemsController() {
        _featuredItemsControllerListeners = new ArrayList<>();
        _requestsDelay = new HashMap<>();
        _featuredItemsCache = new HashMap<>();
    }

    public void addFeaturedItemControllerListener(@NonNull FeaturedItemListener featuredItemControllerListener) {
        // A listener already present (by equals) is not added again, so it is notified once per
        // event.
        if (!_featuredItemsControllerListeners.contains(featuredItemControllerListener)) {
            _featuredItemsControllerListeners.add(featuredItemControllerListener);
        }
    }

    public void removeFeaturedItemControllerListener(@NonNull FeaturedItemListener featuredItemControllerListener) {
        _featuredItemsControllerListeners.remove(featuredItemControllerListener);
    }

    @NonNull
    public List<FeaturedItem> getFeaturedItemsFromCache(@NonNull Context context, @Nullable String key) {
        if (TextUtils.isEmpty(key)) {
            key = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }

        List<FeaturedItem> result = new ArrayList<>();

        if (_featuredItemsCache.containsKey(key)) {
            // Copies the cached list so that changes made by the caller do not alter the cache. A
            // key that was never loaded gives an empty list.
            result.addAll(_featuredItemsCache.get(key));
        }

        return result;
    }

    @NonNull
    public List<FeaturedItem> updateFeaturedItemsFromDb(@NonNull Context context, @Nullable String key) {
        if (TextUtils.isEmpty(key)) {
            key = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }
        List<FeaturedItem> result = KioskKitController.getInstance(context).getFeaturedItems(key);
        // Replaces the cache entry with the database result.
        _featuredItemsCache.put(key, result);
        return result;
    }

    public void updateFeaturedItemsFromServer(@NonNull Context context, @Nullable String key, @Nullable final FeaturedItemListener listener) {
        if (TextUtils.isEmpty(key)) {
            key = KioskKitController.getInstance(context).getDefaultFeaturedItemKey();
        }

        final String finalKey = key;

        // Inside the throttle window, only the registered listeners hear the database result; the
        // per-call listener is not called.
        if (!needUpdate(key)) {
            performFeaturedItemsRetrieved(updateFeaturedItemsFromDb(context, finalKey));
        } else {
            KioskKitController.getInstance(context).requestFeaturedItems(finalKey, Locale.getDefault().getLanguage(), new KioskKitFeaturedItemListener() {
                @Override
                public void onFeaturedItemsRetrieved(@NonNull String key, @NonNull String locale, @NonNull List<FeaturedItem> featuredItems, @NonNull ConnectionError error) {
                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                        Log.i(LOG_TAG, "Featured items retrieved (" + key + " : " + featuredItems.size() + " item" + (featuredItems.size() > 1 ? "s)" : ")"));
                        // Only a success stamps the time, so after a failure the next call sends a
                        // request again.
                        _requestsDelay.put(key, SystemClock.elapsedRealtime());
                        _featuredItemsCache.put(key, featuredItems);
                        if (listener != null) {
                            // The per-call listener is notified before the registered ones. A
                            // listener that is also registered receives the list twice.
                            listener.onFeaturedItemRetrieved(featuredItems);
                        }
                        performFeaturedItemsRetrieved(featuredItems);
                    } else {
                        // Failures reach only the per-call listener; registered listeners are not
                        // told.
                        if (listener != null) {
                            listener.onFeaturedItemRequestFailed(error);
                        }
                    }
                }
            });
        }
    }

    /**
     * True unless the same key succeeded less than the delay ago, deep sleep included. E.g. last
     * success at 1,000,000 ms since boot and now 1,500,000 gives 500,000 < 900,000, so no update.
     */
    private boolean needUpdate(@NonNull String key) {
        boolean res = true;

        if (!TextUtils.isEmpty(key) && _requestsDelay.containsKey(key) && ((SystemClock.elapsedRealtime() - _requestsDelay.get(key)) < DELAY_BETWEEN_TWO_REQUESTS_IN_MS)) {
            Log.w(LOG_TAG, "Doesn't need update, request already made " + (SystemClock.elapsedRealtime() - _requestsDelay.get(key)) + "ms ago.");
            res = false;
        }

        return res;
    }

    private void performFeaturedItemsRetrieved(@NonNull List<FeaturedItem> featuredItems) {
        for (FeaturedItemListener listener : _featuredItemsControllerListeners) {
            listener.onFeaturedItemRetrieved(featuredItems);
        }
    }

    private void performFeaturedItemsRequestFailed(@NonNull ConnectionError error) {
        for (FeaturedItemListener listener : _featuredItemsControllerListeners) {
            listener.onFeaturedItemRequestFailed(error);
        }
    }

    public interface FeaturedItemListener {
        void onFeaturedItemRetrieved(@NonNull List<FeaturedItem> featuredItems);
        void onFeaturedItemRequestFailed(@NonNull ConnectionError error);
    }

}
