/*
 * Holds a shadow size and colour in protected fields for subclasses to read. Both stay 0 until
 * their setters are called.
 */
package com.ralvavan.utils.greendroid;

/**
 * Draws a shadow around an image.
 */
public class ShadowImageProcessor implements ImageProcessor {

    protected int _shadowSize;
    protected int _shadowColor;

    public void setShadowSize(int shadowSize) {
        _shadowSize = shadowSize;
    }

    public void setShadowColor(int shadowColor) {
        _shadowColor = shadowColor;
    }
}
