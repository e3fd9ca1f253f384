/*
 * Draws one PDF page as the element's background and paints translucent highlight rectangles over
 * it. onPreload and highlightText run their PDF work as jobs on the shared single-thread PDF
 * executor, and each job opens the file before using it. They post their results back to the
 * handler, which stores the render scale, the bitmap or the highlight rectangles. dispatchDraw
 * turns the highlight rectangles from PDF points into view pixels using the stored scale and the
 * bitmap's size.
 */
package com.ralvavan.dp.reader.layoutelements.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainerNewLib;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A page background drawn from a page of a PDF file, at the screen's width; found text can be
 * highlighted on it.
 */
public class LEBackgroundPDF extends LayoutElement<LEBackgroundPDFDescription> {

    private ImageView _imageView;
    /**
     * Bitmap pixels per PDF point, as used for the last render; 0 until a render has been posted.
     */
    private float _renderScale;
    /**
     * Highlight frames in PDF points from the page's top left corner; they are replaced as a whole
     * by each search.
     */
    private List<RectF> _highlights = new ArrayList<RectF>();
    private Paint _highlightPaint = new Paint();

    public LEBackgroundPDF(Context context) {
        super(context);
        _imageView = new ImageView(context);
        _imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(_imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // ARGB: the alpha byte 0x66 keeps the image visible under the highlight.
        _highlightPaint.setColor(0x66FFEB3B);
        setWillNotDraw(false);
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        // Returns null: this element takes no gestures.
        return null;
    }

    @Override
    public void onPreload() {
        final String path = _layoutElementDescription.getFileSource().getAbsoluteFilePath();
        final int pageIndex = _layoutElementDescription.getPageIndex();
        // The display's width in pixels at the moment of preloading sets the render size.
        final int width = DeviceUtils.getDisplaySize(getContext()).x;
        PdfContainerNewLib.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                PdfContainerNewLib.getInstance().open(path);
                float pageWidth = PdfContainerNewLib.getInstance().getPageWidth(pageIndex);
                // With a display 1080 pixels wide and a page 540 points wide, the scale is 2 and
                // the bitmap is 1080 pixels wide. A width of 0 (no file open) gives 0, and
                // renderPage then gives null.
                final float scale = pageWidth > 0 ? width / pageWidth : 0;
                final Bitmap bitmap = PdfContainerNewLib.getInstance().renderPage(pageIndex, scale);
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The scale is stored on the handler's thread together with the bitmap, so
                        // dispatchDraw never pairs one render's scale with another render's
                        // bitmap.
                        _renderScale = scale;
                        _imageView.setImageBitmap(bitmap);
                        setLoadContentState(bitmap != null ? Status.LoadState.Loaded : Status.LoadState.None);
                    }
                });
            }
        });
    }

    /**
     * Highlights where the page shows that text (none for an empty text).
     */
    public void highlightText(final String text) {
        final String path = _layoutElementDescription.getFileSource().getAbsoluteFilePath();
        final int pageIndex = _layoutElementDescription.getPageIndex();
        PdfContainerNewLib.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                PdfContainerNewLib.getInstance().open(path);
                // Open and search run in one job, and the executor runs its jobs one after
                // another, so no other job can switch the open file between the two calls.
                final List<RectF> rects = PdfContainerNewLib.getInstance().searchAll(pageIndex, text);
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The list is swapped on the handler's thread, which is also the thread
                        // dispatchDraw reads it on.
                        _highlights = rects;
                        invalidate();
                    }
                });
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children, that is the page image, are drawn first, so the highlights are painted
        // over them.
        super.dispatchDraw(canvas);
        Bitmap bitmap = _imageView.getDrawable() != null ? ((BitmapDrawable) _imageView.getDrawable()).getBitmap() : null;
        // Nothing is painted until a bitmap has been shown and a search has found something.
        if (bitmap == null || _highlights.isEmpty()) {
            return;
        }
        // PDF points to the bitmap's pixels, then to the view's.
        float scaleX = _renderScale * getWidth() / bitmap.getWidth();
        // For example, with a render scale of 2, a bitmap 1080 pixels wide and a view 1620 pixels
        // wide, scaleX is 3, so a rectangle at 100 points is drawn at 300 pixels.
        float scaleY = _renderScale * getHeight() / bitmap.getHeight();
        for (RectF rect : _highlights) {
            canvas.drawRect(rect.left * scaleX, rect.top * scaleY, rect.right * scaleX, rect.bottom * scaleY, _highlightPaint);
        }
    }

    @Override
    public boolean isPageLoadAwaited() {
        return true;
    }

    @Override
    public void onDestroy() {
        _imageView.setImageDrawable(null);
    }
}
