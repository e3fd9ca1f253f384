/*
 * Maps each share service to the app package that the share intent is pinned to. ALL carries null,
 * which DefaultShare treats as no pinning, so the share falls through to the chooser.
 */
package com.ralvavan.utils.share;

/**
 * The services a share can go to.
 */
public class ShareServiceFactory {

    public enum ShareServiceEnum {
        FACEBOOK("com.facebook.katana"), TWITTER("com.twitter.android"), GMAIL("com.google.android.gm"), ALL(null);

        private final String _packageName;

        ShareServiceEnum(String packageName) {
            _packageName = packageName;
        }

        /**
         * @return the package of the service's app, null for any app
         */
        public String getPackageName() {
            return _packageName;
        }
    }
}
