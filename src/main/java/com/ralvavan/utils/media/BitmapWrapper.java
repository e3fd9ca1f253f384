/*
 * Keeps one source, either a drawable resource id or a file path, and the bitmap decoded from it.
 * load decodes synchronously on the calling thread and then reports to the listener. reuse
 * switches to a file source; if a bitmap was held, it drops it and reports BitmapUnloadedException
 * so the listener can clear what it showed. A resource id of 0 means no resource, so the path
 * becomes the source.
 */
package com.ralvavan.utils.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Holds one bitmap, decoded from a raster drawable resource or from an image file, and tells its
 * listener when it is loaded or released.
 */
public class BitmapWrapper {

    public interface BitmapWrapperListener {
        void onValidBitmap(BitmapWrapper wrapper, Bitmap result);

        void onInvalidBitmap(BitmapWrapper wrapper, Throwable error);
    }

    /**
     * Given to onInvalidBitmap when the held bitmap is released for another source.
     */
    public static class BitmapUnloadedException extends Exception {
    }

    /**
     * Shows the loaded bitmap in an ImageView.
     */
    public static class SimpleImageViewProviderListener implements BitmapWrapperListener {

        private final ImageView _target;

        public SimpleImageViewProviderListener(ImageView target) {
            _target = target;
        }

        @Override
        public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
            _target.setImageBitmap(result);
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error) {
        }
    }

    private final Context _context;
    private final BitmapWrapperListener _listener;
    private int _resourceId;
    private String _path;
    private Bitmap _bitmap;

    /**
     * A non-zero drawableResId takes priority over any path until reuse is called.
     */
    public BitmapWrapper(Context context, int drawableResId, BitmapWrapperListener listener) {
        this(context, listener);
        _resourceId = drawableResId;
    }

    /**
     * With this constructor there is no source until reuse gives a path. Calling load before that
     * reports an IOException.
     */
    public BitmapWrapper(Context context, BitmapWrapperListener listener) {
        _context = context;
        _listener = listener;
    }

    /**
     * Takes an image file as the new source; a bitmap held is released first.
     */
    public void reuse(String path) {
        // The id must be cleared here, because load prefers a non-zero resource id over the path.
        _resourceId = 0;
        _path = path;
        if (_bitmap != null) {
            // Only the reference is dropped. The bitmap is not recycled, so a view still holding
            // it can keep drawing it.
            _bitmap = null;
            _listener.onInvalidBitmap(this, new BitmapUnloadedException());
        }
    }

    /**
     * Decodes the source, then tells the listener.
     */
    public void load() {
        // decodeResource and decodeFile return null for an unreadable image instead of throwing,
        // and the else branch reports that case.
        _bitmap = _resourceId != 0 ? BitmapFactory.decodeResource(_context.getResources(), _resourceId)
                : _path != null ? BitmapFactory.decodeFile(_path) : null;
        if (_bitmap != null) {
            _listener.onValidBitmap(this, _bitmap);
        } else {
            _listener.onInvalidBitmap(this, new IOException("No image at " + (_resourceId != 0 ? _resourceId : _path)));
        }
    }

    public boolean loaded() {
        return _bitmap != null;
    }

    public Bitmap get() {
        return _bitmap;
    }
}
