/*
 * Holds the reader engine's feature and debug switches. The final flags are compile-time
 * constants, while the others are mutable statics read at runtime.
 */
package com.ralvavan.dp.reader.engine;

public class ReaderEngineConstants
{
    public static final boolean INDEXING_ENABLED = true;
    public static final boolean SEARCH_ENABLED = true;
    public static final boolean GENERATING_PREVIEW = true;
    public static final int GENERATING_PREVIEW_SIZE = 1280;

    public static boolean MONKEYRUNNER_TEST_MODE = false;
    public static boolean CACHE_PDF_TILE_ENABLED = true;
    public static boolean LOW_PREVIEW_QUALITY_OPTION_ENABLED = false;
    public static String ZAVE_PART_FOLDER_OLD = ".zavepart";
    /**
     * This folder name differs from the one above only in letter case.
     */
    public static String ZAVE_PART_FOLDER = ".zavePart";
    public static boolean LOW_PERF = false;

    public static boolean DEBUG_MODE = false;
    /**
     * These flags copy DEBUG_MODE once, when the class initializes. Changing DEBUG_MODE afterwards
     * does not update them, so each one must be set on its own.
     */
    public static boolean DEBUG_STRICTMODE = DEBUG_MODE;
    public static boolean DEBUG_HIERARCHY_VIEWER = DEBUG_MODE;
    public static boolean DEBUG_WEBVIEW = DEBUG_MODE;
    public static boolean DEBUG_GUIDED_READING = DEBUG_MODE;
    public static boolean DEBUG_ENRICHMENTS_INFO = DEBUG_MODE;
    public static boolean DEBUG_ACTIONS = DEBUG_MODE;
    public static boolean DEBUG_FORCE_RTL = false;

    public static boolean PDF_ANNOTATION = true;
    

}
