package com.github.jiboo.dwiinaar.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;

/**
 * Stand-in for the Dwiinaar bitmap manager's AsyncImageView, which is not served: only what the
 * reader calls. An ImageView that shows its default drawable while the image file it is given
 * is decoded off the main thread (kept in BitmapCache), then the decoded image; a cached image,
 * too, is handed over later on the main thread, once the view is laid out.
 */
public class AsyncImageView extends ImageView {

    private static final int MAX_SIZE = 1024;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final int _defaultDrawableRes;
    /**
     * The path of the image shown or loading, null for none.
     */
    protected String dKey;

    public AsyncImageView(Context context) {
        this(context, 0);
    }

    public AsyncImageView(Context context, int defaultDrawableRes) {
        super(context);
        _defaultDrawableRes = defaultDrawableRes;
        setImageResource(defaultDrawableRes);
    }

    /**
     * Shows the file's image once decoded; the last file set wins.
     */
    public void setImageFile(File file) {
        final String key = file.getPath();
        if (key.equals(dKey)) {
            return;
        }
        dKey = key;
        setImageResource(_defaultDrawableRes);
        Bitmap cached = BitmapCache.get(key);
        if (cached != null) {
            sMainHandler.post(handOver(key, cached));
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(key);
                if (bitmap != null) {
                    BitmapCache.put(key, bitmap);
                    sMainHandler.post(handOver(key, bitmap));
                }
            }
        });
    }

    /**
     * Shows the image if the file is still the last one set.
     */
    private Runnable handOver(final String key, final Bitmap bitmap) {
        return new Runnable() {
            @Override
            public void run() {
                if (key.equals(dKey)) {
                    safeSetDrawable(transformDrawable(bitmap));
                }
            }
        };
    }

    /**
     * @return what is shown for a decoded image
     */
    protected Drawable transformDrawable(Bitmap source) {
        return new BitmapDrawable(getResources(), source);
    }

    protected void safeSetDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    /**
     * Drops the image: the default drawable is shown, a load under way is not.
     */
    protected void pause() {
        dKey = null;
        setImageResource(_defaultDrawableRes);
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
