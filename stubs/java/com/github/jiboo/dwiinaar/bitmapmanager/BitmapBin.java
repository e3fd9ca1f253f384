package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Dwiinaar bitmap manager's BitmapBin (the library is not served): mutable
 * bitmaps given back with offer are handed out again by claim; gc() frees them.
 */
public class BitmapBin {

    private static BitmapBin sInstance;

    private final List<Bitmap> _bitmaps = new ArrayList<Bitmap>();

    public static synchronized BitmapBin getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapBin();
        }
        return sInstance;
    }

    /**
     * @return an offered bitmap of that size and config, else a new one
     */
    public synchronized Bitmap claim(int width, int height, Bitmap.Config config) {
        for (Bitmap bitmap : _bitmaps) {
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                _bitmaps.remove(bitmap);
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, config);
    }

    public synchronized void offer(Bitmap bitmap) {
        if (bitmap.isMutable() && !bitmap.isRecycled() && !_bitmaps.contains(bitmap)) {
            _bitmaps.add(bitmap);
        }
    }

    public synchronized void gc() {
        for (Bitmap bitmap : _bitmaps) {
            bitmap.recycle();
        }
        _bitmaps.clear();
    }
}
