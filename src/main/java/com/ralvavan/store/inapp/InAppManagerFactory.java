/*
 * Turns a list of allowed store profiles into an InAppManager. Profiles are added with
 * addAllowedStoreProfile before createInAppManager is called. That method only checks whether
 * GOOGLE is among them and, if so, hands a GOOGLE manager to the listener synchronously with
 * sandbox mode off.
 */
package com.ralvavan.store.inapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the InAppManager of the first allowed store profile whose billing service can be reached.
 */
public class InAppManagerFactory {

    /**
     * The display names are labels for the store; UNDEFINED and AMAZON never lead to a manager in
     * createInAppManager.
     */
    public enum InAppStoreProfile {
        UNDEFINED("Undefined"),
        GOOGLE("Google Play"),
        AMAZON("Amazon Appstore");

        private final String _displayName;

        InAppStoreProfile(String displayName) {
            _displayName = displayName;
        }

        public String getDisplayName() {
            return _displayName;
        }
    }

    public interface OnInAppManagerInitializedListener {

        void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandboxMode);
    }

    /**
     * createInAppManager only tests membership, so neither the order of profiles nor duplicates
     * make a difference.
     */
    private final List<InAppStoreProfile> _allowedStoreProfiles = new ArrayList<InAppStoreProfile>();

    public void addAllowedStoreProfile(InAppStoreProfile inAppStoreProfile) {
        _allowedStoreProfiles.add(inAppStoreProfile);
    }

    /**
     * The listener is called at once with the manager, and not at all when no allowed store can be
     * reached. Only the GOOGLE profile's billing service can be reached (through its stand-in).
     */
    public void createInAppManager(Context context, OnInAppManagerInitializedListener listener) {
        if (_allowedStoreProfiles.contains(InAppStoreProfile.GOOGLE)) {
            // Called on the caller's thread, before createInAppManager returns, and sandbox mode
            // is always reported as false.
            listener.onInAppManagerInitialized(new InAppManager(InAppStoreProfile.GOOGLE), false);
        }
    }
}
