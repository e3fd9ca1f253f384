package com.ralvavan.utils.greendroid;

/**
 * Something that changes an image before it is shown.
 */
public interface ImageProcessor {
}
