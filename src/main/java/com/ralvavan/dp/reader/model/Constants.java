/*
 * Gathers small geometry types, source-type enums and lenient attribute parsers. Each parser
 * returns a default instead of throwing, so a missing or malformed attribute yields a usable
 * value.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * Parse helpers for document attributes and the geometry types of the model.
 */
public class Constants {

    public enum AVEDocumentType {
        AVEDocumentTypeMag
    }

    public enum FileSourceType {
        File, Folder, URL
    }

    public static class Point implements Serializable {
        private static final long serialVersionUID = 1L;

        public double x;
        public double y;

        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class Size implements Serializable {
        private static final long serialVersionUID = 1L;

        public double width;
        public double height;

        public Size(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Rect implements Serializable {
        private static final long serialVersionUID = 1L;

        public Point origin;
        public Size size;

        public Rect(double x, double y, double width, double height) {
            origin = new Point(x, y);
            size = new Size(width, height);
        }

        public Point getCenter() {
            // Example: Rect(2, 4, 6, 8) has its center at (5, 8).
            return new Point(origin.x + size.width / 2, origin.y + size.height / 2);
        }

        public boolean contains(Point point) {
            // Edges count as inside: Rect(0, 0, 10, 10) contains both (0, 0) and (10, 10).
            return point.x >= origin.x && point.x <= origin.x + size.width
                    && point.y >= origin.y && point.y <= origin.y + size.height;
        }
    }

    /**
     * @return the value, 0 when the attribute is absent or not a number
     */
    public static float parseFloat(String value) {
        return parseFloat(value, 0f);
    }

    public static float parseFloat(String value, float defaultValue) {
        try {
            // The value is trimmed first, so " 2.5 " gives 2.5; "abc" lands in the catch and gives
            // the default.
            return value != null ? Float.parseFloat(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return the value, -1 when the attribute is absent or not a number
     */
    public static int parseInt(String value) {
        return parseInt(value, -1);
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            // Trimmed like parseFloat; a value such as "12px" or "1.5" is not an integer and gives
            // the default.
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * @return true for "1" or "true", false otherwise (absent included)
     */
    public static boolean parseBoolean(String value) {
        // The value is trimmed and case is ignored only for "true", so " TRUE " gives true while
        // "yes" or "0" give false.
        return value != null && (value.trim().equals("1") || value.trim().equalsIgnoreCase("true"));
    }
}
