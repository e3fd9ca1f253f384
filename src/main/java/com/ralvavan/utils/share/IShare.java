package com.ralvavan.utils.share;

import android.net.Uri;
import android.os.Bundle;

/**
 * Shares a text, a link and a file.
 */
public interface IShare {

    /**
     * Any argument may be null; extras are added to what is sent.
     */
    void post(String body, String subject, String url, Uri file, Bundle extras);
}
