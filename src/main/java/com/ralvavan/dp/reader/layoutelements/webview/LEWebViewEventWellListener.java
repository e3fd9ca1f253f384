/*
 * Lets the web view keep scroll gestures only once its page contents are ready; until then,
 * scrolls are not taken by it.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * The web view's gestures: once its page is shown, it keeps the scrolls made on it, and gives
 * those its page can't take back to the pager itself (CustomWebView.askScrollInterception).
 */
public class LEWebViewEventWellListener extends LayoutElementEventWellListener<LEWebView> {

    public LEWebViewEventWellListener(LEWebView webView) {
        super(webView);
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        // _contentsReady is read straight from the element at each scroll, so the answer changes
        // as soon as the page is ready.
        return getLayoutElement()._contentsReady;
    }
}
