package com.github.jiboo.dwiinaar.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;

/**
 * Stand-in for the Dwiinaar bitmap manager's AsyncImageView (the library is not served): an
 * ImageView that decodes its image file in the background.
 */
public class AsyncImageView extends ImageView {

    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    public AsyncImageView(Context context) {
        super(context);
    }

    /**
     * Shows the file's image once decoded; the last file set wins.
     */
    public void setImageFile(final File file) {
        setTag(file);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                _mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (file.equals(getTag())) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }).start();
    }
}
