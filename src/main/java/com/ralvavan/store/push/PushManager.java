/*
 * A thin wrapper over PushService, tied to the profile that PushManagerFactory chose. Register and
 * unregister call the service on the calling thread and then post the completion callback through
 * SafeHandler, so the listener runs after the request method has returned.
 */
package com.ralvavan.store.push;

import com.ralvavan.store.push.PushManagerFactory.PushStoreProfile;
import com.ralvavan.utils.SafeHandler;

import storestandin.PushService;

/**
 * Registers the device with the push service. The push service delivers each message to the app
 * as a broadcast with the action {@link #ACTION_PUSH_MESSAGE} whose extras are the message.
 */
public class PushManager {

    /**
     * Receivers filter on this action to get the messages.
     */
    public static final String ACTION_PUSH_MESSAGE = "com.ralvavan.store.push.MESSAGE";

    public interface PushRegisterListener {

        /**
         * @param codeError 2 service missing, 3 update required, 4 disabled, 5 invalid, any other
         *                  value a failure.
         */
        void onPushRegisterFailed(int codeError);

        void onPushRegisterCompleted(String registrationId);
    }

    public interface PushUnregisterListener {

        void onPushUnregisterFailed(int codeError);

        void onPushUnregisterCompleted();
    }

    private final PushStoreProfile _pushStoreProfile;

    PushManager(PushStoreProfile pushStoreProfile) {
        _pushStoreProfile = pushStoreProfile;
    }

    public PushStoreProfile getPushStoreProfile() {
        return _pushStoreProfile;
    }

    public boolean isPushSupported() {
        return true;
    }

    /**
     * The listener is called on the main thread.
     */
    public void requestRegister(String senderId, final PushRegisterListener listener) {
        // A blocking call on the caller's thread; its result is handed to onPushRegisterCompleted
        // unchanged.
        final String registrationId = PushService.register(senderId);
        SafeHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                listener.onPushRegisterCompleted(registrationId);
            }
        });
    }

    /**
     * The listener is called on the main thread.
     */
    public void requestUnregister(final PushUnregisterListener listener) {
        PushService.unregister();
        SafeHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Runs only after PushService.unregister has returned.
                listener.onPushUnregisterCompleted();
            }
        });
    }
}
