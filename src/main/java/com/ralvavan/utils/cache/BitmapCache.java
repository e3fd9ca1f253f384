/*
 * A lazily created singleton around an LruCache whose size is counted in bytes.
 */
package com.ralvavan.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The app's in-memory cache of decoded bitmaps, by key, at most an eighth of the heap.
 */
public class BitmapCache {

    private static BitmapCache sInstance;

    /**
     * The limit is maxMemory / 8 bytes, for example 16 MB for a 128 MB heap. sizeOf returns byte
     * counts to match that unit, and the least recently used bitmaps are evicted once the total
     * goes over it.
     */
    private final LruCache<String, Bitmap> _cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized BitmapCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BitmapCache();
        }
        return sInstance;
    }

    /**
     * Drops every bitmap.
     */
    public void clear() {
        _cache.evictAll();
    }
}
