package com.ralvavan.utils.greendroid;

/**
 * Where downloaded images are cached.
 */
public class ImageLoader {

    /**
     * The folder of the image cache, ending with a separator; the application sets it at start.
     */
    public static String CACHE_SDCARD_DIR_PATH = null;
}
