package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

/**
 * Stand-in for the Dwiinaar bitmap manager's BitmapCache, which is not served: only what the
 * reader calls. The images AsyncImageView decoded, by path, at most an eighth of the heap.
 */
public class BitmapCache {

    private static int sHits;
    private static int sMisses;
    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    static Bitmap get(String key) {
        Bitmap bitmap = sCache.get(key);
        if (bitmap != null) {
            sHits++;
        } else {
            sMisses++;
        }
        return bitmap;
    }

    static void put(String key, Bitmap bitmap) {
        sCache.put(key, bitmap);
    }

    /**
     * Evicts every image.
     */
    public static void gc() {
        sCache.evictAll();
    }

    /**
     * Logs the images kept, their bytes, and the hits and misses.
     */
    public static void dumpStats() {
        Log.d("BitmapCache", sCache.size() + " of " + sCache.maxSize() + " bytes, " + sCache.snapshot().size() + " images, " + sHits + " hits, " + sMisses + " misses");
    }
}
