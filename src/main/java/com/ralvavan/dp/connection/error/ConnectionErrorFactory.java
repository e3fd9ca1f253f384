/*
 * Lazily created singleton whose getError always builds a new ConnectionError, so no instance is
 * shared between requests.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;

/**
 * Hands out a new {@link ConnectionError} for each request, so that an additional message set on
 * one error never shows on another.
 */
public class ConnectionErrorFactory {

    private static ConnectionErrorFactory sInstance;

    /**
     * Synchronized so that concurrent first calls create one instance; the context argument is not
     * used.
     */
    public static synchronized ConnectionErrorFactory getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConnectionErrorFactory();
        }
        return sInstance;
    }

    public ConnectionError getError(ConnectionError.ConnectionErrorType type) {
        return new ConnectionError(type);
    }
}
