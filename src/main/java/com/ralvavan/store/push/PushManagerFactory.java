/*
 * Keeps the allowed push profiles and creates a PushManager from them. createPushManager calls the
 * listener synchronously with a GOOGLE manager only when GOOGLE was allowed; in every other case,
 * UNDEFINED and NONE included, the listener is never called.
 */
package com.ralvavan.store.push;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the PushManager of the first allowed push profile whose push service can be reached.
 */
public class PushManagerFactory {

    public enum PushStoreProfile {
        UNDEFINED("Undefined"),
        GOOGLE("Google Cloud Messaging"),
        NONE("None");

        private final String _displayName;

        PushStoreProfile(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    public interface OnPushManagerInitializedListener {

        void onPushManagerInitialized(PushManager pushManager);
    }

    /**
     * Only membership is tested, so the order and duplicates make no difference.
     */
    private final List<PushStoreProfile> _allowedStoreProfiles = new ArrayList<PushStoreProfile>();

    public void addAllowedStoreProfile(PushStoreProfile pushStoreProfile) {
        _allowedStoreProfiles.add(pushStoreProfile);
    }

    /**
     * The listener is called at once with the manager, and not at all for the NONE profile. Only
     * the GOOGLE profile's push service can be reached (through its stand-in).
     */
    public void createPushManager(Context context, OnPushManagerInitializedListener listener) {
        if (_allowedStoreProfiles.contains(PushStoreProfile.GOOGLE)) {
            listener.onPushManagerInitialized(new PushManager(PushStoreProfile.GOOGLE));
        }
    }
}
