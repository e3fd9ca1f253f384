/*
 * Runs JavaScript in a WebView: evaluateJavascript on KitKat and later, otherwise a javascript:
 * URL load.
 */
package com.ralvavan.utils;

import android.os.Build;
import android.webkit.WebView;

/**
 * View helpers.
 */
public class ViewUtils {

    /**
     * Runs the script in the web view's page; a null web view (destroyed) runs nothing.
     */
    public static void evaluateJavascript(WebView webView, String script) {
        if (webView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The null callback discards whatever value the script returns.
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }
}
