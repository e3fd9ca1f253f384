/*
 * Shows one image stretched over the element's whole frame, decoded from the description's file on
 * a background executor and handed back to the element's handler before it is shown. Preloading
 * sets the element's load state from the result, and the page waits for it. A single tap that the
 * base listener accepts runs the description's actions.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

/**
 * An image filling the element's frame, read from its file in the background when preloaded. A
 * description without a file shows what setImageBitmap gives. A tap on it runs its actions.
 */
public class LEImage extends LayoutElement<LEImageDescription> {

    private ImageView _imageView;
    private LayoutElementEventWellListener<LEImage> _eventWellListener;

    public LEImage(Context context) {
        super(context);
        _imageView = new ImageView(context);
        // FIT_XY stretches the bitmap to the frame on both axes, so the file's aspect ratio is not
        // kept.
        _imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(_imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        _eventWellListener = new LayoutElementEventWellListener<LEImage>(this) {
            @Override
            public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
                // The base listener decides whether the element takes the gesture; actions are
                // only run on top of its answer, never in its place.
                boolean handled = super.beginGesture(gestureType, gestureDirection, point);
                // Only a confirmed single tap runs the actions, so the first tap of a double tap
                // does not.
                if (handled && gestureType == ITouchEventWell.GestureType.SingleTapUpConfirmed) {
                    performOnAveActions(_layoutElementDescription.getAveActions());
                }
                return handled;
            }
        };
    }

    public void setImageBitmap(Bitmap bitmap) {
        _imageView.setImageBitmap(bitmap);
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWellListener;
    }

    @Override
    public void onPreload() {
        // Without a file nothing is decoded and the load state is left as it was.
        if (_layoutElementDescription.getFileSource() == null) {
            return;
        }
        final String path = _layoutElementDescription.getFileSource().getAbsoluteFilePath();
        Executors.getMultipleExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Decoding runs off the handler's thread; decodeFile gives null for a file it
                // can't read or decode.
                final Bitmap bitmap = BitmapFactory.decodeFile(path);
                // The view and the load state are changed only in the posted runnable, on the
                // handler's thread, never from the executor's thread.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setImageBitmap(bitmap);
                        // A failed decode sets None rather than Loaded, so the page is not told
                        // the image is ready.
                        setLoadContentState(bitmap != null ? Status.LoadState.Loaded : Status.LoadState.None);
                    }
                });
            }
        });
    }

    @Override
    public boolean isPageLoadAwaited() {
        // The page's load waits for this element's load state.
        return true;
    }

    @Override
    public void onDestroy() {
        // Drops the view's reference to the decoded bitmap.
        _imageView.setImageDrawable(null);
    }
}
