package com.ralvavan.utils.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A bitmap of the app's drawable resources, decoded on load(); its listener is told the result.
 */
public class BitmapWrapper {

    public interface BitmapWrapperListener {
        void onValidBitmap(BitmapWrapper wrapper, Bitmap result);

        void onInvalidBitmap(BitmapWrapper wrapper, Throwable tr);
    }

    private Context _context;
    private int _drawableResId;
    private BitmapWrapperListener _listener;
    private Bitmap _bitmap;

    public BitmapWrapper(Context context, int drawableResId, BitmapWrapperListener listener) {
        _context = context;
        _drawableResId = drawableResId;
        _listener = listener;
    }

    public void load() {
        _bitmap = BitmapFactory.decodeResource(_context.getResources(), _drawableResId);
        if (_bitmap != null) {
            _listener.onValidBitmap(this, _bitmap);
        } else {
            _listener.onInvalidBitmap(this, new IllegalArgumentException("not a bitmap: " + _drawableResId));
        }
    }

    public boolean loaded() {
        return _bitmap != null;
    }

    public Bitmap get() {
        return _bitmap;
    }
}
