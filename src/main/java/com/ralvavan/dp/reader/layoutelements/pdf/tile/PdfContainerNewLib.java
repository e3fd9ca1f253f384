/*
 * Wraps one pdfbox document at a time behind synchronized methods, with a lazily created singleton
 * and a lazily created single-thread executor. Callers open a path first, which is a no-op for the
 * path already open; page width, rendering and text search then work on that document. Searching
 * collects each character's glyph position while the page's text is stripped. It matches the
 * lowercased text and joins the matched glyphs' boxes into one frame per match.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.ImageType;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The open PDF file of the reader (one at a time), on pdfbox-android. Its work runs on its own
 * executor, one job after another.
 */
public class PdfContainerNewLib {

    private static PdfContainerNewLib sInstance;
    /**
     * Created on first use; being single-threaded, it runs one job at a time in the order jobs are
     * submitted.
     */
    private static Executor sExecutor;

    private String _path;
    private PDDocument _document;

    public static synchronized PdfContainerNewLib getInstance() {
        if (sInstance == null) {
            sInstance = new PdfContainerNewLib();
        }
        return sInstance;
    }

    public static synchronized Executor getExecutor() {
        if (sExecutor == null) {
            sExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        }
        return sExecutor;
    }

    /**
     * Opens that file unless it is open already; a file that can't be read leaves none open.
     */
    public synchronized void open(String path) {
        // Reopening the open path keeps the loaded document and does no file work.
        if (path.equals(_path)) {
            return;
        }
        try {
            if (_document != null) {
                _document.close();
            }
            _document = null;
            // Both fields are cleared before loading, so a load that fails leaves no document and
            // no path. The next open of any path then tries to load again.
            _path = null;
            _document = PDDocument.load(new File(path));
            _path = path;
        } catch (IOException e) {
            Log.e("PdfContainerNewLib", "can't open " + path, e);
        }
    }

    /**
     * @return the page's width in PDF points, 0 when no file is open
     */
    public synchronized float getPageWidth(int pageIndex) {
        // The width comes from the crop box, the visible area of the page.
        return _document != null ? _document.getPage(pageIndex).getCropBox().getWidth() : 0;
    }

    /**
     * @param scale pixels per PDF point
     * @return the page drawn, null when no file is open
     */
    public synchronized Bitmap renderPage(int pageIndex, float scale) {
        try {
            // The page is rendered in RGB at scale pixels per point, with a new PDFRenderer for
            // each call.
            return _document != null ? new PDFRenderer(_document).renderImage(pageIndex, scale, ImageType.RGB) : null;
        } catch (IOException e) {
            Log.e("PdfContainerNewLib", "can't render page " + pageIndex + " of " + _path, e);
            return null;
        }
    }

    /**
     * @return the frame of each place of the page where the text is (ignoring case), in PDF points
     * from the page's top left corner; none when no file is open
     */
    public synchronized List<RectF> searchAll(int pageIndex, String text) {
        final List<RectF> result = new ArrayList<RectF>();
        // A null or empty search text finds nothing and does not read the page.
        if (_document == null || text == null || text.isEmpty()) {
            return result;
        }
        final StringBuilder pageText = new StringBuilder();
        final List<TextPosition> positions = new ArrayList<TextPosition>();
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String string, List<TextPosition> textPositions) {
                    for (TextPosition position : textPositions) {
                        // positions gets one entry per char appended, so an index into pageText is
                        // also an index into positions.
                        pageText.append(position.getUnicode());
                        for (int i = 0; i < position.getUnicode().length(); i++) {
                            positions.add(position);
                        }
                    }
                    // A separator no search text matches across.
                    pageText.append('\n');
                    positions.add(null);
                }
            };
            // pdfbox numbers pages from 1, while pageIndex counts from 0.
            stripper.setStartPage(pageIndex + 1);
            stripper.setEndPage(pageIndex + 1);
            stripper.getText(_document);
        } catch (IOException e) {
            Log.e("PdfContainerNewLib", "can't read page " + pageIndex + " of " + _path, e);
            return result;
        }
        // Both the page text and the search text are lowercased, so the match ignores case.
        String haystack = pageText.toString().toLowerCase();
        String needle = text.toLowerCase();
        // The next search starts one char after the last match, so overlapping matches are found:
        // "aa" in "aaa" gives frames at 0 and 1.
        for (int start = haystack.indexOf(needle); start >= 0; start = haystack.indexOf(needle, start + 1)) {
            RectF frame = null;
            for (int i = start; i < start + needle.length(); i++) {
                TextPosition position = positions.get(i);
                // YDirAdj is the glyph's baseline measured down from the top, so the box runs from
                // one glyph height above the baseline down to the baseline.
                RectF glyph = new RectF(position.getXDirAdj(), position.getYDirAdj() - position.getHeightDir(),
                        position.getXDirAdj() + position.getWidthDirAdj(), position.getYDirAdj());
                if (frame == null) {
                    frame = glyph;
                } else {
                    // union widens the frame to cover every glyph of the match, including glyphs
                    // on different lines.
                    frame.union(glyph);
                }
            }
            result.add(frame);
        }
        return result;
    }
}
