/*
 * Shows a page from the element description (a local file, a folder's index.html or a remote URL)
 * in a WebView, with a preview image and a loading spinner stacked above it. The constructor posts
 * buildUI; onPreload then configures settings and JavaScript bridges before any load, and onLoad
 * or onLayout start loading. When a page finishes, touch-hook scripts are installed and the page
 * is probed for the afdp protocol: non-compliant pages count as loaded at once, compliant ones
 * wait for a readyToDisplay action. Each touch either stays in the WebView or is handed to the
 * EventWellLayout, decided from the description's scrollable zones and from scroll metrics read
 * back from the page through _touchLock.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.Scoreboard;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.draw.LEDraw;
import com.ralvavan.dp.reader.layoutelements.webview.tincan.QuizzWebServer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.IssueData;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription.ScrollableZone;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription.ScrollableZone.Dir;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.utils.CanvasUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.ViewUtils;
import com.ralvavan.utils.web.server.NanoHTTPD;
import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;
import com.github.jiboo.dwiinaar.bitmapmanager.BitmapBin;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * LayoutElement used for a web view (actually it is based on the Webkit engine)
 */
@TargetApi(19)
public class LEWebView extends LayoutElement<LEWebViewDescription> implements IGenActionExecutor<AveActionDescription>, Animation.AnimationListener, Scoreboard.ScoreboardListener
{
    private static final String LOG_TAG = "LEWebView";
    /**
     * Prefix that loadFromDescription puts in front of remote URLs ending in .pdf, .doc or .ppt,
     * so the document is shown through that viewer page. The target URL is appended as it is, with
     * no encoding.
     */
    public static final String GOOGLE_DOC_VIEWER = "https://docs.google.com/viewer?embedded=true&url=";
    /**
     * The three generic action names below are handled natively in executeGenAction; every other
     * action name is forwarded to the page through afdp.callInAction.
     */
    private static final String GEN_ACTION_TYPE_WEBACTION = "webAction";
    private static final String GEN_ACTION_TYPE_READY_TO_DISPLAY = "readyToDisplay";
    private static final String GEN_ACTION_TYPE_SAVESCORE = "saveScore";
    public static final boolean DEBUG_LOADING = false;
    public static final boolean DEBUG_OVERRIDE_URL = false;

    /**
     * Listen for content change webview has
     */
    public class CustomWebViewClient extends WebViewClient
    {
        public CustomWebViewClient()
        {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.startsWith("http") && _layoutElementDescription.getFileSource().getType() == Constants.FileSourceType.URL)
            {
                // an element whose own page is remote browses on in its view
                view.loadUrl(url);
            }
            else if (url.startsWith("http"))
            {
                // a page of the issue opens remote pages in the browser, away from the reader's bridges
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Started from the WebView's own context with no extra intent flags.
                view.getContext().startActivity(intent);
            }
            else if (url.startsWith("tel:"))
            {
                // ACTION_DIAL opens the dialer with the number filled in; no call is placed until
                // the user confirms.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                view.getContext().startActivity(intent);
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            if (ReaderEngineConstants.DEBUG_WEBVIEW)
            {
                Log.d(LOG_TAG, "SSL Error: " + error.toString());
            }

            // Refuse pages whose certificate can't be verified
            handler.cancel();
        }

        /**
         * The first scale WebKit reports becomes the baseline (-1 marks "not yet set"). Every
         * later scale is stored as the current one, and canScroll and onDraw use the ratio
         * _webViewScale / _webViewInitialScale to turn zone fractions into pixels. Example: a
         * baseline of 1.5 and a pinch to 3.0 give a ratio of 2.0.
         */
        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale)
        {
            super.onScaleChanged(view, oldScale, newScale);
            if (_webViewInitialScale == -1)
            {
                _webViewInitialScale = newScale;
            }
            _webViewScale = newScale;

            // Goes through the overridden invalidate, which also marks the captured preview bitmap
            // as stale.
            if (_webView != null)
                _webView.invalidate();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // The subclass hook runs first. The steps below need _webView, which onDestroy sets to
            // null, so they are skipped after teardown.
            LEWebView.this.onPageFinished(view, url);
            if (_webView != null)
            {
                // The helper functions must be defined again on every finished page, because a
                // navigation drops the previous page's globals. getScroll and canContentScroll
                // depend on them.
                installTouchHooks();
                _loadingSpinner.setVisibility(View.GONE);
                // slight thread safetyness, we might be in destroy state at the moment
                ViewUtils.evaluateJavascript(_webView, "if(window.hasOwnProperty('afdp') && typeof afdp.AFDPProtocolCompliant === 'function' && afdp.AFDPProtocolCompliant() == 1) WebViewJsInterface.hasAFDP(true); else WebViewJsInterface.hasAFDP(false);");

                // prefetch the scroll state of the first sub-zone's parent
                for (ScrollableZone zone : _layoutElementDescription.getScrollableZones())
                    if (!TextUtils.isEmpty(zone.parentId))
                    {
                        // Fills _scrollCache for the first zone that has a parent, so the first
                        // touch needs fewer JavaScript round trips. The cache is emptied again on
                        // every ACTION_DOWN.
                        getScroll(zone.parentId);
                        break;
                    }
            }
        }

        private WebResourceResponse insertJSCodeInsideMotionComposer(String url) {
            WebResourceResponse resource = null;
            if (url.startsWith("file://") && url.contains("mzDoc.js"))
            {
                try
                {
                    URI uri = new URI(url.substring(0, url.indexOf('#') > 0 ? url.indexOf('#') : url.length()));
                    final String charset = guessEncoding(uri.getPath());
                    InputStream fileStream = new FileInputStream(uri.getPath());
                    // The asset is read whole into a String and re-encoded in the file's detected
                    // charset, so both halves of the concatenated stream share one encoding.
                    InputStream inputStream = getContext().getAssets().open("motioncomposer/mzDoc.js");
                    String extensions = IOUtils.toString(inputStream);
                    inputStream.close();
                    // The file stream is handed to the response inside the SequenceInputStream, so
                    // it is left open here.
                    inputStream = new SequenceInputStream(fileStream, IOUtils.toInputStream(extensions, charset));
                    resource = new WebResourceResponse("text/javascript", charset, inputStream);
                    return  resource;
                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            // null means "not intercepted": shouldInterceptRequest then falls back to the default
            // loading. This also happens when the URI is malformed or a file cannot be read.
            return  resource;
        }

        /**
         * Motion composer documents lack the JS extensions used by the reader, so they are appended to mzDoc.js.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            WebResourceResponse res = insertJSCodeInsideMotionComposer(url);

            // Only mzDoc.js requests are rewritten; every other request takes the base
            // WebViewClient path.
            if (res == null) { // we didn't intercept
                res = super.shouldInterceptRequest(view, url);
            }
            return res;
        }

        /**
         * When an alternative image is set up, it is faded in over the failed page so the element
         * does not show an error page. Without one, the error is only logged.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(LOG_TAG, "onReceivedError " + description);
            if (_hasAlternativeImage)
            {
                showPreview(true);
            }
        }
    }

    /**
     * The webView element, returned by this LayoutElement
     */
    @SuppressWarnings("unused")
    public class CustomWebView extends WebView
    {
        /**
         * Position of the ACTION_DOWN in view coordinates. Move distances and the slop check in
         * onTouchEvent are measured from it.
         */
        protected PointF _downPoint = new PointF();
        /**
         * The same down position in screen coordinates. askScrollInterception replays it to the
         * event well, which works with raw positions.
         */
        protected PointF _rawDownPoint = new PointF();
        /**
         * Previous finger position, used to work out the per-move delta given to
         * canScrollHorizontally and canScrollVertically.
         */
        protected PointF _lastMove = new PointF();

        /**
         * Paint for the debug overlay of scrollable zones drawn in onDraw.
         */
        protected Paint _debugPaint = new Paint();

        /**
         * Turns on JavaScript, DOM storage, databases and file and content access. This lets issue
         * pages run scripts, call the bridges registered in configureFromDescription and read
         * files next to them. Zoom support set here is overwritten in configureFromDescription
         * from the description's canScale.
         */
        @SuppressWarnings("deprecation")
        public CustomWebView(Context context)
        {
            super(context);
            if (ReaderEngineConstants.DEBUG_WEBVIEW)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // Web contents debugging is a process-wide static switch, enabled only when
                    // DEBUG_WEBVIEW is set and on KitKat or later.
                    CustomWebView.setWebContentsDebuggingEnabled(true);
                }
            }

            getSettings().setJavaScriptEnabled(true);
            getSettings().setAllowFileAccess(true);
            getSettings().setSaveFormData(true);
            getSettings().setAllowContentAccess(true);
            getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
                getSettings().setAllowFileAccessFromFileURLs(true);
                getSettings().setAllowUniversalAccessFromFileURLs(true);
            }

            // make sure we can zoom the loaded document
            getSettings().setDisplayZoomControls(false);
            // Overview mode with a wide viewport lays the page out at its own viewport width and
            // zooms out to fit the view. onScaleChanged records the resulting scale as the
            // baseline.
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
            getSettings().setSupportZoom(true);
            getSettings().setDomStorageEnabled(true);
            getSettings().setGeolocationEnabled(true);
            getSettings().setDatabaseEnabled(true);
        }

        /**
         * Linear search by elementId over the description's zones. The first match wins; null
         * means no zone has that ID, and callers skip such a zone.
         */
        @Nullable
        ScrollableZone getScrollableZone(String id)
        {
            for (ScrollableZone zone : _layoutElementDescription.getScrollableZones())
            {
                if (zone.elementId.equals(id))
                    return zone;
            }
            return null;
        }

        /**
         * Turns the touch point into fractions of the zoomed page: vertX = (scrollX + x) / (width
         * * scale). Example: width 1000, scale ratio 2, scrollX 500 and x 300 give 800 / 2000 =
         * 0.4. Nested zones are tried first and the first hit returns; then top-level zones are
         * tried, first match wins. Bounds are strict, so a point exactly on an edge misses. Before
         * the content is ready, or when nothing matches, the result is NONE.
         */
        Dir canScroll(float x, float y)
        {
            Dir d = Dir.NONE;
            if (_contentsReady)
            {
                float scale = _webViewScale / _webViewInitialScale;
                float vertX = (getScrollX() + x) / (_webView.getWidth() * scale);
                float vertY = (getScrollY() + y) / (_webView.getHeight() * scale);

                // Search for sub-contents that might accept scrolling, have priority
                for (ScrollableZone zone : _layoutElementDescription.getScrollableZones())
                {
                    if (!TextUtils.isEmpty(zone.parentId))
                    {
                        ScrollableZone parentZone = getScrollableZone(zone.parentId);
                        if(parentZone != null &&
                                vertX > parentZone.x1 && vertX < parentZone.x2 && vertY > parentZone.y1 && vertY < parentZone.y2)
                        {
                            // The point is within the PARENT sublayout
                            // parent dimensions might change, ask one last time...
                            ScrollResult parentScroll = getScroll(zone.parentId);
                            // The parent's metrics come from a synchronous JavaScript round trip
                            // that can time out or answer for another element. It is asked once
                            // more, and the zone is skipped if there is still no answer for the
                            // right ID.
                            if(parentScroll == null || !zone.parentId.equals(parentScroll.id))
                            {
                                parentScroll = getScroll(zone.parentId);
                                if(parentScroll == null || !zone.parentId.equals(parentScroll.id))
                                    continue; // still not available, skip this zone
                            }

                            // Parent zone origin in pixels: its x1/y1 fraction of the view, times
                            // the zoom ratio and the view's own scale.
                            float parentOriginX = parentZone.x1 * getWidth() * scale * getScaleY(), extra_scrollX = 0.f;
                            float parentOriginY = parentZone.y1 * getHeight() * scale * getScaleY(), extra_scrollY = 0.f;

                            // Only one axis offset is applied: horizontal when the parent
                            // overflows horizontally, otherwise vertical. pl times the overflow
                            // equals scrollLeft again, so extra_scrollX = scrollLeft *
                            // _webViewScale * scaleX. Example: scrollLeft 200 at scale 1.5 and
                            // scaleX 1 gives 300 px.
                            if (parentScroll.scrollWidth - parentScroll.clientWidth > 0)
                            {
                                float pl = parentScroll.scrollLeft / (float) (parentScroll.scrollWidth - parentScroll.clientWidth);
                                extra_scrollX = pl * (parentScroll.scrollWidth - parentScroll.clientWidth) * _webViewScale * getScaleX();
                            }
                            else if (parentScroll.scrollHeight - parentScroll.clientHeight > 0)
                            {
                                float pt = parentScroll.scrollTop / (float) (parentScroll.scrollHeight - parentScroll.clientHeight);
                                extra_scrollY = pt * (parentScroll.scrollHeight - parentScroll.clientHeight) * _webViewScale * getScaleY();
                            }
                            // Position inside the parent's full scrollable content, as a fraction.
                            // Example: a touch 450 px right of the shifted parent origin, with
                            // scrollWidth 600 at scale 1.5, gives 450 / 900 = 0.5.
                            float posInParentVertX = (getScrollX() + x - (parentOriginX - extra_scrollX)) / (parentScroll.scrollWidth * _webViewScale * getScaleX());
                            float posInParentVertY = (getScrollY() + y - (parentOriginY - extra_scrollY)) / (parentScroll.scrollHeight * _webViewScale * getScaleY());

                            // A nested zone's x1..y2 are fractions of its parent's scroll content,
                            // not of the page, so they are compared with the position inside the
                            // parent.
                            if(posInParentVertX > zone.x1 && posInParentVertX < zone.x2 &&
                               posInParentVertY > zone.y1 && posInParentVertY < zone.y2)
                            {
                                d = zone.dir;
                                return d;
                            }
                        }
                    }
                }

                // Search for top-level contents
                for (ScrollableZone zone : _layoutElementDescription.getScrollableZones())
                {
                    // Top-level zones (no parentId) are fractions of the whole page, compared
                    // directly with vertX and vertY.
                    if (TextUtils.isEmpty(zone.parentId) && vertX > zone.x1 && vertX < zone.x2 && vertY > zone.y1 && vertY < zone.y2)
                    {
                        d = zone.dir;
                        break;
                    }
                }
            }
            return d;
        }

        /**
         * Tells the event well to take the gesture, then gives it a synthetic ACTION_DOWN at the
         * finger's first raw position with the original down time. The well thus sees the gesture
         * starting where it really began. The current event itself is not forwarded. The synthetic
         * event comes from the MotionEvent pool and is recycled at once.
         */
        void askScrollInterception(MotionEvent copy)
        {
            EventWellLayout.getInstance(getContext()).interceptNextEvent();
            final MotionEvent newPress = MotionEvent.obtain(copy.getDownTime(), copy.getDownTime(), MotionEvent.ACTION_DOWN,
                _rawDownPoint.x, _rawDownPoint.y, copy.getMetaState());
            EventWellLayout.getInstance(getContext()).onTouchEvent(newPress);
            newPress.recycle();
        }

        /**
         * Returning false leaves the gesture to the event well. Returning super's result lets the
         * WebView scroll or zoom. The checks run in order, and the first one that applies decides.
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            // Disabled interaction or a page that is not ready yet: the event is not consumed at
            // all.
            if (!_layoutElementDescription.isUserInteractionEnable() || !_contentsReady)
                return false;

            int action = ev.getActionMasked();
            // A new gesture clears the cached zone direction and parent scroll metrics, so both
            // are computed again from the new touch point.
            if (action == MotionEvent.ACTION_DOWN)
            {
                _downPoint.set(ev.getX(), ev.getY());
                _rawDownPoint.set(ev.getRawX(), ev.getRawY());
                _lastMove.set(_downPoint);
                _dirCache = null;
                _scrollCache.clear();
            }

            // scaled touch slop for better UX
            float touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

            // Distances from the down point. While the larger one stays under the touch slop
            // (wouldJitter), nothing is handed off. Example: slop 24, moves of 10 and 5 px, still
            // jitter.
            float distaX = Math.abs(ev.getX() - _downPoint.x);
            float distaY = Math.abs(ev.getY() - _downPoint.y);
            boolean wouldJitter = Math.max(distaX, distaY) < touchSlop;

            // the webview contents may be complex enough to require handing some gestures back to the event well.
            // in most cases this will only prevent scrolling; scaling is still handled in different ways
            if (_layoutElementDescription != null)
            {
                // Another listener of the event well owns this point. Non-move events are
                // declined; moves fall through to the checks below.
                if (EventWellLayout.getInstance(getContext()).hasViewToReceiveEvents(getEventWellListener()) &&
                    EventWellLayout.getInstance(getContext()).wouldGestureBeHandled(ev.getRawX(), ev.getRawY()) != getEventWellListener()) {
                    // We're in a sublayout and Scroll or Tap event won't be sent to us. This gesture doesn't concern us
                    if(ev.getActionMasked() != MotionEvent.ACTION_MOVE)
                        return false;
                }
                // A scale-only element still lets one finger pan its zoomed page directly.
                if (!_layoutElementDescription.canScroll() && _layoutElementDescription.canScale() && ev.getPointerCount() == 1 && !wouldJitter)
                    return super.onTouchEvent(ev);
                else if(!_layoutElementDescription.canScale() && action == MotionEvent.ACTION_MOVE && ev.getPointerCount() > 1 && !wouldJitter)
                {
                    askScrollInterception(ev);
                    return false;
                }
                else if(!_layoutElementDescription.canScroll() && action == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1 && !wouldJitter)
                {
                    askScrollInterception(ev);
                    return false;
                }
                else if (action == MotionEvent.ACTION_MOVE && ev.getPointerCount() == 1 && !wouldJitter)
                {
                    if(_layoutElementDescription.getScrollableZones().size() > 0)
                    {
                        Dir d = _dirCache != null ? _dirCache : (_dirCache = canScroll(ev.getX(), ev.getY()));
                        switch(d)
                        {
                            case HORIZONTAL:
                                if(distaY - distaX > touchSlop)
                                {
                                    askScrollInterception(ev);
                                    return false;
                                }
                                break;
                            case VERTICAL:
                                if(distaX - distaY > touchSlop)
                                {
                                    askScrollInterception(ev);
                                    return false;
                                }
                                break;
                            case NONE:
                                askScrollInterception(ev);
                                return false;
                        }

                        // _lastMove is updated only on this branch. In the no-zone branch below it
                        // still holds the down point, so the delta tested there is measured from
                        // the start of the gesture.
                        _lastMove.set(ev.getX(), ev.getY());
                    }
                    else if (_layoutElementDescription.canScrollContents() &&
                        ((distaX > distaY && !canScrollHorizontally((int)(_lastMove.x - ev.getX()))) ||
                        (distaY > distaX && !canScrollVertically((int)(_lastMove.y - ev.getY())))))
                    {
                        // let's notice the scrollable zone that wouldn't be affected by webview scrolling (ie : sublayout-container w/ a scrollable div) but not defined in the leds by the dev
                        // still prevent a scroll, if it does
                        askScrollInterception(ev);
                        return false;
                    }
                }
            }
            return super.onTouchEvent(ev);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            // Debug-only overlay. Every zone is drawn as a translucent rectangle tinted by its
            // direction, with its ID, parent and direction written on it.
            if (ReaderEngineConstants.DEBUG_WEBVIEW)
            {
                if (_layoutElementDescription.getScrollableZones().size() > 0)
                {
                    for (ScrollableZone zone : _layoutElementDescription.getScrollableZones())
                    {
                        // The same mapping as canScroll: a top-level zone's fractions are scaled
                        // by view size, zoom ratio and view scale.
                        float scale = _webViewScale / _webViewInitialScale;
                        float realX1, realX2, realY1, realY2;
                        if (TextUtils.isEmpty(zone.parentId))
                        {
                            realX1 = zone.x1 * getWidth() * scale * getScaleX();
                            realX2 = zone.x2 * getWidth() * scale * getScaleX();
                            realY1 = zone.y1 * getHeight() * scale * getScaleY();
                            realY2 = zone.y2 * getHeight() * scale * getScaleY();
                        }
                        else
                        {
                            if(!_contentsReady)
                                return; // Assets not yet loaded

                            float extra_scrollX = 0.f, extra_scrollY = 0.f;
                            ScrollableZone parentZone = getScrollableZone(zone.parentId);
                            // Fetched twice in a row, like canScroll does, because a single round
                            // trip may not deliver the parent's metrics. A zone is skipped if they
                            // still don't arrive.
                            ScrollResult parentScroll = getScroll(zone.parentId);
                            if(parentScroll == null || !zone.parentId.equals(parentScroll.id))
                            {
                                parentScroll = getScroll(zone.parentId);
                                if(parentScroll == null || !zone.parentId.equals(parentScroll.id))
                                    continue;
                            }
                            float parentOriginX = parentZone.x1 * getWidth() * scale * getScaleY();
                            float parentOriginY = parentZone.y1 * getHeight() * scale * getScaleY();
                            if (parentScroll.scrollWidth - parentScroll.clientWidth > 0)
                            {
                                float pl = parentScroll.scrollLeft / (float) (parentScroll.scrollWidth - parentScroll.clientWidth);
                                extra_scrollX = pl * (parentScroll.scrollWidth - parentScroll.clientWidth) * _webViewScale * getScaleX();
                            }
                            else if (parentScroll.scrollHeight - parentScroll.clientHeight > 0)
                            {
                                float pt = parentScroll.scrollTop / (float) (parentScroll.scrollHeight - parentScroll.clientHeight);
                                extra_scrollY = pt * (parentScroll.scrollHeight - parentScroll.clientHeight) * _webViewScale * getScaleY();
                            }
                            // Pixel rectangle of the nested zone: the parent origin minus the
                            // parent's scroll offset, plus the zone's fraction of the parent's
                            // full scroll size. Example: origin 100, offset 300, x1 0.5,
                            // scrollWidth 600 at scale 1.5 give 100 - 300 + 450 = 250.
                            realX1 = (parentOriginX - extra_scrollX) + zone.x1 * parentScroll.scrollWidth * _webViewScale * getScaleX();
                            realX2 = (parentOriginX - extra_scrollX) + zone.x2 * parentScroll.scrollWidth * _webViewScale * getScaleX();
                            realY1 = (parentOriginY - extra_scrollY) + zone.y1 * parentScroll.scrollHeight * _webViewScale * getScaleY();
                            realY2 = (parentOriginY - extra_scrollY) + zone.y2 * parentScroll.scrollHeight * _webViewScale * getScaleY();
                        }

                        switch (zone.dir)
                        {
                            case VERTICAL:
                            case HORIZONTAL:
                                _debugPaint.setColor(0x330000FF);
                                break;
                            case BOTH:
                                _debugPaint.setColor(0x3300FF00);
                                break;
                            case NONE:
                                _debugPaint.setColor(0x33FF0000);
                                break;
                            default:
                                break;
                        }

                        CanvasUtils.debugRect(canvas, (int) realX1, (int) realY1, (int) realX2, (int) realY2, _debugPaint);
                        _debugPaint.setColor(Color.WHITE);
                        CanvasUtils.debugText(canvas, "ID: " + zone.elementId + ", P:" + zone.parentId + ", D:" + zone.dir.toString(), (int)realX1, (int)(15 + realY1), _debugPaint);
                    }
                }
            }
        }

        /**
         * Any redraw request marks the captured preview as stale, so the next showPreview captures
         * the view again. All three overloads are covered so no path misses it.
         */
        @Override
        public void invalidate()
        {
            super.invalidate();
            _needsPreviewUpdate = true;
        }

        @Override
        public void invalidate(@NonNull Rect dirty)
        {
            super.invalidate(dirty);
            _needsPreviewUpdate = true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void invalidate(int l, int t, int r, int b)
        {
            super.invalidate(l, t, r, b);
            _needsPreviewUpdate = true;
        }

        /**
         * Calls zoomOut until it reports no change, with a cap of ten steps so the loop always
         * ends.
         */
        public void fullyZoomOut()
        {
            boolean success;
            int cnt = 0;
            do
            {
                success = zoomOut();
                ++cnt;
            } while (success && cnt < 10);
        }
    }

    /**
     * Exposed to pages as "WebViewJsInterface". WebView calls these methods on a background
     * thread, so everything that touches views or element state is posted to _handler.
     */
    public class WebViewJavascriptInterface
    {
        WebViewJavascriptInterface()
        {
        }

        @JavascriptInterface
        public void JsActionToAndroid(String xml)
        {
            // Parsing and execution are posted by executeAveActionFromJavascript; nothing is
            // parsed on the bridge thread.
            executeAveActionFromJavascript(xml);
        }

        /**
         * Answers a getDictValue request. The ID arrives as a string and must parse as an integer.
         * The listener is looked up and removed under the _requests lock but called outside it, so
         * it can start new requests. A reply for an ID that is no longer pending is ignored.
         */
        @JavascriptInterface
        public void passDictValue(final String requestIdStr, final String value)
        {
            Runnable dictValueRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    Integer requestId = Integer.valueOf(requestIdStr);
                    DictRequestListener listener;
                    synchronized (_requests)
                    {
                        listener = _requests.get(requestId);
                    }

                    if (listener != null)
                        listener.onValueRetreived(value);

                    synchronized (_requests)
                    {
                        _requests.remove(requestId);
                    }
                }
            };
            _handler.post(dictValueRunnable);
        }

        /**
         * Called by the probe script run in onPageFinished. A page without the afdp protocol is
         * treated as loaded straight away. A compliant page stays unloaded until it sends the
         * readyToDisplay generic action. The flag also enables visibility events in setVisibility.
         */
        @JavascriptInterface
        public void hasAFDP(boolean compliant)
        {
            if (!compliant)
                _handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setContentLoaded(true);
                    }
                });

            _afdpLibCompliant = compliant;
        }
    }

    /**
     * Exposed to pages as "WebViewOptionsInterface". Both methods post their view changes to
     * _handler.
     */
    protected class WebViewOptionsJavascriptInterface
    {
        WebViewOptionsJavascriptInterface()
        {
        }

        @JavascriptInterface
        public void setScaleFeatureEnabled(boolean isScaleFeatureEnabled)
        {
            Runnable scaleFeatureRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Replaces the fixed pixel size from buildUI and setBounds with MATCH_PARENT,
                    // so the WebView fills this element. A later setBounds or resizer run sets the
                    // fixed size again.
                    _webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    _webView.requestLayout();
                }
            };
            _handler.post(scaleFeatureRunnable);
        }

        @JavascriptInterface
        public void setScrollBarEnabled(final boolean isScrollBarEnable)
        {
            Runnable scrollBarRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Both axes follow the page's flag, overriding what configureFromDescription
                    // set from canScroll.
                    _webView.setVerticalScrollBarEnabled(isScrollBarEnable);
                    _webView.setHorizontalScrollBarEnabled(isScrollBarEnable);
                }
            };
            _handler.post(scrollBarRunnable);
        }
    }

    // localStorage replacement exposed to the page, backed by SharedPreferences
    static class AFLocalStorage
    {
        /**
         * One preferences file per issue ID, so every page of an issue sees the same items and
         * different issues never share them.
         */
        final SharedPreferences _prefs;

        public AFLocalStorage(Context ctx, String uniqueID)
        {
            _prefs = ctx.getSharedPreferences("WebViewAFLS_" + uniqueID, Context.MODE_PRIVATE);
        }

        @JavascriptInterface
        public String getItem(String key)
        {
            synchronized (_prefs)
            {
                // A missing key gives null, as Web Storage getItem does.
                return _prefs.getString(key, null);
            }
        }

        @JavascriptInterface
        public void setItem(String key, String val)
        {
            synchronized (_prefs)
            {
                // apply() updates the in-memory values at once and writes to disk in the
                // background. Every method locks _prefs so calls from the bridge thread don't
                // interleave.
                _prefs.edit().putString(key, val).apply();
            }
        }

        @JavascriptInterface
        public void removeItem(String key)
        {
            synchronized (_prefs)
            {
                _prefs.edit().remove(key).apply();
            }
        }

        @JavascriptInterface
        public void clear()
        {
            synchronized (_prefs)
            {
                _prefs.edit().clear().apply();
            }
        }

        @JavascriptInterface
        public int size()
        {
            synchronized (_prefs)
            {
                // Counts every entry stored for this issue.
                return _prefs.getAll().size();
            }
        }

        @JavascriptInterface
        public String key(int i)
        {
            synchronized (_prefs)
            {
                // The key at position i of the current key set, turned into an array on each call.
                return (String) _prefs.getAll().keySet().toArray()[i];
            }
        }
    }

    /**
     * Holds the reply of afdp_android_get_scroll, parsed by Gson. Values are the page's CSS pixel
     * metrics, and id is the element the page answered for; callers compare it with the ID they
     * asked for.
     */
    public static class ScrollResult
    {
        public String id;
        public int scrollLeft;
        public int scrollTop;
        public int scrollWidth;
        public int scrollHeight;
        public int clientWidth;
        public int clientHeight;
    }

    /**
     * Exposed to pages as "AFAndroidTouchHooks". The scripts from installTouchHooks report results
     * here; each callback stores its value and then releases _touchLock, which the caller in
     * canContentScroll or getScroll is waiting on.
     */
    protected class TouchHooksInterface
    {
        public boolean bool_val; // unsynchronized AF
        public String str_val; // unsynchronized AF

        @JavascriptInterface
        public void cb_bool(String mess)
        {
            bool_val = Boolean.valueOf(mess);
            _touchLock.unlock();
        }

        @JavascriptInterface
        public void cb_string(String mess)
        {
            str_val = mess;
            _touchLock.unlock();
        }

        @JavascriptInterface
        public void log(String mess)
        {
            Log.d(LOG_TAG, "TouchHook log: " + mess);
        }

    }

    /*****************************************************
     * Properties
     ****************************************************/
    protected CustomWebView _webView;
    /**
     * Image shown over the WebView while it loads, scales or fails. It holds either the
     * alternative image file or a bitmap captured from the WebView.
     */
    protected AsyncImageView _preview;
    protected ProgressBar _loadingSpinner;

    /**
     * 512x512 bitmap claimed from BitmapBin and used over and over as the capture target for the
     * preview. It stays null when an alternative image exists or memory is low, and it goes back
     * to the bin in onDestroy.
     */
    protected Bitmap _reusable = null;

    /**
     * Set by hasAFDP from the page probe. Visibility changes are sent to the DOM only when it is
     * true.
     */
    private boolean _afdpLibCompliant = false;
    /**
     * Last value sent to afdp.setIsVisible. dispatchVisibilityEventToDom uses it to drop repeats.
     */
    private boolean _lastDispatchedVisibility = false;

    /**
     * Current WebKit scale, and the first scale reported (-1 until onScaleChanged runs). Their
     * ratio maps zone fractions to pixels.
     */
    protected float _webViewScale = 1.f;
    protected float _webViewInitialScale = -1.f;

    /**
     * Set when a load is asked for before this view has a size. onLayout loads once both width and
     * height are above zero.
     */
    protected boolean _delayedLoad = false;
    protected boolean _hasAlternativeImage = false;
    /**
     * True once the page is usable. It gates touch handling, preview capture, the scaling path and
     * revealing the WebView.
     */
    protected boolean _contentsReady = false;
    /**
     * True between onStart and onPause. A preloaded element is revealed only once it has started.
     */
    protected boolean _isStarted = false;
    /**
     * Set by every invalidate and cleared after a capture, so showPreview captures only when
     * something was redrawn.
     */
    protected boolean _needsPreviewUpdate = false;
    /**
     * All posted work goes here: buildUI, bridge callbacks, resizing and action parsing. onDestroy
     * clears it.
     */
    protected Handler _handler;
    /**
     * Zone direction for the current gesture, computed at the first real move and cleared on
     * ACTION_DOWN.
     */
    protected Dir _dirCache = null;
    /**
     * Parent scroll metrics by element ID, filled by getScroll and emptied on ACTION_DOWN, so
     * values are reused only within one gesture.
     */
    protected final Map<String, ScrollResult> _scrollCache = new HashMap<>(); //map AF
    protected final TouchHooksInterface _touchHooks = new TouchHooksInterface();
    /**
     * Held by the caller while a JavaScript probe runs; the TouchHooksInterface callback releases
     * it to signal that a result is there.
     */
    protected final LEDraw.SimpleLock _touchLock = new LEDraw.SimpleLock(false); // lock mecanism AF
    /**
     * Static, so one quizz server is shared by every instance and started at most once per
     * process.
     */
    protected static QuizzWebServer _server;

    @SuppressLint("UseSparseArrays") // hash map AF
    protected Map<Integer, DictRequestListener> _requests = new HashMap<>();
    protected Integer _nextRequestId = 0;

    /*****************************************************
     * Animations
     ****************************************************/
    protected AlphaAnimation _fadeInAnimation = new AlphaAnimation(0, 1)
    {
        {
            // A 375 ms fade from 0 to 1. Fill-before applies alpha 0 before the animation starts.
            // This element is its listener, and onAnimationEnd clears the WebView's animation.
            setDuration(375);
            setInterpolator(new AccelerateInterpolator());

            setFillBefore(true);
            setFillEnabled(true);
        }
    };

    /*****************************************************
     * Other
     ****************************************************/
    protected LEWebViewEventWellListener _gestureDetector;

    /*****************************************************
     * Constructor
     ****************************************************/
    public LEWebView(Context context)
    {
        super(context);

        // Registered before buildUI runs, so the listener is in place whenever the fade starts.
        _fadeInAnimation.setAnimationListener(this);
        _gestureDetector = new LEWebViewEventWellListener(this);
        _handler = SafeHandler.getInstance().createHandler();

        // buildUI is posted, not called. Until the post runs, _webView, _preview and
        // _loadingSpinner are still null. onPreload posts on the same handler later, so its work
        // runs after buildUI.
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                buildUI();
            }
        });
    }

    /**
     * The event well compares this listener with the owner of a touch point;
     * CustomWebView.onTouchEvent relies on it when deciding whether a gesture is its own.
     */
    @Override
    public LayoutElementEventWellListener<?> getEventWellListener()
    {
        return _gestureDetector;
    }

    /**
     * Reads the file in 4 KB chunks until the detector is done or the file ends. It returns UTF-8
     * when no charset is found, and null when the file cannot be opened or read. Used to choose
     * the charset of the rewritten mzDoc.js response.
     */
    public static String guessEncoding(String filename)
    {
        byte[] buf = new byte[4096];

        String encoding = null;
        try (java.io.FileInputStream fis = new java.io.FileInputStream(filename))
        {
            UniversalDetector detector = new UniversalDetector(null);

            int nread;
            while ((nread = fis.read(buf)) > 0 && !detector.isDone())
            {
                detector.handleData(buf, 0, nread);
            }

            detector.dataEnd();

            encoding = detector.getDetectedCharset();
            if (encoding == null)
            {
                encoding = "UTF-8";
            }

            detector.reset();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return encoding;
    }

    /**
     * A fixed estimate of 0x100000 (1,048,576) that does not depend on the page loaded.
     */
    @Override
    protected long onComputeMemorySize()
    {
        // Not accurate at all...
        return 0x100000;
    }

    /**
     * Adds three children in stacking order: the WebView at the bottom, the preview above it, the
     * spinner on top. The WebView gets a fixed pixel size from _bounds; the preview fills the
     * element. The console-logging chrome client is used only with DEBUG_WEBVIEW.
     */
    public void buildUI()
    {
        // add web view
        addView(_webView = new CustomWebView(getContext())
        {
            {
                // Pixel size from the element bounds. setBounds and the resizer runnable keep it
                // in step afterwards.
                setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width, (int) _bounds.size.height));

                setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                setPadding(0, 0, 0, 0);

                setFocusable(true);

                setWebViewClient(new CustomWebViewClient());

                if (ReaderEngineConstants.DEBUG_WEBVIEW)
                {
                    setWebChromeClient(new WebChromeClient()
                    {
                        @Override
                        public boolean onConsoleMessage(ConsoleMessage consoleMessage)
                        {
                            Log.d(LOG_TAG, "Console message from " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + " : " + consoleMessage.message());
                            return true;
                        }

                        @Override
                        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
                        {
                            Log.d(LOG_TAG, "Webview alert from " + url + " " + message);
                            return super.onJsAlert(view, url, message, result);
                        }
                    });
                }
                else
                {
                    setWebChromeClient(new WebChromeClient());
                }
            }
        });

        // Add preview thumbnail
        addView(_preview = new AsyncImageView(getContext())
        {
            {
                setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Reflects _hasAlternativeImage as it is when this posted method runs. onPreload
                // sets the flag and makes the preview visible itself through showPreview or
                // setImageFile.
                setVisibility(_hasAlternativeImage ? View.VISIBLE : View.GONE);
                setScaleType(ImageView.ScaleType.FIT_XY);
            }
        });

        // Shown until CustomWebViewClient.onPageFinished hides it. loadFromDescription shows it
        // again for each new load.
        addView(_loadingSpinner = new ProgressBar(getContext())
        {
            {
                setIndeterminate(true);
                setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
                setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Applies the description to the WebView and registers four bridges: WebViewJsInterface,
     * WebViewOptionsInterface, AFAndroidTouchHooks and, when an issue ID is known,
     * AFAndroidLocalStorage. Bridges added to a WebView are seen by pages loaded afterwards, so
     * onPreload calls this before loadFromDescription.
     */
    @SuppressLint("NewApi")
    public void configureFromDescription()
    {
        if (_webView != null)
        {
            // Input is off when the description disables interaction or gestures are blocked for
            // this element.
            _webView.setEnabled(_layoutElementDescription.isUserInteractionEnable() && !isBlockGesture());

            _webView.getSettings().setSupportZoom(_layoutElementDescription.canScale());
            _webView.getSettings().setBuiltInZoomControls(_layoutElementDescription.canScale());

            _webView.setBackgroundColor(_layoutElementDescription.isBackgroundTransparent() ? Color.TRANSPARENT : _layoutElementDescription.getBackgroundColor());

            _webView.setHorizontalScrollBarEnabled(_layoutElementDescription.canScroll());
            _webView.setVerticalScrollBarEnabled(_layoutElementDescription.canScroll());

            _webView.addJavascriptInterface(new WebViewJavascriptInterface(), "WebViewJsInterface");
            _webView.addJavascriptInterface(new WebViewOptionsJavascriptInterface(), "WebViewOptionsInterface");
            _webView.addJavascriptInterface(_touchHooks, "AFAndroidTouchHooks");

            // Storage is keyed by issue ID. Without reader settings, issue data or an ID, the page
            // gets no AFAndroidLocalStorage bridge and only the log line below.
            String uniq = null;
            ReaderSettings settings = _layoutElementDescription.getReaderSettings();
            IssueData issueData = settings != null ? settings.getIssueData() : null;
            if (issueData != null)
                uniq = issueData.getIssueId();
            if (uniq != null)
                _webView.addJavascriptInterface(new AFLocalStorage(getContext(), uniq), "AFAndroidLocalStorage");
            else
                Log.d(LOG_TAG, this + ": Can't init storage because can't acces readerSettings.");
        }
    }

    @SuppressLint("NewApi")
    public void loadFromDescription()
    {
        if (getWidth() > 0 && getHeight() > 0)
        {
            _contentsReady = false;
            // Load FileSource
            FileSource fileSource = _layoutElementDescription.getFileSource();
            // index.html must be appended first, because the quizz step only applies to a path
            // that contains "index.html".
            addIndexDotHtmlToFileSource(fileSource);
            addTinCanHtmlToFileSource(fileSource);
            String fullPath = fileSource.getAbsoluteFilePath();
            if (fileSource.getType() == Constants.FileSourceType.File || fileSource.getType() == Constants.FileSourceType.Folder)
                fullPath = "file://" + fullPath;

            // The suffix check is case-sensitive and applies only to URL sources; local documents
            // are loaded directly.
            if ((fullPath.endsWith(".pdf") || fullPath.endsWith(".doc") || fullPath.endsWith(".ppt")) && fileSource.getType() == Constants.FileSourceType.URL)
                fullPath = GOOGLE_DOC_VIEWER + fullPath;

            _webView.loadUrl(fullPath);
            _loadingSpinner.setVisibility(VISIBLE);
        }
        else
            _delayedLoad = true;
    }

    /**
     * The base class always stores the bounds. The WebView is resized only on the main looper and
     * only once buildUI has run; otherwise the stored bounds are applied later by the resizer or
     * buildUI.
     */
    @Override
    public void setBounds(Constants.Rect absoluteFrame)
    {
        super.setBounds(absoluteFrame);

        if (_webView == null || Looper.myLooper() != Looper.getMainLooper())
            return;

        _webView.setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width, (int) _bounds.size.height));
    }

    /**
     * Runs once scaling has stopped. It resizes the WebView to the current bounds and makes it
     * visible at alpha 0.01, so it lays out and draws while the preview still covers it. After 100
     * ms it hides the preview and resumes the renderer that setFactorScale paused.
     */
    private Runnable _webViewResizerRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (_webView != null)
            {
                _webView.setLayoutParams(new FrameLayout.LayoutParams((int) _bounds.size.width, (int) _bounds.size.height));
                _webView.requestLayout();
                _webView.setVisibility(View.VISIBLE);

                _webView.setAlpha(0.01f);
                _handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hidePreview(true);
                        _webView.onResume();
                    }
                }, 100);
            }
        }
    };

    /**
     * Each call during a ready page cancels the pending resize and schedules it again 1000 ms
     * later, so the WebView is resized only after scaling pauses. Example: calls at 0, 300 and 600
     * ms give one resize at about 1600 ms. Meanwhile the preview covers the page and the renderer
     * is paused. Before the page is ready, only the base scale is applied.
     */
    @Override
    public void setFactorScale(double scale)
    {
        if (_contentsReady)
        {
            _handler.removeCallbacks(_webViewResizerRunnable);
            showPreview(false);
            // reduce the load on webkit while scaling
            _webView.onPause();


            // only update webview size after a small delay if we stop scaling
            _handler.postDelayed(_webViewResizerRunnable, 1000);
        }

        super.setFactorScale(scale);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Picks up a load that loadFromDescription put off because this view had no size yet; the
        // flag is cleared after the load starts.
        super.onLayout(changed, left, top, right, bottom);
        // deal with a delayed load if we were initialized before we were laid out
        if (_delayedLoad && right - left > 0 && bottom - top > 0)
        {
            loadFromDescription();
            _delayedLoad = false;
        }
    }

    @Override
    public void onPreload()
    {
        // An alternative image counts only if it is enabled and its description, file source and
        // absolute path are all non-null.
        _hasAlternativeImage = _layoutElementDescription.isAlternativeImageEnabled() && _layoutElementDescription.getAlternateImageDescription() != null
					&& _layoutElementDescription.getAlternateImageDescription().getFileSource() != null
					&& _layoutElementDescription.getAlternateImageDescription().getFileSource().getAbsoluteFilePath() != null;

        if (!_hasAlternativeImage)
        {
            // A capture bitmap is claimed only when there is no alternative image and the device
            // isn't low on memory. Without one, showPreview never captures, and the preview shows
            // whatever it last held.
            if (!DeviceUtils.hasLowMemory())
                _reusable = BitmapBin.getInstance().claim(512, 512, Bitmap.Config.ARGB_8888);
        }

        // Posted after the buildUI post from the constructor, so the views exist when this runs.
        // configureFromDescription runs before loadFromDescription so the bridges are in place for
        // the first page.
        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (_hasAlternativeImage)
                    _preview.setImageFile(new File(_layoutElementDescription.getAlternateImageDescription().getFileSource().getAbsoluteFilePath()));

                // prepare loading the document
                configureFromDescription();

                // if we're marked to be preloaded, load from description
                if (_layoutElementDescription.hasRequestedPreload())
                    loadFromDescription();
            }
        });
    }

    @Override
    protected int getDebugTextOffset()
    {
        // Leaves room for the two extra debug lines that dispatchDraw writes.
        return super.getDebugTextOffset() + _debugTextSize * 2;
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        if (ReaderEngineConstants.DEBUG_ENRICHMENTS_INFO)
        {
            // Uses the base offset, so the two lines sit just below the base class's own debug
            // text.
            int offset = super.getDebugTextOffset();
            _debugPaint.setColor(getDebugTextColor());

            CanvasUtils.debugText(canvas,
                    "canScroll: " + _layoutElementDescription.canScroll() + ", canScale: " + _layoutElementDescription.canScale(),
                0, offset, _debugPaint);

            CanvasUtils.debugText(canvas,
                    "Zones: " + _layoutElementDescription.getScrollableZones().size(),
                0, offset + _debugTextSize, _debugPaint);
        }
    }

    /*****************************************************
     * Actions
     ****************************************************/
    @Override
    public void onLoad()
    {
        // a sub-part of the webview initialization should have already been fired
        // do it again with the complete set of instructions, aka the onPreload listeners. if any was configured
        if (!_layoutElementDescription.hasRequestedPreload())
            _handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only elements that were not preloaded load here; preloaded ones already
                    // loaded in onPreload. The renderer is resumed first in case an activity pause
                    // or scaling paused it.
                    _webView.onResume();
                    loadFromDescription();
                }
            });
    }
    
    @Override
    public void onStart()
    {
        // If the page is already ready, the element is marked loaded and its visibility is sent to
        // the DOM without the repeat check. The preview is hidden with animation only when the
        // element was not preloaded or was already started. For a first start of a preloaded
        // element, _isStarted is still false here, so the swap happens without animation.
        if (_contentsReady)
        {
            // webview is loaded and ready to display
            setLoadContentState(Status.LoadState.Loaded);
            forceDispatchVisibilityEventToDom(getVisibility() == View.VISIBLE);
            if (_preview.getVisibility() == View.VISIBLE)
                hidePreview(!_layoutElementDescription.hasRequestedPreload() || _isStarted);
        }

        _isStarted = true;
    }

    @Override
    public void onPause()
    {
        // Only clears the started flag. The renderer is paused only by onActivityPause or while
        // scaling.
        _isStarted = false;
    }

    /**
     * Order: cancel a pending resize, tell the DOM the page is hidden, reload a preloaded page so
     * it is fresh for the next start, then mark the element unloaded. The reload is asynchronous,
     * so clearing _contentsReady afterwards still comes before the new page can report ready.
     */
    @Override
    public void onUnload()
    {
        // stop any potential scheduled resize
        _handler.removeCallbacks(_webViewResizerRunnable);
        // warn the dom that it's not visible anymore
        dispatchVisibilityEventToDom(false);

        // if we have been marked to be preloaded, keep the rendering going by reloading the page completely
        if (_layoutElementDescription.hasRequestedPreload())
            loadFromDescription();

        // reset page state to an uninitialized state
        setContentLoaded(false);
        setLoadContentState(Status.LoadState.None);
    }

    @Override
    public void onDestroy()
    {
        // super aggressive tear down of the webview
        _handler.removeCallbacksAndMessages(null);
        // The WebView is detached from the hierarchy before destroy.
        removeAllViews();
        _webView.destroy();

        _preview.setImageDrawable(null);
        // The capture bitmap goes back to BitmapBin for other elements to use.
        if (_reusable != null)
            BitmapBin.getInstance().offer(_reusable);

        // The null checks in the client callbacks, setBounds and the activity hooks rely on this.
        _webView = null;
    }

    @Override
    public void onActivityPause()
    {
        // Pausing the renderer stops timers and rendering while the app is in the background;
        // onActivityResume resumes it.
        super.onActivityPause();
        // improve performance when the library app goes to background, pause the renderer
        if (_webView != null)
            _webView.onPause();
    }

    @Override
    public void onActivityResume()
    {
        super.onActivityResume();
        // resume the renderer when the application is brought back to front
        if (_webView != null)
            _webView.onResume();
    }

    /**
     * Acts only when the preview is hidden or still animating. Both views are first made visible
     * at alpha 1 so nothing blinks during the swap. A new capture of the WebView is taken only
     * when there is no alternative image, the page is ready, it was redrawn since the last capture
     * and a bitmap is available. When animated, the preview fades in over 250 ms before the
     * WebView is made INVISIBLE, which keeps its layout.
     */
    void showPreview(boolean animated)
    {
        // check that we have to show a preview, this shall direcly transition to loaded then
        // do a lot of nasty rendering tricks that may or may not work
        if (_preview.getVisibility() != VISIBLE || _preview.getAnimation() != null)
        {
            _preview.setAlpha(1);
            _webView.setAlpha(1);
            _preview.setVisibility(VISIBLE);
            _webView.setVisibility(VISIBLE);

            if (!_hasAlternativeImage && _contentsReady && _needsPreviewUpdate && _reusable != null)
            {
                // The bitmap returned by getSelfBitmap, given the reusable buffer, replaces
                // _reusable and is shown as the preview.
                _preview.setImageBitmap(_reusable = getSelfBitmap(_reusable));

                if (ReaderEngineConstants.DEBUG_WEBVIEW)
                    _preview.getDrawable().setColorFilter(0x9900FFFF, PorterDuff.Mode.SRC_ATOP);

                // Until the next invalidate, later calls reuse this capture instead of drawing the
                // WebView again.
                _needsPreviewUpdate = false;
            }
            else if(_hasAlternativeImage)
            {
            }

            if (animated)
            {
                _preview.clearAnimation();
                _preview.setAlpha(0);
                _preview.animate().alpha(1).setDuration(250).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        _preview.setVisibility(View.VISIBLE);
                        _webView.setVisibility(View.INVISIBLE);
                    }
                });
            }
            else
            {
                _preview.setVisibility(View.VISIBLE);
                _webView.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Does nothing until the page is ready, so a half-loaded page is never revealed. Both views
     * are made visible first. The animated path fades the preview out over 250 ms above the live
     * WebView and only then removes it.
     */
    void hidePreview(boolean animated)
    {
        if (!_contentsReady)
            return; // make sure we do not override the true ready status of the thing

        // show preview trickery
        _preview.setAlpha(1);
        _webView.setAlpha(1);
        _preview.setVisibility(VISIBLE);
        _webView.setVisibility(VISIBLE);
        if (animated)
        {
            _preview.clearAnimation();
            _preview.animate().alpha(0).setDuration(250).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    _preview.setVisibility(View.GONE);
                }
            });
        }
        else
        {
            _preview.setVisibility(View.GONE);
            _webView.setVisibility(VISIBLE);
        }
    }

    /**
     * Passing false only clears the flag. Passing true reveals the page at once unless the element
     * was preloaded and has not started yet; in that case onStart reveals it later, because it
     * checks _contentsReady.
     */
    public void setContentLoaded(boolean contentReady)
    {
        _contentsReady = contentReady;

        if (contentReady && _webView != null && (!_layoutElementDescription.hasRequestedPreload() || _isStarted))
        {
            _webView.setVisibility(VISIBLE);
            // dispatch our current visibility status to the DOM
            dispatchVisibilityEventToDom(_isStarted && getVisibility() == VISIBLE);

            setLoadContentState(Status.LoadState.Loaded);
            hidePreview(!_layoutElementDescription.hasRequestedPreload() || _isStarted);
        }
    }

    /*****************************************************
     * Animations
     ****************************************************/
    @Override
    public void onAnimationStart(Animation animation)
    {
        super.onAnimationStart(animation);
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Listener for _fadeInAnimation; clearing the animation leaves the WebView with its normal
        // alpha.
        _webView.clearAnimation();
    }

    /*****************************************************
     * Other functions
     ****************************************************/
    protected void onPageFinished(WebView view, String url)
    {
    }     // override me

    /**
     * The XML is put inside a double-quoted JavaScript string with no escaping, so it must not
     * contain double quotes or line breaks. The fallback branch of executeGenAction strips them,
     * and sendDidSaveScore uses single quotes. The call is posted to _handler.
     */
    public void launchAveGenActionInJavascript(final String xmlAction)
    {
        if (ReaderEngineConstants.DEBUG_WEBVIEW)
        {
            Log.d(LOG_TAG, this + " launchAveGenActionInJavascript: " + xmlAction);
        }

        _handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ViewUtils.evaluateJavascript(_webView, "afdp.callInAction(\"" + xmlAction + "\");");
            }
        });
    }

    /**
     * Entry point for actions sent by the page through JsActionToAndroid. The XML is parsed and
     * executed on _handler, with this element as the parser's WebView executor.
     */
    public void executeAveActionFromJavascript(final String xml)
    {
        if (ReaderEngineConstants.DEBUG_WEBVIEW)
        {
            Log.d(LOG_TAG, this + " executeAveActionFromJavascript: " + xml);
        }

        Runnable parserRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                WebViewActionParser parser = new WebViewActionParser(xml);
                parser.setWebViewExecutor(LEWebView.this);
                parser.execute();
            }
        };

        _handler.post(parserRunnable);
    }

    /**
     * Dispatch on the action name. saveScore reads afdp.afDict['score'] asynchronously: a positive
     * value opens a Scoreboard for the action's content ID, with this element as its listener;
     * zero or less sends didSaveScore at once; a non-number is logged. Example: "42" opens the
     * scoreboard, "0" answers straight away. webAction runs the description's actions stored under
     * the key, in order. readyToDisplay reveals the page. Any other action goes back to the page.
     */
    @Override
    public void executeGenAction(final AveGenAction genericAction)
    {
        if (ReaderEngineConstants.DEBUG_WEBVIEW)
        {
            Log.d(LOG_TAG, this + " executing generic action " + genericAction);
        }

        if (genericAction.getActionName().equals(GEN_ACTION_TYPE_SAVESCORE))
        {
            // show scoreboard
            getDictValue("score", false, new DictRequestListener()
            {
                @Override
                public void onValueRetreived(String value)
                {
                    try
                    {
                        long score = Long.valueOf(value);
                        if (score > 0)
                        {
                            Scoreboard scoreboard = new Scoreboard(getContext(), genericAction.getContentID(), LEWebView.this, score);
                            scoreboard.show();
                        }
                        else
                        {
                            sendDidSaveScore();
                        }
                    }
                    catch (NumberFormatException nfe)
                    {
                        Log.e("SaveScore", "Incompatible score value, expected a long, got " + value);
                        nfe.printStackTrace();
                    }
                }
            });
        }
        else if (genericAction.getActionName().equals(GEN_ACTION_TYPE_WEBACTION) && genericAction.getActionKey() != null)
        {
            // A missing or empty list for the key does nothing.
            List<AveActionDescription> actionsList = _layoutElementDescription.getAveActionsList(genericAction.getActionKey());
            if (actionsList != null && !actionsList.isEmpty())
            {
                AveActionDescription action;
                for (int i = 0; i < actionsList.size(); i++)
                {
                    action = actionsList.get(i);
                    if (action != null && action instanceof AveActionDescription)
                        performOnAveAction(action);
                }
            }

        }
        else if (genericAction.getActionName().equals(GEN_ACTION_TYPE_READY_TO_DISPLAY))
        {
            // The signal a protocol-compliant page sends once it can be shown, after hasAFDP(true)
            // left it waiting.
            setContentLoaded(true);
        }
        else
        {
            Runnable parserRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Double quotes become single quotes and newlines and tabs are removed, so the
                    // XML fits the double-quoted string built in launchAveGenActionInJavascript.
                    // Example: <a name="x"/> becomes <a name='x'/>.
                    String action = genericAction.getActionXml().replace("\"", "\'");
                    action = action.replace("\n", "");
                    action = action.replace("\t", "");
                    launchAveGenActionInJavascript(action);
                }
            };

            _handler.post(parserRunnable);
        }
    }

    @Override
    public void executeGenAction(View sender, AveGenAction genericAction)
    {
        // for WebView, the sender is ignored
        executeGenAction(genericAction);
    }

    @Override
    public void executeGenericParserResult(AveGenAction genericAction, final List<AveActionDescription> actionData)
    {
        // Stub.
    }

    /**
     * Receives the raw string the page passed for a requested afDict key. It is called on _handler
     * by passDictValue.
     */
    public interface DictRequestListener
    {
        @JavascriptInterface
        void onValueRetreived(String value);
    }

    /**
     * Builds, for example with ID 3 and key "score", the call WebViewJsInterface.passDictValue(3,
     * afdp.afDict['score']); stringify wraps the value in JSON.stringify for objects. The key is
     * placed inside single quotes without escaping. The listener is stored before the script runs,
     * so a reply always finds it; it stays stored until the page answers.
     */
    @SuppressLint("UseSparseArrays") // hash map AF
    public void getDictValue(String key, boolean stringify, final DictRequestListener listener)
    {
        Integer reqId;
        // increment _nextRequestId
        synchronized (_nextRequestId)
        {
            // IDs start at 0 and rise by one per request, so replies from separate requests don't
            // get mixed up.
            reqId = _nextRequestId;
            ++_nextRequestId;
        }

        // build the javascript code
        StringBuilder sb = new StringBuilder();
        sb.append("WebViewJsInterface.passDictValue(");
        sb.append(reqId);
        sb.append(", ");
        if (stringify)
        {
            sb.append("JSON.stringify(");
        }
        sb.append("afdp.afDict['");
        sb.append(key);
        sb.append("']");
        if (stringify)
        {
            sb.append(")");
        }
        sb.append(");");

        // save in _requests
        synchronized (_requests)
        {
            _requests.put(reqId, listener);
        }
        // request the evaluation
        ViewUtils.evaluateJavascript(_webView, sb.toString());
    }

    @Override
    public void sendDidSaveScore()
    {
        // Scoreboard listener callback. executeGenAction also calls it when the score is zero or
        // less. It tells the page the score flow is over.
        launchAveGenActionInJavascript("<action targetId='self' name='didSaveScore' />");
    }

    /**
     * Defines three page globals. afdp_android_scroll_test walks up from the element at a point
     * and checks whether an ancestor could scroll by the delta; it tries the scroll, restores it
     * and reports through cb_bool. afdp_android_get_scroll uses afdp.getSublayoutScroll when the
     * page has it. Otherwise the fallback descends first children until one overflows by more than
     * 16 px, subtracts any translate(x, y) on a sublayout-container child, and reports through
     * cb_string, or null when nothing is found.
     */
    private void installTouchHooks()
    {
        ViewUtils.evaluateJavascript(_webView,
                "function afdp_android_scroll_test(touch_x, touch_y, dir_x, dir_y) {" +
                "   var el = document.elementFromPoint(touch_x, touch_y);" +
                "   var result;" +
                "   while(el && !(el instanceof Document)) {" +
                "       result = false;" +
                "       var scrollX = el.scrollLeft;" +
                "       var scrollY = el.scrollTop;" +
                "       var maxScrollX = (el.scrollWidth - el.clientWidth);" +
                "       var maxScrollY = (el.scrollHeight - el.clientHeight);" +
                "       if(dir_x > 0)" +
                "            result = scrollX < 0;" +
                "       else if(dir_x < 0)" +
                "            result = (scrollX + dir_x) > maxScrollX;" +
                "       else if(dir_y < 0)" +
                "            result = scrollY > 0;" +
                "       else if(dir_y > 0)" +
                "            result = (scrollY + dir_y) < maxScrollY;" +
                "       if(result) {" +
                "           el.scrollLeft = Math.min(el.scrollLeft + dir_x, maxScrollX);" +
                "           el.scrollTop = Math.min(el.scrollTop + dir_y, maxScrollY);" +
                "           if(el.scrollLeft != 0 || el.scrollTop != 0) {" +
                "               el.scrollLeft = scrollX;" +
                "               el.scrollTop = scrollY;" +
                "               break;" +
                "           }" +
                "       }" +
                "       el = el.parentNode;" +
                "   }" +
                "   AFAndroidTouchHooks.cb_bool(result);" +
                "   return result;" +
                "};" +

                "var afdp_android_translate_regexp = /translate\\(([0-9\\-\\.]*)(px)?, ([0-9\\-\\.]*)(px)?\\)/;" +
                "function afdp_android_get_scroll(elem_id) {" +
                "\t if(typeof afdp.getSublayoutScroll == 'function') {" +
                "    \tconsole.log('damn it');" +
                "    \tvar result = afdp.getSublayoutScroll(elem_id);" +
                "       AFAndroidTouchHooks.cb_string(" +
                "           \"{'id': \" + elem_id + \", 'scrollLeft': \" + result.scrollLeft + \", 'scrollTop': \" + result.scrollTop +" +
                "           \", 'clientWidth': \" + result.containerWidth + \", 'clientHeight': \" + result.containerHeight +" +
                "           \", 'scrollWidth': \" + result.scrollWidth + \", 'scrollHeight': \" + result.scrollHeight + \"}\");" +
                "    } else {" +
                "    \tafdp_android_get_scroll_old(elem_id);" +
                "    }" +
                "};"
                + "function afdp_android_get_scroll_old(elem_id) {" +
                "    var el = document.getElementById(elem_id);" +
                "    while (el && !(el instanceof Document)) {" +
                "        result = false;" +
                "        var scrollX = el.scrollLeft;" +
                "        var scrollY = el.scrollTop;" +
                "        var maxScrollX = (el.scrollWidth - el.clientWidth);" +
                "        var maxScrollY = (el.scrollHeight - el.clientHeight);" +
                "        if (maxScrollX > 16 || maxScrollY > 16) {" + // Deals with zombie divs due to transform:translate on parent, this detects freshly reloaded divs
                "           break;" +
                "        }" +
                "        el = el.childNodes[0];" +
                "    }" +
                "    if (el && !(el instanceof Document)) {" +
                "        var transformedScrollLeft = el.scrollLeft;" +
                "        var transformedScrollTop = el.scrollTop;" +
                "        for(childId in el.childNodes) {" +
                "           var child = el.childNodes[childId];" +
                "           if(!child || !child.style) continue;" +
                "           if(child.className == 'sublayout-container' && (child.style.transform || child.style.webkitTransform)) {" +
                "               var transform = child.style.transform || child.style.webkitTransform;" +
                "               if(afdp_android_translate_regexp.test(transform)) {" +
                "                   var res = afdp_android_translate_regexp.exec(transform);" +
                "                   transformedScrollLeft -= parseInt(res[1]);" +
                "                   transformedScrollTop -= parseInt(res[3]);" +
                "                   break;" + // Get out
                "               }" +
                "           }" +
                "        }" +
                "        AFAndroidTouchHooks.cb_string(" +
                "            \"{'id': \" + elem_id + \", 'scrollLeft': \" + transformedScrollLeft + \", 'scrollTop': \" + transformedScrollTop +" +
                "            \", 'clientWidth': \" + el.clientWidth + \", 'clientHeight': \" + el.clientHeight +" +
                "            \", 'scrollWidth': \" + el.scrollWidth + \", 'scrollHeight': \" + el.scrollHeight + \"}\");" +
                "    } else {" +
                "        AFAndroidTouchHooks.cb_string(null);" +
                "    }" +
                "};");
    }

    /**
     * A delta with both components under 1, including any negative one, returns true without
     * asking the page; for example (-5, 0) returns true directly. Otherwise the lock is taken, the
     * probe is run, and the result is read after waiting up to 32 ms for cb_bool to release the
     * lock. The lock is always released in finally.
     */
    boolean canContentScroll(float touch_x, float touch_y, float dir_x, float dir_y)
    {
        // check for the presence of any sub-scroller on the screen
        boolean result = true;
        if (dir_x < 1 && dir_y < 1)
            result = true;
        else
        {
            _touchLock.lock();
            ViewUtils.evaluateJavascript(_webView, "afdp_android_scroll_test(" + (int) touch_x + "," + (int) touch_y + "," + (int) dir_x + "," + (int) dir_y + ");");

            try
            {
                // short time deadlock should just prevent scrolling (AF)
                _touchLock.tryLock(32, TimeUnit.MILLISECONDS);
                result = _touchHooks.bool_val;
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            finally
            {
                _touchLock.unlock();
            }
        }
        return result;
    }

    /**
     * A cached value is returned directly. Otherwise the page is asked, the thread yields, and the
     * caller waits up to 8 ms for cb_string before parsing str_val with Gson. The result is cached
     * under the ID the page reported, which callers check against the one they asked for. Any
     * exception in parsing or waiting gives null. The ID is placed inside double quotes without
     * escaping.
     */
    ScrollResult getScroll(String id)
    {
        ScrollResult scroll = _scrollCache.get(id);
        if (scroll == null)
        {
            _touchLock.lock();
            ViewUtils.evaluateJavascript(_webView, "afdp_android_get_scroll(\"" + id + "\");");
            Thread.yield();
            try
            {
                // short time deadlock should just prevent scrolling
                // we need a safe ui thread AF
                _touchLock.tryLock(8, TimeUnit.MILLISECONDS);
                scroll = new Gson().fromJson(_touchHooks.str_val, ScrollResult.class);
                if (scroll != null)
                    _scrollCache.put(scroll.id, scroll);

            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
            finally
            {
                _touchLock.unlock();
            }
        }
        return scroll;
    }

    /**
     * Always sends, even an unchanged value, and records it. onStart uses it so a restarted page
     * hears its state again.
     */
    void forceDispatchVisibilityEventToDom(boolean isVisible)
    {
        _lastDispatchedVisibility = isVisible;
        ViewUtils.evaluateJavascript(_webView, "if(window.hasOwnProperty('afdp') && typeof afdp.setIsVisible == 'function') afdp.setIsVisible(" + isVisible + ");");
    }

    /**
     * Sends only on a change. Example: true then true sends once; a later false sends again.
     */
    void dispatchVisibilityEventToDom(boolean isVisible)
    {
        if (isVisible != _lastDispatchedVisibility)
        {
            _lastDispatchedVisibility = isVisible;
            ViewUtils.evaluateJavascript(_webView, "if(window.hasOwnProperty('afdp') && typeof afdp.setIsVisible == 'function') afdp.setIsVisible(" + isVisible + ");");
        }
    }

    @Override
    public void setVisibility(int visibility)
    {
        // The view's visibility always changes. The DOM hears of it only while started and only on
        // a page that passed the afdp probe.
        super.setVisibility(visibility);
        if (_isStarted && _afdpLibCompliant)
        {
            dispatchVisibilityEventToDom(visibility == View.VISIBLE);
        }
    }
    /**
     * Acts only when the source is an existing directory with an index.html inside. Both paths
     * then get a trailing slash and "index.html" and are written back into the FileSource.
     * Example: "/d/page" with relative "page" becomes "/d/page/index.html" and "page/index.html".
     * A folder without index.html is left unchanged.
     */
    private void addIndexDotHtmlToFileSource(FileSource fileSource)
    {
        String fullPath = fileSource.getAbsoluteFilePath();
        File file = new File(fullPath);
        if (file.isDirectory())
        {
            String absoluteFilePath = fileSource.getAbsoluteFilePath();
            String relativePath = fileSource.getRelativePath();

            // When loading url with WebView, folder should end with a "/"
            if (!absoluteFilePath.endsWith("/"))
            {
                absoluteFilePath = absoluteFilePath + "/";
            }
            if (!relativePath.endsWith("/"))
            {
                relativePath = relativePath + "/";
            }

            // Add index.html to folder
            String indexAbsoluteFilePath = absoluteFilePath + "index.html";
            if (new File(indexAbsoluteFilePath).exists())
            {
                absoluteFilePath = indexAbsoluteFilePath;
                relativePath = relativePath + "index.html";
                fileSource.setRelativePath(relativePath);
                fileSource.setAbsoluteFilePath(absoluteFilePath);
            }
        }
    }

    /**
     * AF specific function that auto-add tincan parameters if _layoutElementDescription is a quizz app
     */
    private void addTinCanHtmlToFileSource(FileSource fileSource)
    {
        // check if it i a quizz app
        String fullPath = fileSource.getAbsoluteFilePath();
        // Applies only to elements with the quizz type ID whose path contains "index.html" and
        // exists on disk at this moment. The connection parameters are appended to the path as
        // they are.
        if ("com.ralvavan.quizz2".equals(_layoutElementDescription.getTypeID()) && fullPath.contains("index.html") && new File(fullPath).exists())
        {
            QuizzConnectionData data = this.getLayoutElementDescription().getReaderSettings().getQuizzConnectionData();
            fullPath = fullPath + data.getQuizzConnectionParams();
            fileSource.setAbsoluteFilePath(fullPath);
            // launch the shared server once, if a controller listener is available
            if (_server == null && this.getLayoutElementDescription().getReaderSettings().getWebServerControllerListener() != null)
            {
                _server = new QuizzWebServer(getContext());
                _server.setWebServerController(this.getLayoutElementDescription().getReaderSettings().getWebServerControllerListener());
                _server.setEndpoint(data.getEndPoint());
                _server.setUserName(data.getUserName());
                _server.setPassword(data.getPassword());
                NanoHTTPD.ServerRunner.run(_server);
            }
        }
    }


}
