package com.ralvavan.utils.greendroid;

/**
 * Draws a shadow on the right and bottom sides of an image.
 */
public class RightBottomShadowImageProcessor extends ShadowImageProcessor {
}
