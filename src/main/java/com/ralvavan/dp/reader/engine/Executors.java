package com.ralvavan.dp.reader.engine;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * The reader's background executors.
 */
public class Executors {

    /**
     * @return an executor running several jobs at once (file loading, searches)
     */
    public static Executor getMultipleExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }
}
