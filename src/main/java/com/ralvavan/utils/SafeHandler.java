/*
 * A lazily created singleton that hands out Handlers bound to a looper. It also posts Runnables to
 * the main thread through one shared handler.
 */
package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands out handlers, and posts work to the main thread.
 */
public class SafeHandler {

    private static SafeHandler sInstance;

    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that two threads making the first call at the same time get the same
     * instance.
     */
    public static synchronized SafeHandler getInstance() {
        if (sInstance == null) {
            sInstance = new SafeHandler();
        }
        return sInstance;
    }

    /**
     * @return a handler on the calling thread's looper, or on the main looper when the calling
     * thread has none.
     */
    public Handler createHandler() {
        Looper looper = Looper.myLooper();
        // Falls back to the main looper because a Handler cannot be built on a thread that has no
        // looper.
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public Handler createUIHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public boolean post(Runnable runnable) {
        // Returns false when the main looper is quitting, and the runnable then never runs.
        return _uiHandler.post(runnable);
    }
}
