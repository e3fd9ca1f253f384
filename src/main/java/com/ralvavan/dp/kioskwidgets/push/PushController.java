/*
 * Singleton tied to the application context. Subscriptions go straight to the kiosk kit with the
 * sender id given to initialize. The background-download choice is stored in private shared
 * preferences, and PushReceiver reads it on each push. Call initialize before the subscribe
 * methods, because they pass _senderId as it stands, and it is null until then.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;

import java.util.List;

/**
 * Subscribes the device to the push notifications through the kiosk kit, and keeps whether a push
 * announcing an issue downloads it in the background (see PushReceiver).
 */
public class PushController extends KioskController {

    private static final String PREFERENCES = "PushControllerPreferences";
    private static final String DOWNLOAD_IN_BACKGROUND_KEY = "DownloadInBackground";

    private static PushController sInstance;

    private String _senderId;

    private PushController(Context context) {
        super(context);
    }

    public static synchronized PushController getInstance(Context context) {
        // Callers may pass any context. The instance is rebuilt only when the application context
        // differs, and it is always built from the application context.
        if (sInstance == null || sInstance._context != context.getApplicationContext()) {
            sInstance = new PushController(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @param senderId the id the push service knows the sender of the notifications by.
     */
    public void initialize(String senderId) {
        _senderId = senderId;
    }

    public boolean isSubscribedToNotifications(Context context) {
        return _kkController.isSubscribedToNotifications();
    }

    /**
     * Subscribes to the notifications of these titles.
     */
    public void subscribeToNotifications(List<String> titleIds) {
        // Passes no listener, so the outcome of the request isn't reported back to the caller.
        _kkController.requestPushSubscribe(_senderId, titleIds, null);
    }

    public void subscribeToNotification() {
        _kkController.requestPushSubscribe(_senderId, null);
    }

    public void unsubscribeToNotification() {
        _kkController.requestPushUnsubscribe(null);
    }

    public void allowDownloadInBackground(boolean allow) {
        // apply writes to disk asynchronously. A read through the same preferences right
        // afterwards still sees the new value.
        _context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(DOWNLOAD_IN_BACKGROUND_KEY, allow).apply();
    }

    public boolean isSubscribedToDownloadInBackground(Context context) {
        // Defaults to false, so background downloads stay off until allowBackground is called with
        // true.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(DOWNLOAD_IN_BACKGROUND_KEY, false);
    }
}
