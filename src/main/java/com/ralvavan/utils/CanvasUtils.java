/*
 * Thin wrappers that pass int coordinates on to Canvas drawing calls for debug overlays. The Paint
 * decides the colour, the fill style and the text size.
 */
package com.ralvavan.utils;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Drawing of debug overlays.
 */
public class CanvasUtils {

    /**
     * Fills the rectangle with the paint.
     */
    public static void debugRect(Canvas canvas, int left, int top, int right, int bottom, Paint paint) {
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Writes the text with the paint, its baseline at y.
     */
    public static void debugText(Canvas canvas, String text, int x, int y, Paint paint) {
        canvas.drawText(text, x, y, paint);
    }
}
