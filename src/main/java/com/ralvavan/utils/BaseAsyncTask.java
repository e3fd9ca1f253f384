/*
 * Starts an AsyncTask subclass on the shared thread pool instead of the serial default executor,
 * so several such tasks can run at the same time.
 */
package com.ralvavan.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask that {@link #submit()} runs on the thread pool, so that tasks do not wait for each
 * other.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> submit(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
