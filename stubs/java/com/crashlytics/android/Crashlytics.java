package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which is not served: only the member the reader
 * calls. It keeps nothing and sends nothing.
 */
public class Crashlytics {

    /**
     * A custom key of the next crash report; dropped.
     */
    public static void setInt(String key, int value) {
    }
}
