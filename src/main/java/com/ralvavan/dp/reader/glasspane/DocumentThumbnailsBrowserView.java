/*
 * Shows a sliding panel of page thumbnails: a horizontal pager of columns (articles, or linear
 * pages), each holding a vertical list of rows, with a cursor bitmap over the current column, an
 * optional row of article names and an optional grip that expands the pager height. Construction
 * samples thumbnail files to derive a mean cell size, builds the views and registers for toggle
 * and show requests through DispatchListenersManager. Every pager scroll stores its reference
 * value in _currentBrowserScroll, which the cursor and name row read when drawing. Scroll requests
 * made before the first layout are buffered until onLayout. Taps on a thumbnail are passed back to
 * the implementation's goToPage methods.
 */
package com.ralvavan.dp.reader.glasspane;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.glasspane.DocumentThumbnailsBrowserBar.DocumentThumbnailsBrowserImplementation;
import com.ralvavan.dp.reader.glasspane.OldMenuBar.OnThumbnailsBrowserRequest;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.media.BitmapWrapper.BitmapWrapperListener;
import com.ralvavan.utils.widgets.LayoutDirectionCompat.Directions;
import com.ralvavan.utils.widgets.SlidingView;
import com.ralvavan.utils.widgets.directionalpager.Directional2DPager;
import com.ralvavan.utils.widgets.directionalpager.Directional2DPager.BaseAdapter2D;
import com.ralvavan.utils.widgets.directionalpager.DirectionalPager;
import com.ralvavan.utils.widgets.directionalpager.DirectionalPager.Orientation;
import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;

import java.io.File;

/**
 * Slides in from the bottom edge, or from the top when reversed, and builds its whole content once
 * from the constructor.
 */
@SuppressLint("ViewConstructor")
class DocumentThumbnailsBrowserView extends SlidingView implements OnThumbnailsBrowserRequest, DirectionalPager.OnScrollChangeListener {

    /**
     * Converted from dips for cell spacing, but also used as a raw pixel padding and as extra
     * pager height.
     */
    static final int SPACING = 8;
    /**
     * Factor applied to the pager height when the grip expands it; collapsing uses its inverse,
     * 0.5.
     */
    static final float EXPAND_RATIO = 2f;
    /**
     * Duration in milliseconds of the expand and collapse height animation.
     */
    static final int EXPAND_TIME = 250;

    /**
     * Last target given to scrollToPageInArticle; onBarFadeIn jumps back to it.
     */
    int _currentArticle;
    int _currentPage;
    /**
     * Article waiting to be scrolled to once the first layout has run; -1 means nothing is
     * pending.
     */
    int _gotoArticleBuffer = -1;

    Directional2DPager _browser;
    BrowserCursor _pagerCursor;
    ArticleNames _articleNames;
    ExpandButton _expandButton;

    /**
     * Largest page count over all articles; when it is 1, no expand grip is built and vertical
     * overscroll stays off.
     */
    int _maxPagesInArticle;
    /**
     * Mean thumbnail size from analyzeThumbnails, with the height capped at 512.
     */
    float _meanWidth;
    float _meanHeight;

    /**
     * Set by the first onLayout; before that, scrollToPageInArticle only buffers the article.
     */
    boolean _browserIsReady = false;
    boolean _hasArticleNames = false;
    /**
     * Cleared while the expand animation runs, so the layouts each frame triggers do not reload
     * adapter data.
     */
    boolean _invalidateDataOnLayout = true;

    /**
     * When true the panel slides from the top, the grip goes below the pager and its bitmap is
     * turned 180 degrees.
     */
    private boolean _reversed = false;

    /**
     * Children cell ratio for the collapsed height; height changes scale it by _meanHeight /
     * newSize so ratio times height stays constant.
     */
    float _cacheChildrenCellRatio;

    /**
     * Shared by every AsyncThumbnail to fill the pressed spread-page highlight.
     */
    Paint _asyncSharedPaint = new Paint();

    DocumentThumbnailsBrowserImplementation _implementation;

    int _color;

    DocumentThumbnailsAdapter _adapter;

    /**
     * Reference value from the latest pager scroll, subtracted from the x positions drawn by the
     * cursor and the name row.
     */
    int _currentBrowserScroll;

    /**
     * Builds all views synchronously before registering for thumbnails browser requests, so
     * _browser and the cursor exist once requests arrive.
     */
    DocumentThumbnailsBrowserView(Context context, DocumentThumbnailsBrowserImplementation impl, boolean reversed, int color) {
        super(context);
        _implementation = impl;
        _reversed = reversed;
        _color = color;

        buildUI();

        DispatchListenersManager.getInstance().addListener(OnThumbnailsBrowserRequest.class, this);

    }

    /**
     * Samples the first page thumbnail of at most 10 articles, decoding bounds only, and averages
     * the sizes that decode. Example: samples 300x400 and 500x600 give a mean of 400x500; if a
     * sampled spread path holds ";" the width doubles to 800; 500 is under 512 so nothing is
     * capped. A mean of 600x1024 would be capped to 300x512. Articles past the tenth only feed the
     * maximum page count and the names flag.
     */
    private void analyzeThumbnails() {
        //Declare variables
        int count = 0, sumWidth = 0, sumHeight = 0;
        // A bounds-only decode fills outWidth and outHeight without allocating pixels; a file that
        // fails to decode reports -1, which the positive-size check then skips.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        boolean hasSpreadConcat = false;
        // Opening files is limited to the first 10 articles; the rest are only queried for counts
        // and names.
        int articleTodo = Math.min(10, _implementation.getArticleCount());
        //Count pages in articles
        _maxPagesInArticle = 0;
        for (int i = 0; i < articleTodo; i++) {
            _maxPagesInArticle = Math.max(_implementation.getArticlePageCount(i), _maxPagesInArticle);
            BitmapFactory.decodeFile(_implementation.getPageThumbPath(i, 0), opts);
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                count++;
                sumWidth += opts.outWidth;
                sumHeight += opts.outHeight;
            }
            // A ";" in a spread path means several files shown side by side by
            // AsyncThumbnailConcat, so the mean width is doubled below.
            if (_implementation.isSpread(i, 0))
                hasSpreadConcat |= _implementation.getPageThumbPath(i, 0).contains(";");
            // The name row is built if at least one article has a non-empty name.
            _hasArticleNames = _hasArticleNames || !TextUtils.isEmpty(_implementation.getArticleName(i));
        }

        for (int i = articleTodo; i < _implementation.getArticleCount(); i++) {
            _maxPagesInArticle = Math.max(_implementation.getArticlePageCount(i), _maxPagesInArticle);
            _hasArticleNames = _hasArticleNames || !TextUtils.isEmpty(_implementation.getArticleName(i));
        }

        // Integer division of the summed sizes; 256x256 is used when no sample decoded.
        if (count != 0) {
            _meanWidth = sumWidth / count;
            _meanHeight = sumHeight / count;
        } else {
            _meanHeight = _meanWidth = 256;
        }

        if (hasSpreadConcat)
            _meanWidth *= 2f;

        //Cap the mean height at 512, keeping the aspect ratio
        float limited = Math.min(_meanHeight, 512f);
        if (limited != _meanHeight) {
            _meanWidth *= limited / _meanHeight;
            _meanHeight = limited;
        }
    }

    /**
     * Equals _meanWidth / display width; a 1080 px display and a 270 px mean width give 0.25.
     */
    private float computePrefSelfCellRatio() {
        Point size = DeviceUtils.getDisplaySize(getContext());
        return 1f / (size.x / _meanWidth);
    }

    /**
     * Equals _meanHeight / height minus 0.1 when articles can have several pages; the callers pass
     * _meanHeight, which yields 0.9. Single-page documents get 1.
     */
    private float computePrefChildrenCellRatio(int height) {
        return _maxPagesInArticle != 1 ? (1f / (height / _meanHeight) - 0.1f) : 1f;
    }

    @SuppressLint("NewApi")
    private void buildUI() {

        // The instance initializer runs inside this call, so analyzeThumbnails finishes before the
        // pager is sized from its results.
        setContentView(new LinearLayout(getContext()) {
            {
                setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                setOrientation(VERTICAL);
                setGravity(Gravity.CENTER_HORIZONTAL);
                // Returning true consumes touches that no child claimed, so they stop at the
                // panel.
                setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });

                // Must come before the pager is created, because its height and cell ratios come
                // from the mean size.
                analyzeThumbnails();

                _browser = new Directional2DPager(getContext());
                // Collapsed height is the mean thumbnail height plus SPACING; weight 1 lets it
                // take the remaining space.
                _browser.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) _meanHeight + SPACING, 1f));
                _browser.setPadding(0, SPACING, 0, 0);
                _browser.setBackgroundColor(_color);
                _browser.setCellRatio(computePrefSelfCellRatio());
                _browser.setCellSpacing(Pixels.convertDipsToPixels(getContext(), SPACING));
                // The article axis scrolls freely without snapping, centers its content and
                // overscrolls only on this axis.
                _browser.enableSnap(false);
                _browser.enableCentering(true);
                _browser.enableOverscroll(true, false);
                _browser.setOrientation(Orientation.HORIZONTAL, true);

                // Settings from here on apply to the vertical page pager inside each column.
                _cacheChildrenCellRatio = computePrefChildrenCellRatio((int) _meanHeight);
                _browser.setChildrenCellRatio(_cacheChildrenCellRatio);
                _browser.setChildrenCellSpacing(Pixels.convertDipsToPixels(getContext(), SPACING));
                _browser.enableChildrenSnap(false);
                _browser.enableChildrenCentering(false);
                // Vertical overscroll only when some article has more than one page.
                _browser.enableChildrenOverscroll(_maxPagesInArticle != 1, false);
                _browser.enableChildrenScrollbars(true);
                _browser.setOnScrollChangeListener(DocumentThumbnailsBrowserView.this);

                _adapter = new DocumentThumbnailsAdapter();
                _browser.setAdapter(_adapter);
                _pagerCursor = new BrowserCursor(getContext());
                addView(_pagerCursor);
                if (_hasArticleNames) {
                    _articleNames = new ArticleNames(getContext());
                    addView(_articleNames);
                }
                // Vertical order is cursor, names, then pager, so the cursor and names sit above
                // their columns.
                addView(_browser);
                // Index 0 puts the grip on top; -1 appends it at the bottom for the reversed
                // panel.
                if (_maxPagesInArticle != 1) {
                    _expandButton = new ExpandButton(getContext());
                    addView(_expandButton, _reversed ? -1 : 0);
                }

            }
        });
        setSlidingSide(_reversed ? Gravity.TOP : Gravity.BOTTOM);

        // The content fills the sliding view at ratio 1.
        setContentSizeRatio(1, 1f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The first layout marks the browser ready and applies any buffered article. On a size change
     * the cell ratios are recomputed from the new display and the pager is scrolled back to its
     * selected column, so the cursor follows it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        _browserIsReady = true;
        if (_gotoArticleBuffer != -1) {
            _browser.scrollToPosition(_gotoArticleBuffer);
            _pagerCursor.updateDocumentArticleOffset(_gotoArticleBuffer);
            _gotoArticleBuffer = -1;
        }

        if (changed) {
            _cacheChildrenCellRatio = computePrefChildrenCellRatio((int) _meanHeight);
            _browser.setChildrenCellRatio(_cacheChildrenCellRatio);
            _browser.setCellRatio(computePrefSelfCellRatio());
            // Skipped while the expand animation runs, since each frame requests a layout.
            if (_invalidateDataOnLayout)
                _adapter.notifyDataSetChanged();
            _browser.scrollToPosition(_browser.getSelectedItemPosition());
            _pagerCursor.updateDocumentArticleOffset(_browser.getSelectedItemPosition());
        }

    }

    /**
     * When ready, scrolls directly or smoothly to the page; before the first layout only the
     * article is buffered. The cursor is moved right away either way, and the target is kept for
     * onBarFadeIn.
     */
    public void scrollToPageInArticle(int article, int pageInArticle, boolean animated) {
        if (_browserIsReady) {
            if (animated)
                _browser.smoothScrollTo2DPostion(article, pageInArticle);
            else
                _browser.scrollTo2DPosition(article, pageInArticle);
        } else {
            _gotoArticleBuffer = article;
        }
        _pagerCursor.updateDocumentArticleOffset(article);
        _currentArticle = article;
        _currentPage = pageInArticle;
    }

    /**
     * Re-samples thumbnails, since the display size changes the cell ratio, and resets the pager
     * to its collapsed height. Example: mean height 400 gives newSize 408, and the children ratio
     * 0.9 becomes 0.9 × 400 / 408 ≈ 0.882.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        analyzeThumbnails();
        if (_browser != null) {

            _cacheChildrenCellRatio = computePrefChildrenCellRatio((int) _meanHeight);
            _browser.setChildrenCellRatio(_cacheChildrenCellRatio);
            _browser.setCellRatio(computePrefSelfCellRatio());
            int newSize = (int) ((_meanHeight + SPACING));
            _browser.getLayoutParams().height = MeasureSpec.makeMeasureSpec(newSize, MeasureSpec.EXACTLY);
            _browser.setChildrenCellRatio(_cacheChildrenCellRatio * (_meanHeight / newSize));
            requestLayout();
        }

        _adapter.notifyDataSetChanged();
        _browser.requestLayout();
    }

    /**
     * Spacing values are passed to the pager as given, with no dip conversion; does nothing before
     * the pager exists.
     */
    public void configure(int articleSpacing, int pageSpacing, int velocity) {
        if (_browser != null) {
            _browser.setCellSpacing(articleSpacing);
            _browser.setChildrenCellSpacing(pageSpacing);
            _browser.setVelocity(velocity);
        }
    }

    public void setBrowserLayoutDirection(Directions directions) {
        _browser.setLayoutDirectionCompat(directions);
    }

    /**
     * Collapses without animation, scrolls every column's page list back to its first row, then
     * jumps to the last requested article and page.
     */
    public void onBarFadeIn() {

        if (_expandButton != null) {
            _expandButton.setExpandState(false, false);
            _expandButton.setEnabled(true);
        }

        if (_browser != null) {

            for (int i = 0; i < _browser.getChildCount(); i++) {
                DirectionalPager child = (DirectionalPager) _browser.getChildAt(i);
                child.scrollToPosition(0);
            }

            _browser.scrollTo2DPosition(_currentArticle, _currentPage);
        }

    }

    /**
     * Collapses and disables the grip before hiding, so it cannot be toggled while the bar is
     * gone.
     */
    public void onBarFadeOut() {

        if (_expandButton != null) {
            _expandButton.setExpandState(false, false);
            _expandButton.setEnabled(false);
        }
        hide();
    }

    /**
     * Grip image whose clicks switch the pager between its collapsed height and EXPAND_RATIO times
     * that height.
     */
    class ExpandButton extends ImageView implements BitmapWrapperListener {

        int _row;
        int _col;
        BitmapWrapper _bitmapWrapper;
        /**
         * Logical state, set at the start of a transition; the height may still be animating
         * toward it.
         */
        boolean _curExpandState = false;

        public ExpandButton(Context context) {
            super(context);
            // The bitmap loads asynchronously and arrives in onValidBitmap.
            _bitmapWrapper = new BitmapWrapper(getContext(), R.drawable.afdpreader_grip, this);
            _bitmapWrapper.load();
            setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleExpandState();
                }

            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT;
            lp.rightMargin = 16;
            setLayoutParams(lp);
            // A matrix scale type lets onValidBitmap rotate the image through the image matrix.
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(new Matrix());
        }

        /**
         * A change of state with animation scales the current height by 2 or 0.5; a change without
         * animation only records the flag. When the state already matches and no animation is
         * asked, the height is set directly: with mean height 400, collapsed is 408 and expanded
         * 816, and the children ratio becomes 0.9 × 400 / 816 ≈ 0.441, keeping ratio times height
         * at 360.
         */
        private void setExpandState(boolean isExpand, boolean doAnim) {
            if (isExpand != _curExpandState) {
                _curExpandState = isExpand;
                if (doAnim)
                    startHeightAnimation(!isExpand ? (1 / EXPAND_RATIO) : EXPAND_RATIO);
            } else {
                if (!doAnim) {
                    int newSize = (int) ((!isExpand ? 1f : EXPAND_RATIO) * (_meanHeight + SPACING));
                    _browser.getLayoutParams().height = MeasureSpec.makeMeasureSpec(newSize, MeasureSpec.EXACTLY);
                    _browser.setChildrenCellRatio(_cacheChildrenCellRatio * (_meanHeight / newSize));
                    requestLayout();
                }
            }
        }

        public void toggleExpandState() {
            setExpandState(!_curExpandState, true);
        }

        /**
         * Interpolates the pager height from its current height to that height times scaleFactor,
         * updating the children ratio and asking the parent for a layout on each frame. Example:
         * from 408 to 816, a frame at time 0.5 sets 612. Does nothing when the pager has no layout
         * params yet.
         */
        private void startHeightAnimation(float scaleFactor) {
            ViewGroup.LayoutParams lp = _browser.getLayoutParams();
            if (lp == null)
                return;

            Animation anim = new Animation() {

                // Captured when the animation object is created, before it starts.
                final int _startHeight = _browser.getHeight();
                final int _targetHeight = (int) (_startHeight * scaleFactor);
                final int _distanceHeight = _targetHeight - _startHeight;

                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    int newSize = (int) (_startHeight + (_distanceHeight * interpolatedTime));
                    lp.height = MeasureSpec.makeMeasureSpec(newSize, MeasureSpec.EXACTLY);
                    _browser.setChildrenCellRatio(_cacheChildrenCellRatio * (_meanHeight / newSize));
                    getParent().requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }

            };

            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    _invalidateDataOnLayout = false;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Re-enabled 100 ms after the end, so layout passes that follow the last frame
                    // within that window still skip the reload.
                    postDelayed(new Runnable() {
                        public void run() {
                            _invalidateDataOnLayout = true;
                        }
                    }, 100l);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            anim.setDuration(EXPAND_TIME);
            // Run on the whole sliding view, not on the grip.
            DocumentThumbnailsBrowserView.this.startAnimation(anim);
        }

        @Override
        public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
            setImageBitmap(result);
            if (_reversed && _bitmapWrapper.loaded()) {
                Matrix mat = getImageMatrix();
                mat.reset();
                mat.preRotate(180, result.getWidth() / 2f, result.getHeight() / 2f);
                setImageMatrix(mat);
            }
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper wrapper, Throwable tr) {

        }
    }

    /**
     * One line of text that draws each visible article's name centred over its column, redrawn on
     * every pager scroll.
     */
    class ArticleNames extends View implements DirectionalPager.OnScrollChangeListener {

        TextPaint _articlesPaint = new TextPaint() {
            {
                setColor(Color.WHITE);
                setAntiAlias(true);
            }
        };

        public ArticleNames(Context context) {
            super(context);
            _articlesPaint.setTextSize(Pixels.convertDipsToPixels(getContext(), 12));
            setBackgroundColor(_color);
            setPadding(0, SPACING, 0, 0);
        }

        @Override
        public void onScrollChanged(int currentValue, int reference, DirectionalPager pager) {
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is fixed to one text line plus padding, whatever the parent offers.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) _articlesPaint.getFontSpacing() + getPaddingTop()
                    + getPaddingBottom(), MeasureSpec.EXACTLY));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Covers positions from the first visible one up to, but not including, the last
            // visible one.
            for (int i = _browser.getFirstVisiblePosition(); i < _browser.getLastVisiblePosition(); i++) {
                String name = _implementation.getArticleName(i);

                if (!TextUtils.isEmpty(name)) {
                    // Names longer than the cell width minus 16 px are cut with an ellipsis.
                    CharSequence str = TextUtils.ellipsize(name, _articlesPaint, _browser.getMeasuredCellSize() - 16, TruncateAt.END);
                    int offscroll = _browser.getScrollOffsetFromPosition(i);

                    // In right-to-left layout offsets count from the right edge, so the pager
                    // width is added.
                    offscroll += (_browser.getLayoutDirectionCompat() == Directions.RTL) ? _browser.getWidth() : 0;
                    float textWidth = _articlesPaint.measureText(str.toString());

                    // Column start minus current scroll and minimum scroll, plus half a cell,
                    // minus half the text. Example: offset 600, scroll 400, minimum 0, cell 300,
                    // text 100 gives 600 − 400 + 150 − 50 = 300.
                    int offset = -_currentBrowserScroll + offscroll - _browser.getMeasuredMinimumScroll() + _browser.getMeasuredCellSize() / 2
                            - (int) textWidth / 2;
                    // The ascent is negative, so subtracting it puts the top of the text at the
                    // top padding.
                    canvas.drawText(str.toString(), offset, getPaddingTop() - _articlesPaint.ascent(), _articlesPaint);
                }
            }
        }
    }

    /**
     * Draws the current-page marker bitmap above the current article's column, moving with the
     * pager scroll.
     */
    class BrowserCursor extends View implements DirectionalPager.OnScrollChangeListener, BitmapWrapperListener {

        BitmapWrapper _bitmapWrapper;
        /**
         * Scroll-space offset of the current article's column, -1 until the first update.
         */
        int _currentDocumentArticleOffset = -1;
        Paint _cursorPaint = new Paint();

        public BrowserCursor(Context context) {
            super(context);
            _bitmapWrapper = new BitmapWrapper(context, R.drawable.afdpreader_current_page, this);
            _bitmapWrapper.load();
            setBackgroundColor(_color);
            setPadding(0, SPACING, 0, 0);
            // Reads _browser, which buildUI creates before this cursor.
            updateDocumentArticleOffset(0);
        }

        @Override
        public void onScrollChanged(int currentValue, int reference, DirectionalPager pager) {
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the marker's height plus padding once loaded, else the parent spec;
            // onValidBitmap requests a layout so this reruns.
            super.onMeasure(widthMeasureSpec, _bitmapWrapper.loaded() ? MeasureSpec.makeMeasureSpec(
                    _bitmapWrapper.get().getHeight() + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY) : heightMeasureSpec);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (_bitmapWrapper.loaded()) {
                // Same centring formula as the name row, using the marker width instead of the
                // text width.
                int offset = -_currentBrowserScroll + (_currentDocumentArticleOffset - _browser.getMeasuredMinimumScroll()
                        + _browser.getMeasuredCellSize() / 2 - _bitmapWrapper.get().getWidth() / 2);
                canvas.drawBitmap(_bitmapWrapper.get(), offset, getPaddingTop(), _cursorPaint);
            }
        }

        @Override
        public void onValidBitmap(BitmapWrapper wrapper, Bitmap result) {
            requestLayout();
        }

        @Override
        public void onInvalidBitmap(BitmapWrapper wrapper, Throwable tr) {

        }

        /**
         * In right-to-left layout the previous position's offset plus the pager width is used, so
         * the cursor lines up with the mirrored column.
         */
        public void updateDocumentArticleOffset(int article) {
            _currentDocumentArticleOffset = _browser.getScrollOffsetFromPosition(article
                    + ((_browser.getLayoutDirectionCompat() == Directions.RTL) ? -1 : 0));
            _currentDocumentArticleOffset += (_browser.getLayoutDirectionCompat() == Directions.RTL) ? _browser.getWidth() : 0;
            invalidate();
        }

    }

    /**
     * Maps the pager grid to the document. Normally a column is an article and a row is a page in
     * it; in linear paging mode each column has one row and there are article count plus vertical
     * page count columns, each converted to an article and page pair.
     */
    class DocumentThumbnailsAdapter extends BaseAdapter2D {

        @Override
        public View getView(int x, int y, View recycle, ViewGroup parent) {
            int[] pp = null;
            if (!_implementation.isDocumentInLinearPagingMode()) {
                pp = new int[] { x, y };
            } else {
                pp = _implementation.getPagerIndexOfLinearPageIndex(x);
            }
            String path = _implementation.getPageThumbPath(pp[0], pp[1]);
            // Number of pages in the spread shown by a single image, used to split taps and
            // highlights; 1 for a plain page.
            int spreadPages = (_implementation.isSpread(pp[0], pp[1])) ? _implementation.getSpreadPageCount(pp[0], pp[1]) : 1;
            // Recycled views are cast to AsyncThumbnailConcat, and a new one is made when none is
            // given.
            AsyncThumbnailConcat at = (AsyncThumbnailConcat) recycle;
            if (at == null)
                at = new AsyncThumbnailConcat(DocumentThumbnailsBrowserView.this.getContext());
            at.reuse(path, pp[0], pp[1], spreadPages);
            return at;
        }

        @Override
        public int getColumnCount() {
            return _implementation.isDocumentInLinearPagingMode() ? _implementation.getArticleCount() + _implementation.countVerticalPages()
                    : _implementation.getArticleCount();
        }

        @Override
        public int getRowCount(int column) {
            return !_implementation.isDocumentInLinearPagingMode() ? _implementation.getArticlePageCount(column) : 1;
        }

    }

    /**
     * Horizontal row of AsyncThumbnail children, one per file; extra children are hidden and
     * paused rather than removed, so a recycled row keeps them for later use.
     */
    protected class AsyncThumbnailConcat extends LinearLayout {

        public AsyncThumbnailConcat(Context context) {
            super(context);
        }

        public void reuse(String path, int col, int row, int spreadPages) {

            // A ";"-separated path gets one child per file, each with spreadPages 1 and its index,
            // so a tap opens that page of the spread. Example: "a;b" into a row with 3 children
            // shows 2 and hides and pauses the third.
            if (path.contains(";")) {
                // Concat
                String[] pathList = path.split(";");
                for (int i = getChildCount(); i < pathList.length; i++) {
                    addView();
                }
                for (int i = pathList.length; i < getChildCount(); i++) {
                    getChildAt(i).setVisibility(View.GONE);
                    ((AsyncThumbnail) getChildAt(i)).pause();
                }
                for (int i = 0; i < pathList.length; i++) {
                    getChildAt(i).setVisibility(View.VISIBLE);
                    ((AsyncThumbnail) getChildAt(i)).reuse(new File(pathList[i]), col, row, 1, i);
                }
            } else {
                // A single path uses child 0 with index -1 and hides any others; the tap position
                // then chooses the page when spreadPages is above 1.
                if (getChildCount() == 0) {
                    addView();
                } else if (getChildCount() > 1) {
                    for (int i = 1; i < getChildCount(); i++) {
                        getChildAt(i).setVisibility(View.GONE);
                        ((AsyncThumbnail) getChildAt(i)).pause();
                    }
                }
                getChildAt(0).setVisibility(View.VISIBLE);
                ((AsyncThumbnail) getChildAt(0)).reuse(new File(path), col, row, spreadPages, -1);
            }
        }

        /**
         * Each child matches the row height and shares its width equally with weight 1.
         */
        public void addView() {
            AsyncThumbnail v = new AsyncThumbnail(getContext());
            v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
            addView(v);
        }

    }

    /**
     * Async image that keeps its grid position and, for a spread drawn as one image, splits taps
     * by x into equal page parts and highlights the pressed part.
     */
    protected class AsyncThumbnail extends AsyncImageView {

        int _col;
        int _row;

        int _spreadPages;
        /**
         * Last decoded source bitmap; null after pause, which turns off the spread hit test.
         */
        Bitmap _innerBitmap;
        Matrix _transformMatrix = new Matrix();
        RectF _rect = new RectF();

        float[] _tmpCoords = new float[2];
        boolean _hasDown = false;
        /**
         * Index of the spread part under the finger, or -1 when the touch fell outside the bitmap.
         */
        int _highlightedSpread;
        /**
         * Index of this file within a ";" spread, or -1 for a single-file thumbnail.
         */
        int _uniquePageInSpread;

        /**
         * Posted after the tap timeout on a down event; an up or cancel before then removes it, so
         * a quick tap draws no highlight.
         */
        Runnable _goDownRunnable = new Runnable() {
            public void run() {
                _hasDown = true;
                invalidate();
            }
        };

        public AsyncThumbnail(Context context) {
            super(context, R.drawable.afdpreader_default_cover);
        }

        void reuse(File f, int col, int row, int spreadPages, int uniquePageInSpread) {
            _col = col;
            _row = row;
            _spreadPages = spreadPages;
            _uniquePageInSpread = uniquePageInSpread;
            setImageFile(f);
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            boolean doGoto = false;
            boolean handled = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                handled = true;
                if (_spreadPages > 1 && _innerBitmap != null) {
                    _highlightedSpread = -1;
                    _tmpCoords[0] = event.getX();
                    _tmpCoords[1] = event.getY();
                    // Inverting the image matrix maps the touch into bitmap pixels.
                    getImageMatrix().invert(_transformMatrix);
                    _transformMatrix.mapPoints(_tmpCoords);
                    int innerWidth = _innerBitmap.getWidth();
                    if (_innerBitmap != null && _tmpCoords[0] > 0 && _tmpCoords[0] < _innerBitmap.getWidth() && _tmpCoords[1] > 0
                            && _tmpCoords[1] < _innerBitmap.getHeight()) {
                        // Example: bitmap width 1000, two spread pages, x 700 gives 700 / 500 = 1,
                        // the second page.
                        _highlightedSpread = (int) ((_tmpCoords[0]) / (((float) innerWidth) / _spreadPages));
                    }
                }
                postDelayed(_goDownRunnable, ViewConfiguration.getTapTimeout());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                doGoto = true;
                removeCallbacks(_goDownRunnable);
                _hasDown = false;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(_goDownRunnable);
                _hasDown = false;
                handled = true;
                invalidate();
            }

            // Three cases: a split single image goes to the touched part, a file of a ";" spread
            // goes to its own index, anything else goes to the plain page.
            if (doGoto) {
                if (_uniquePageInSpread == -1 && _spreadPages > 1)
                    _implementation.goToPageInSpreadInArticle(_col, _row, _highlightedSpread);
                else if (_uniquePageInSpread != -1)
                    _implementation.goToPageInSpreadInArticle(_col, _row, _uniquePageInSpread);
                else
                    _implementation.goToPageInArticle(_col, _row);
                invalidate();
            }

            if (!handled)
                handled |= super.onTouchEvent(event);

            return handled;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The view width is split into equal parts; width 400, two pages, index 1 fills 200 to
            // 400.
            if (_hasDown && _highlightedSpread != -1) {
                int w = getWidth();
                int start = (int) (((float) w) / _spreadPages * _highlightedSpread);
                int end = (int) (((float) w) / _spreadPages * (_highlightedSpread + 1));
                canvas.drawRect(start, 0, end, getHeight(), _asyncSharedPaint);
            }
        }

        /**
         * Keeps the source bitmap so touches can be mapped against its size.
         */
        protected Drawable transformDrawable(Bitmap source) {
            _innerBitmap = source;
            return super.transformDrawable(source);
        }

        /**
         * Dropping the bitmap reference stops a hidden child from hit-testing a stale image.
         */
        public void pause() {
            super.pause();
            _innerBitmap = null;
        }

    }


    /**
     * Dispatched through DispatchListenersManager after registration in the constructor.
     */
    @Override
    public void onToggleThumbnailsBrowserRequest() {
        toggle();
    }

    @Override
    public void onSetThumbnailsBrowserStateRequest(boolean shown, boolean animated) {
        setState(shown, animated);
    }

    /**
     * Records the scroll reference first, so the cursor and names redraw with the new value.
     */
    @Override
    public void onScrollChanged(int currentValue, int reference, DirectionalPager pager) {
        _currentBrowserScroll = reference;
        if (_pagerCursor != null)
            _pagerCursor.onScrollChanged(currentValue, reference, pager);
        if (_articleNames != null)
            _articleNames.onScrollChanged(currentValue, reference, pager);
    }

}
