/*
 * Immutable holder of one file path; the fixed serialVersionUID keeps stored instances readable
 * while the fields stay the same.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import java.io.Serializable;

/**
 * A clipped page: the image file it was saved to.
 */
public class ClippingClip implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _filePath;

    public ClippingClip(String filePath) {
        _filePath = filePath;
    }

    public String getFilePath() {
        return _filePath;
    }
}
