package com.ralvavan.dp.kioskwidgets.clippings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.ralvavan.AFDebugTools.ReportableActivity;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;

import java.io.File;

/**
 * ClipDetailActivity
 * <p/>
 * A view displaying the clip, as well as its sharing options.
 * The path to the clip image must be provided using EXTRA_CLIPPATH or EXTRA_CLIPPING_CLIP
 * <p/>
 * Result code is the default one when user presses "back" button
 * or RESULTCODE_GOTOREADER when user click the "back to reader" button. If the latter,
 * the clip passed in input is provided in the result intent available using EXTRA_RESULT_GOTOREADER flag.
 */
public class ClipDetailActivity extends ReportableActivity implements ClippingMenuBarLayout.OnShareButtonListener {
    public static final String LOG_TAG = ClipDetailActivity.class.getSimpleName();

    /**
     * Flag to use when starting this activity with an intent.
     * The clip file path to display is expected to be provided using this flag.
     */
    public static final String EXTRA_CLIPPATH = "ExClipPath";

    /**
     * Flag to use when starting this activity with an intent.
     * A Clippingclip can be provided using this flag.
     */
    public static final String EXTRA_CLIPPING_CLIP = "ExClippingClip";

    /**
     * Flag that specifies the request was about returning to the reader.
     * You can retrieve the returned clip value using "EXTRA_RESULT_GOTOREADER" flag.
     *
     * @see #EXTRA_RESULT_GOTOREADER
     */
    public static final int RESULTCODE_GOTOREADER = 0x2;

    /**
     * Returned clip when returning to reader
     *
     * @see #RESULTCODE_GOTOREADER
     */
    public static final String EXTRA_RESULT_GOTOREADER = "GoToReader";

    /**
     * Current view to display clip image
     */
    protected PanZoomableImageView _imageView;

    /**
     * Current clip
     */
    protected ClippingClip _currentClip;

    /**
     * Path to the clip image file
     */
    protected String _clipPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intentData = getIntent();
        _clipPath = intentData.getStringExtra(EXTRA_CLIPPATH);
        // The clip extra takes precedence: when present, its file path overrides EXTRA_CLIPPATH.
        _currentClip = (ClippingClip) intentData.getSerializableExtra(EXTRA_CLIPPING_CLIP);

        if (_currentClip != null) {
            _clipPath = _currentClip.getFilePath();
        }

        // TextUtils.isEmpty covers both null and the empty string.
        if (TextUtils.isEmpty(_clipPath)) {
            Log.e(LOG_TAG, "EXTRA_CLIPPATH null, empty or not passed in intent");
            finish();
        }

        buildUI();
    }

    /**
     * Builds the user interface on behalf of the view
     */
    private void buildUI() {
        _imageView = new PanZoomableImageView(this);
        _imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        _imageView.reuse(_clipPath);

        LinearLayout contents = new LinearLayout(this);
        contents.setOrientation(LinearLayout.VERTICAL);
        contents.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        View menuBar = buildMenuBar();
        menuBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

        contents.addView(_imageView);
        contents.addView(menuBar);

        contents.setBackgroundColor(getResources().getColor(R.color.afdpkw_clipping_detail_background_color));

        setContentView(contents);
    }

    /**
     * Builds the menu bar for this view
     * This can be overridden if needed
     */
    protected View buildMenuBar() {
        // This activity is the share listener, supplying the file and texts for each button.
        ClippingMenuBarLayout menuBar = ClippingMenuBarLayout.createDefaultMenuBar(this, this);

        //If we use Android Holo, we can set dividers between buttons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            menuBar.setDividerDrawable(getResources().getDrawable(R.drawable.afau_clipping_button_divider_shape));
            menuBar.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING | LinearLayout.SHOW_DIVIDER_MIDDLE | LinearLayout.SHOW_DIVIDER_END);
        }

        menuBar.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // 7dp of padding on every side, converted to pixels for the screen density.
        menuBar.setPadding(Pixels.convertDipsToPixels(this, 7),
                Pixels.convertDipsToPixels(this, 7),
                Pixels.convertDipsToPixels(this, 7),
                Pixels.convertDipsToPixels(this, 7));

        menuBar.setBackgroundColor(getResources().getColor(R.color.afdpkw_clipping_detail_menubar_color));

        //No "save in device" functionality
        menuBar.removeView(ClippingMenuBarLayout.DefaultButtonType.TYPE_SAVE_FILE);

        //We add our custom button, back to reader, using EXTRA_RESULT_GOTOREADER flag as an identifier
        menuBar.addView(createGoToReaderButton(), EXTRA_RESULT_GOTOREADER);

        return menuBar;
    }

    /**
     * Custom button, back to reader
     *
     * @return a view representing the button
     */
    public View createGoToReaderButton() {
        ImageView resultView = new ImageView(this);

        resultView.setBackgroundColor(Color.TRANSPARENT);
        new BitmapWrapper(this, R.drawable.afdpkw_clipping_detail_backtoreader, new BitmapWrapper.SimpleImageViewProviderListener(resultView)).load();

        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(Pixels.convertDipsToPixels(this, 15), 0, Pixels.convertDipsToPixels(this, 15), 0);
        resultView.setLayoutParams(params);

        resultView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // When the activity was started with EXTRA_CLIPPATH only, _currentClip is null and
                // so is the returned extra.
                returnIntent.putExtra(EXTRA_RESULT_GOTOREADER, _currentClip);
                setResult(RESULTCODE_GOTOREADER, returnIntent);
                finish();
            }

        });
        return resultView;
    }

    /*
    Implementation of the buttons behaviours
     */
    public File onTakePicture(ClippingMenuBarLayout.DefaultButtonType service) {
        // Every share service gets the same clip file, whatever the service.
        return new File(_clipPath);
    }

    public String getShareSubject(ClippingMenuBarLayout.DefaultButtonType service) {
        return null;
    }

    public String getShareBody(ClippingMenuBarLayout.DefaultButtonType service) {
        return null;
    }

    public String getShareURL(ClippingMenuBarLayout.DefaultButtonType service) {
        return null;
    }

    /**
     * Custom view displaying control buttons
     */
    class MenuBarButton extends ImageView {
        BitmapWrapper _bitmapWrapper;

        public MenuBarButton(Context context, int bitmapResourceId) {
            super(context);
            _bitmapWrapper = new BitmapWrapper(context, bitmapResourceId, new BitmapWrapper.SimpleImageViewProviderListener(this));
            _bitmapWrapper.load();

            // These padding values are raw pixels, not density-converted.
            setPadding(16, 32, 16, 32);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Dims the button while pressed; ACTION_UP clears the filter.
                    this.setColorFilter(0x99999999);
                    break;
                case MotionEvent.ACTION_UP:
                    this.setColorFilter(null);
                    break;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Pan & zoom capable ImageView
     * Uses the MATRIX scale type to apply pan and zoom
     */
    protected class PanZoomableImageView extends ImageView implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, BitmapWrapper.BitmapWrapperListener {

        public static final float MAX_SCALE_RATIO = 2f;

        /**
         * Temporary buffer used to retrieve matrix values
         */
        protected float[] _tmpBuff = new float[9];

        /**
         * Zoom and pan bounds, set by scaleToFit and computeScrollLimits once the bitmap has
         * loaded. Until then the defaults clamp every matrix to scale 1 and no translation.
         */
        protected float _minScale = 1, _maxScale = 1;
        protected int _minScrollX = 0, _maxScrollX = 0;
        protected int _minScrollY = 0, _maxScrollY = 0;

        protected BitmapWrapper _wrapper;
        protected GestureDetector _gestureDetector;
        protected ScaleGestureDetector _scaleDetector;
        protected OverScroller _scroller;

        public PanZoomableImageView(Context context) {
            super(context);
            this._gestureDetector = new GestureDetector(context, this);
            this._scaleDetector = new ScaleGestureDetector(context, this);
            this._scroller = new OverScroller(context);

            // The image matrix only takes effect with the MATRIX scale type.
            this.setScaleType(ScaleType.MATRIX);

            // Goes through the clamping override, so _tmpBuff holds valid values before any bitmap
            // arrives.
            setImageMatrix(new Matrix());

            // This view is the load listener; see onValidBitmap and onInvalidBitmap.
            _wrapper = new BitmapWrapper(context, this);
        }

        /**
         * Provide a new bitmap source to use for this view
         *
         * @param newBitmapPathOrUrl the new bitmap source
         */
        public void reuse(String newBitmapPathOrUrl) {
            _wrapper.reuse(newBitmapPathOrUrl);
            _wrapper.load();
        }

        /**
         * Very simple resizing operations
         * Does not take rotation nor skew into consideration.
         */
        public void scaleToFit() {
            // Does nothing until the bitmap is loaded. onValidBitmap calls it again after loading,
            // and onLayout calls it after a size change.
            if (_wrapper.loaded()) {
                int parentWidth = getMeasuredWidth();
                int parentHeight = getMeasuredHeight();
                int imageWidth = _wrapper.get().getWidth();
                int imageHeight = _wrapper.get().getHeight();
                // Example: a 2000x1000 image in a 1000x800 view gives wS 0.5 and hS 0.8, so the
                // minimum scale is 0.5 and the maximum is 0.8 * 2 = 1.6. A 500x400 image in the
                // same view gives 2 and 2, so the minimum stays 1 and the maximum is 4.
                float wS = (float) parentWidth / imageWidth;
                float hS = (float) parentHeight / imageHeight;

                //A 1:1 is used as a minimal scale if the image is smaller than the current ImageView
                float minScale = Math.min(wS, hS);
                // Only shrinks to fit. An image that already fits stays at 1:1.
                _minScale = imageWidth > parentWidth || imageHeight > parentHeight ? minScale : 1;

                _maxScale = Math.max(wS, hS) * MAX_SCALE_RATIO;

                // The limits must exist before setImageMatrix, which clamps translation to them.
                computeScrollLimits(_minScale, _minScale);

                Matrix mat = getImageMatrix();

                mat.setScale(_minScale, _minScale);
                // Centres the scaled image. In the 2000x1000 at 0.5 example, the image becomes
                // 1000x500 and the translation is (0, 150).
                mat.postTranslate((int) ((parentWidth / 2) - (imageWidth * _minScale / 2)),
                        (int) ((parentHeight / 2) - (imageHeight * _minScale / 2)));

                setImageMatrix(mat);
            }
        }

        /**
         * Sets the scroll limits values to stick with currently loaded bitmap
         *
         * @param prescaleX the scale factor that will be applied on the x axis
         * @param prescaleY the scale factor that will be applied on the y axis
         */
        public void computeScrollLimits(float prescaleX, float prescaleY) {
            if (_wrapper.loaded()) {
                float mappedImageWidth = _wrapper.get().getWidth() * prescaleX,
                        mappedImageHeight = _wrapper.get().getHeight() * prescaleY;
                // Example: a view 1000 wide and a mapped width of 1600 give a range of -600..0, so
                // the right edge can be pulled in to meet the view's right edge. A mapped width of
                // 600 gives 200..200, which pins the image centred on that axis.
                int parentWidth = getMeasuredWidth(), parentHeight = getMeasuredHeight();

                //if the image is smaller than the ImageView, we allow a scroll beyond the center
                _minScrollX = parentWidth > mappedImageWidth ? (int) ((parentWidth / 2) - (mappedImageWidth / 2)) : (int) (parentWidth - mappedImageWidth);
                _maxScrollX = parentWidth > mappedImageWidth ? (int) ((parentWidth / 2) - (mappedImageWidth / 2)) : 0;

                _minScrollY = parentHeight > mappedImageHeight ? (int) ((parentHeight / 2) - (mappedImageHeight / 2)) : (int) (parentHeight - mappedImageHeight);
                _maxScrollY = parentHeight > mappedImageHeight ? (int) ((parentHeight / 2) - (mappedImageHeight / 2)) : 0;
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            // Refits only when the size changed, so a plain re-layout keeps the user's zoom and
            // pan.
            if (changed) {
                scaleToFit();
            }
        }

        @Override
        public void computeScroll() {
            super.computeScroll();

            // Advances a fling. Each frame rebuilds the matrix from the current scale and the
            // scroller position, until the scroller reports it has finished.
            if (_scroller.computeScrollOffset()) {
                Matrix mat = getImageMatrix();
                mat.setScale(_tmpBuff[Matrix.MSCALE_X], _tmpBuff[Matrix.MSCALE_Y]);
                mat.postTranslate(_scroller.getCurrX(), _scroller.getCurrY());

                setImageMatrix(mat);

                invalidate();
            }
        }

        @Override
        protected int computeHorizontalScrollOffset() {
            // The scroll-bar metrics use the absolute translation, the view size and the scaled
            // bitmap size.
            return (int) Math.abs(_tmpBuff[Matrix.MTRANS_X]);
        }

        @Override
        protected int computeHorizontalScrollExtent() {
            return getMeasuredWidth();
        }

        @Override
        protected int computeHorizontalScrollRange() {
            return (int) ((_wrapper.get().getWidth() * _tmpBuff[Matrix.MSCALE_X]));
        }

        @Override
        protected int computeVerticalScrollOffset() {
            return (int) Math.abs(_tmpBuff[Matrix.MTRANS_Y]);
        }

        @Override
        protected int computeVerticalScrollExtent() {
            return getMeasuredHeight();
        }

        @Override
        protected int computeVerticalScrollRange() {
            return (int) (_wrapper.get().getHeight() * _tmpBuff[Matrix.MSCALE_Y]);
        }

        @Override
        public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
            // The bitmap must be set before scaleToFit reads its size.
            setImageBitmap(result);

            scaleToFit();
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper wrapper, Throwable error) {
            // An unloaded-bitmap notice is ignored; any other load error closes the activity.
            if (!(error instanceof BitmapWrapper.BitmapUnloadedException)) {
                Log.e(LOG_TAG, "Couldn't load clip:");
                error.printStackTrace();
                finish();
            }
        }

        /**
         * Every matrix change passes through here. Translation is clamped to the scroll limits and
         * scale to the min/max scale, then the result is applied and mirrored in _tmpBuff.
         * onScale, fling and the scroll-bar metrics read those values.
         */
        @Override
        public void setImageMatrix(Matrix matrix) {
            //don't allow to scroll beyond limits
            matrix.getValues(_tmpBuff);

            // Example: with limits -600..0, a translation of 50 becomes 0 and -700 becomes -600.
            int prescrollX = (int) Math.max(_minScrollX, Math.min(_tmpBuff[Matrix.MTRANS_X], _maxScrollX));
            int prescrollY = (int) Math.max(_minScrollY, Math.min(_tmpBuff[Matrix.MTRANS_Y], _maxScrollY));

            //don't allow to scale less than 100% nor more than MAX_SCALE_RATIO above previous limits
            float prescaleX = Math.max(_minScale, Math.min(_tmpBuff[Matrix.MSCALE_X], _maxScale));
            float prescaleY = Math.max(_minScale, Math.min(_tmpBuff[Matrix.MSCALE_Y], _maxScale));

            Matrix mat = getImageMatrix();

            // setScale resets the matrix, so only scale and translation survive; rotation and skew
            // are dropped.
            mat.setScale(prescaleX, prescaleY);
            mat.postTranslate(prescrollX, prescrollY);


            super.setImageMatrix(mat);

            //don't forget to update local copy
            mat.getValues(_tmpBuff);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The scale detector sees every event first. The gesture detector only gets events
            // when no pinch is in progress, so a pinch does not also pan or fling.
            boolean handled = _scaleDetector.onTouchEvent(event);
            if (!_scaleDetector.isInProgress()) {
                handled = _gestureDetector.onTouchEvent(event);
            }

            return (handled) ? handled : super.onTouchEvent(event);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float prescaleX = Math.max(_minScale, Math.min(_tmpBuff[Matrix.MSCALE_X] * detector.getScaleFactor(), _maxScale));
            float prescaleY = Math.max(_minScale, Math.min(_tmpBuff[Matrix.MSCALE_Y] * detector.getScaleFactor(), _maxScale));

            //If we switch from scale to max scale, disable this event not to compute once again needless computations
            if (_tmpBuff[Matrix.MSCALE_X] != prescaleX && _tmpBuff[Matrix.MSCALE_Y] != prescaleY) {
                // Limits are set for the new scale before the matrix is applied, so the clamp in
                // setImageMatrix uses them.
                computeScrollLimits(prescaleX, prescaleY);

                Matrix mat = getImageMatrix();
                // Scaling around the focus point keeps the pinched spot under the fingers, before
                // clamping.
                mat.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

                setImageMatrix(mat);

                //we recompute it because the matrix can refuse the scaled values
                float mappedImageWidth = _wrapper.get().getWidth() * _tmpBuff[Matrix.MSCALE_X],
                        mappedImageHeight = _wrapper.get().getHeight() * _tmpBuff[Matrix.MSCALE_Y];

                // Scroll bars are switched on once the image exceeds the view; nothing here
                // switches them off again.
                if (mappedImageWidth > getMeasuredWidth() && !isHorizontalScrollBarEnabled()) {
                    setHorizontalScrollBarEnabled(true);
                }

                if (mappedImageHeight > getMeasuredHeight() && !isVerticalScrollBarEnabled()) {
                    setVerticalScrollBarEnabled(true);
                }

                invalidate();
            }


            awakenScrollBars();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops a running fling so the image stays under the finger.
            if (!_scroller.isFinished()) {
                _scroller.forceFinished(true);
            }

            // GestureDetector only delivers scroll and fling events when onDown returns true.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Matrix mat = getImageMatrix();

            //scrolling to right means increasing the matrix' translation component
            mat.postTranslate(-distanceX, -distanceY);

            setImageMatrix(mat);

            awakenScrollBars();

            invalidate();

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Starts from the current translation and stays within the scroll limits. The
            // invalidate below drives computeScroll, which applies each frame.
            _scroller.fling(
                    (int) _tmpBuff[Matrix.MTRANS_X],
                    (int) _tmpBuff[Matrix.MTRANS_Y],
                    (int) velocityX,
                    (int) velocityY,
                    _minScrollX,
                    _maxScrollX,
                    _minScrollY,
                    _maxScrollY);

            awakenScrollBars();

            invalidate();

            return true;
        }
    }

}
