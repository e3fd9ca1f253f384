package com.github.jiboo.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Dwiinaar bitmap manager's BitmapBin, which is not served: only what the reader
 * calls. The bitmaps given back for reuse; gc() frees them.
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

    public synchronized void gc() {
        for (Bitmap bitmap : _bitmaps) {
            bitmap.recycle();
        }
        _bitmaps.clear();
    }
}
