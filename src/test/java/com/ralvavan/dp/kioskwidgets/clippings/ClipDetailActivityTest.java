/*
 * Starts ClipDetailActivity under Robolectric on a real PNG file and checks how it fits and
 * pinch-zooms the image, the chooser intent sent by its share button, the result returned by its
 * back-to-reader button, and that it closes on a file that cannot be decoded as an image. NATIVE
 * graphics mode makes Bitmap encoding and decoding produce real pixels and sizes. The helpers find
 * views by their place in the layout and by tag, and read the zoom level from the image matrix.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The clip viewer on an image file, started as README.md shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipDetailActivityTest {

    /** A 1600x800 PNG. */
    private static File clip() throws IOException {
        // Every call writes the same cache file again, so a test that calls this twice gets the
        // same path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap is enough, because only its size matters; the quality value is
            // ignored for lossless PNG.
            Bitmap.createBitmap(1600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static ClipDetailActivity start(Intent intent) {
        // The intent arrives holding only extras, so its target class is set here.
        intent.setClass(RuntimeEnvironment.getApplication(), ClipDetailActivity.class);
        // setup runs the activity through create, start, resume and visible, so its views are laid
        // out and have sizes before the test reads them.
        return Robolectric.buildActivity(ClipDetailActivity.class, intent).setup().get();
    }

    /** The menu bar's button with this key. */
    private static View button(ClipDetailActivity activity, String key) {
        // This relies on the layout: the content root's first child holds the menu bar as its
        // second child, so a layout change breaks the lookup.
        ViewGroup contents = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup bar = (ViewGroup) contents.getChildAt(1);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Buttons carry their type name, or the result extra's name, as a tag under
            // SHAREVIEW_TAG_KEY.
            if (key.equals(bar.getChildAt(i).getTag(ClippingMenuBarLayout.SHAREVIEW_TAG_KEY))) {
                return bar.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + key);
    }

    private static float scale(ClipDetailActivity activity) {
        float[] values = new float[9];
        // _imageView is read directly from the activity; MSCALE_X is the horizontal scale of the
        // image matrix.
        activity._imageView.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on a horizontal line, at these distances apart in turn. */
    private static void pinch(View view, int... spans) {
        // All events share one down time, and each step is stamped 10 ms after the one before it.
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second finger needs its own pointer id so the two fingers are tracked apart.
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        float centre = view.getWidth() / 2f;
        for (int i = 0; i < spans.length; i++) {
            // The fingers sit symmetrically about the centre; with a view width of 800 and a span
            // of 180 they are at x 310 and 490.
            coords[0].x = centre - spans[i] / 2f;
            coords[1].x = centre + spans[i] / 2f;
            coords[0].y = coords[1].y = view.getHeight() / 2f;
            // The first step is the second finger coming down, with pointer index 1 placed in the
            // action's index bits; every later step is a move.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (i == 0) {
                // A single-finger ACTION_DOWN has to start the gesture before the second finger
                // can come down.
                view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, coords[0].x, coords[0].y, 0));
            }
            // A two-pointer event with no meta state, buttons, device, edge flags or source, and a
            // precision of 1.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void opensTheImageFittedAndZoomsOnAPinch() throws Exception {
        ClipDetailActivity activity = start(new Intent().putExtra(ClipDetailActivity.EXTRA_CLIPPATH, clip().getPath()));
        View image = activity._imageView;
        float fitted = scale(activity);
        // The image is fitted by width; with a view width of 800 the fitted scale is 800/1600 =
        // 0.5, within 0.001.
        assertEquals((float) image.getWidth() / 1600, fitted, 0.001f);

        // The span grows from 180 to 300, so the fingers move apart and the image zooms in.
        pinch(image, 180, 220, 260, 300);

        assertTrue(scale(activity) > fitted);
    }

    @Test
    public void shareButtonSendsTheImageThroughTheSystemChooser() throws Exception {
        File clip = clip();
        ClipDetailActivity activity = start(new Intent().putExtra(ClipDetailActivity.EXTRA_CLIPPATH, clip.getPath()));

        button(activity, ClippingMenuBarLayout.DefaultButtonType.TYPE_SHARE_MAIL.name()).performClick();

        // The share can start its activity late, so the test runs the looper for about five
        // seconds at most while waiting for it.
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        // getNextStartedActivity removes the intent it returns; the chooser wraps the actual send
        // intent under EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is a file URI for the same clip file.
        assertEquals(Uri.fromFile(clip), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void backToReaderReturnsTheClip() throws Exception {
        ClippingClip clip = new ClippingClip(clip().getPath());
        // Here the clip is passed as a serializable ClippingClip instead of as a path.
        ClipDetailActivity activity = start(new Intent().putExtra(ClipDetailActivity.EXTRA_CLIPPING_CLIP, clip));

        button(activity, ClipDetailActivity.EXTRA_RESULT_GOTOREADER).performClick();

        // The back button closes the viewer and sets the result.
        assertTrue(activity.isFinishing());
        assertEquals(ClipDetailActivity.RESULTCODE_GOTOREADER, shadowOf(activity).getResultCode());
        ClippingClip returned = (ClippingClip) shadowOf(activity).getResultIntent().getSerializableExtra(ClipDetailActivity.EXTRA_RESULT_GOTOREADER);
        // The returned clip is compared by file path, not by identity.
        assertEquals(clip.getFilePath(), returned.getFilePath());
    }

    @Test
    public void aFileThatIsNoImageClosesTheViewer() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.txt");
        try (OutputStream out = new FileOutputStream(text)) {
            out.write("no image".getBytes("UTF-8"));
        }

        // A file that is not an image makes the activity finish at once, while a real PNG keeps it
        // open, so the check depends on decoding and not on the path.
        assertTrue(start(new Intent().putExtra(ClipDetailActivity.EXTRA_CLIPPATH, text.getPath())).isFinishing());
        assertFalse(start(new Intent().putExtra(ClipDetailActivity.EXTRA_CLIPPATH, clip().getPath())).isFinishing());
    }
}
