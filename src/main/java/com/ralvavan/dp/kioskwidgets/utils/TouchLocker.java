/*
 * Process-wide counter of nested lock and unlock calls. Every access is synchronized, so any
 * thread may call these methods.
 */
package com.ralvavan.dp.kioskwidgets.utils;

/**
 * Counts the operations during which the user interface is locked; more unlocks than locks leave
 * it unlocked.
 */
public class TouchLocker {

    private static TouchLocker sInstance;

    private int _locks;

    public static synchronized TouchLocker getInstance() {
        if (sInstance == null) {
            sInstance = new TouchLocker();
        }
        return sInstance;
    }

    public synchronized void lock() {
        _locks++;
    }

    public synchronized void unlock() {
        // Clamped at zero, so an extra unlock can't drive the count negative and cancel out a
        // later lock.
        _locks = Math.max(0, _locks - 1);
    }
}
