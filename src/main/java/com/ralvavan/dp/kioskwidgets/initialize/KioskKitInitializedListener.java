/*
 * Callbacks come in order: onKioskKitInitialized first, then, only after a true result, the error
 * or the success callback.
 */
package com.ralvavan.dp.kioskwidgets.initialize;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Hears, on the main thread, how the kiosk kit starts.
 */
public interface KioskKitInitializedListener {

    void onKioskKitInitialized(boolean isInitialised);

    /**
     * The kit could not connect to the content server (NoConnectionError when it is unreachable).
     */
    void onErrorKioskKitInitializedHappened(ConnectionError error);

    /**
     * The kit connected; it updates the titles next.
     */
    void onUpdateSucceed();
}
