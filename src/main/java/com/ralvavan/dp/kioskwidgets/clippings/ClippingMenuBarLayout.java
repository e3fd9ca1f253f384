/*
 * A LinearLayout of image buttons that each get a picture file from a listener and then either
 * save it or hand it to a share service. Every child has a string key in _viewKeys, stored at the
 * same position as the child. Every add and remove path is overridden to keep that list in step,
 * so buttons can be removed by button type or by key. The typed addView overloads build a
 * ShareButton, store the type's name as its tag, and go through the overridden three-argument
 * addView, which reads that tag. A click disables the button, runs the listener on a worker
 * thread, and posts the re-enable back to the view.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.media.BitmapWrapper;
import com.ralvavan.utils.share.DefaultShare;
import com.ralvavan.utils.share.IShare;
import com.ralvavan.utils.share.ShareServiceFactory;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ClippingMenuBarLayout extends LinearLayout {

    /**
     * Tag id under which each child carries its key string; the overridden addView reads it to
     * fill _viewKeys.
     */
    public static final int SHAREVIEW_TAG_KEY = R.id.afau_clipping_menubar_element_tag;

    public enum DefaultButtonType {
        TYPE_SHARE_FACEBOOK, TYPE_SHARE_TWITTER, TYPE_SHARE_MAIL, TYPE_SAVE_FILE, TYPE_SHARE_ALL;

        /**
         * Maps a button type to its drawable. ShareButton calls this only when the caller passed
         * -1 as the resource id.
         */
        public static int getDefaultIconeRessource(DefaultButtonType type) {
            int result = -1;
            switch (type) {
                case TYPE_SAVE_FILE:
                    result = R.drawable.afau_clipping_save_button;
                    break;
                case TYPE_SHARE_FACEBOOK:
                    result = R.drawable.afau_clipping_share_facebook_button;
                    break;
                case TYPE_SHARE_TWITTER:
                    result = R.drawable.afau_clipping_share_twitter_button;
                    break;
                case TYPE_SHARE_MAIL:
                    result = R.drawable.afau_clipping_share_mail_button;
                    break;
                case TYPE_SHARE_ALL:
                    result = R.drawable.afau_clipping_moveto_button;
                    break;
            }
            return result;
        }
    }

    /**
     * Callbacks run on a worker thread when a button is clicked. onTakePicture comes first; for
     * share types with a share object, getShareBody, getShareSubject and getShareURL follow in
     * that order.
     */
    public interface OnShareButtonListener {
        public File onTakePicture(DefaultButtonType type);
        public String getShareURL(DefaultButtonType type);
        public String getShareSubject(DefaultButtonType type);
        public String getShareBody(DefaultButtonType type);
    }

    // Keys of the child views, kept in the same order as the children
    List<String> _viewKeys = new LinkedList<String>();
    /**
     * Listener given to buttons built by the overloads that take no listener. Each button copies
     * the reference when it is built, so changing this later does not affect existing buttons.
     */
    public OnShareButtonListener _shareButtonsListener;

    public ClippingMenuBarLayout(Context context, OnShareButtonListener shareListener) {
        this(context);
        _shareButtonsListener = shareListener;
    }

    public ClippingMenuBarLayout(Context context) {
        super(context);
    }

    public ClippingMenuBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public ClippingMenuBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    class ShareButton extends ImageView {

        OnShareButtonListener _listener;
        DefaultButtonType _service;
        IShare _share;
        BitmapWrapper _bitmapWrapper;

        public ShareButton(Context context, int ressourceId, DefaultButtonType service, OnShareButtonListener listener) {
            super(context);
            // A resource id of -1 means use the default icon for the service.
            int icone = ressourceId != -1 ? ressourceId : DefaultButtonType.getDefaultIconeRessource(service);
            _listener = listener;
            _service = service;
            _bitmapWrapper = new BitmapWrapper(context, icone, new BitmapWrapper.SimpleImageViewProviderListener(this));
            _bitmapWrapper.load();

            // For TYPE_SAVE_FILE this leaves _share null, and the click handler then skips
            // posting.
            initializeIShare(service);

            setLayoutParams(createLayoutParams());
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener a click does nothing, and the button stays enabled.
                    if (_listener != null) {
                        // Disabling stops a second click from starting another worker thread while
                        // one is still running.
                        setEnabled(false);
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs off the UI thread, so the listener may block; the returned
                                // file becomes the share attachment.
                                File file = _listener.onTakePicture(_service);
                                if (DefaultButtonType.TYPE_SAVE_FILE != _service && _share != null) {
                                    Uri fileUri = Uri.fromFile(file);
                                    String body = _listener.getShareBody(_service);
                                    String subject = _listener.getShareSubject(_service);
                                    String url = _listener.getShareURL(_service);
                                    _share.post(body, subject, url, fileUri, null);
                                } else if (DefaultButtonType.TYPE_SAVE_FILE == _service) {
                                    // The Toast is posted so that it is shown on the UI thread
                                    // rather than the worker thread.
                                    ShareButton.this.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    ShareButton.this.getContext(),
                                                    R.string.afau_clipping_saved,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                // Re-enabling is posted to the UI thread after either branch. An
                                // exception thrown by the listener ends the thread before this
                                // point, and the button stays disabled.
                                ShareButton.this.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ShareButton.this.setEnabled(true);
                                    }
                                });
                            }
                        });

                        thread.start();
                    }
                }
            });
        }

        protected LayoutParams createLayoutParams() {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // 15 dp of margin on the left and right, converted to pixels for the current display.
            params.setMargins(Pixels.convertDipsToPixels(getContext(), 15), 0, Pixels.convertDipsToPixels(getContext(), 15), 0);
            return params;
        }

        protected void initializeIShare(DefaultButtonType service) {
            // The context must be an Activity because of this cast. A DefaultShare is built for
            // every type, and for TYPE_SAVE_FILE it is dropped straight away.
            _share = new DefaultShare((Activity) getContext());
            switch (service) {
                case TYPE_SAVE_FILE:
                    _share = null;
                    break;
                case TYPE_SHARE_FACEBOOK:
                    ((DefaultShare) _share).addShareService(ShareServiceFactory.ShareServiceEnum.FACEBOOK);
                    break;
                case TYPE_SHARE_TWITTER:
                    ((DefaultShare) _share).addShareService(ShareServiceFactory.ShareServiceEnum.TWITTER);
                    break;
                case TYPE_SHARE_MAIL:
                    ((DefaultShare) _share).addShareService(ShareServiceFactory.ShareServiceEnum.GMAIL);
                    break;
                case TYPE_SHARE_ALL:
                    ((DefaultShare) _share).addShareService(ShareServiceFactory.ShareServiceEnum.ALL);
                    break;
            }
        }

    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        // ViewGroup routes its other addView variants here, so views added by any path get their
        // key from the SHAREVIEW_TAG_KEY tag.
        addView(child, index, params, (String) child.getTag(SHAREVIEW_TAG_KEY));
    }

    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params, String key) {
        super.addView(child, index, params);
        // A negative index appends, which matches what the superclass does. With no key, the index
        // and the view id are concatenated: index -1 and id 42 give "-142".
        _viewKeys.add(index < 0 ? _viewKeys.size() : index, key == null ? index + "" + child.getId() : key);
    }

    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);
        // Removes the key at the same position as the removed child.
        _viewKeys.remove(index);
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        _viewKeys.clear();
    }

    @Override
    public void removeView(View view) {
        // The index is looked up before the superclass removes the view, because afterwards the
        // view is no longer a child.
        _viewKeys.remove(indexOfChild(view));
        super.removeView(view);
    }

    @Override
    public void removeViews(int start, int count) {
        // Removes at start on every pass because the list shifts down each time. The count is
        // capped by the child count: start 1, count 5 with 3 children runs for i = 1 and 2, so two
        // keys are removed.
        for (int i = start; i >= 0 && i < start + count && i < getChildCount(); i++) {
            _viewKeys.remove(start);
        }
        super.removeViews(start, count);
    }

    @Override
    public void removeAllViewsInLayout() {
        super.removeAllViewsInLayout();
        _viewKeys.clear();
    }

    @Override
    public void removeViewInLayout(View view) {
        _viewKeys.remove(indexOfChild(view));
        super.removeViewInLayout(view);
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        for (int i = start; i >= 0 && i < start + count && i < getChildCount(); i++) {
            _viewKeys.remove(start);
        }
        super.removeViewsInLayout(start, count);
    }

    /**
     * Matches buttons added through the typed overloads, since those tag with element.name(). Only
     * the first match is removed, and an absent type does nothing.
     */
    public void removeView(DefaultButtonType element) {
        if (_viewKeys.contains(element.name())) {
            int index = _viewKeys.indexOf(element.name());
            removeViewAt(index);
        }
    }

    public void removeViewByKey(String key) {
        if (_viewKeys.contains(key)) {
            int index = _viewKeys.indexOf(key);
            removeViewAt(index);
        }
    }

    /**
     * -1 selects the type's default icon.
     */
    public void addView(DefaultButtonType element) {
        addView(element, -1);
    }

    public void addViewAtPosition(DefaultButtonType element, int index) {
        addView(element, -1, index);
    }

    public void addView(DefaultButtonType element, int ressourceId) {
        // Uses the layout's listener as it is at this moment.
        ShareButton button = new ShareButton(getContext(), ressourceId, element, _shareButtonsListener);
        button.setTag(SHAREVIEW_TAG_KEY, element.name());
        addView(button);
    }

    public void addView(DefaultButtonType element, int ressourceId, int index) {
        ShareButton button = new ShareButton(getContext(), ressourceId, element, _shareButtonsListener);
        button.setTag(SHAREVIEW_TAG_KEY, element.name());
        addView(button, index);
    }

    public void addView(DefaultButtonType element, OnShareButtonListener listener) {
        addView(element, -1, listener);
    }

    public void addViewAtPosition(DefaultButtonType element, int index, OnShareButtonListener listener) {
        addView(element, -1, index, listener);
    }

    public void addView(DefaultButtonType element, int ressourceId, OnShareButtonListener listener) {
        ShareButton button = new ShareButton(getContext(), ressourceId, element, listener);
        button.setTag(SHAREVIEW_TAG_KEY, element.name());
        addView(button);
    }

    public void addView(DefaultButtonType element, int ressourceId, int index, OnShareButtonListener listener) {
        ShareButton button = new ShareButton(getContext(), ressourceId, element, listener);
        button.setTag(SHAREVIEW_TAG_KEY, element.name());
        addView(button, index);
    }

    /**
     * The key is stored as the tag so the overridden addView picks it up; a null key falls back to
     * the index-and-id form.
     */
    public void addView(View view, String key) {
        view.setTag(SHAREVIEW_TAG_KEY, key);
        addView(view);
    }

    public OnShareButtonListener getShareButtonsListener() {
        return _shareButtonsListener;
    }

    public void setShareButtonsListener(OnShareButtonListener shareButtonsListener) {
        _shareButtonsListener = shareButtonsListener;
    }

    /**
     * Adds four buttons in the order save, mail, Facebook, Twitter; TYPE_SHARE_ALL is not
     * included.
     */
    public static ClippingMenuBarLayout createDefaultMenuBar(Context context, OnShareButtonListener shareClippingListener) {
        ClippingMenuBarLayout menuBar = new ClippingMenuBarLayout(context);
        menuBar.setShareButtonsListener(shareClippingListener);
        menuBar.addView(DefaultButtonType.TYPE_SAVE_FILE);
        menuBar.addView(DefaultButtonType.TYPE_SHARE_MAIL);
        menuBar.addView(DefaultButtonType.TYPE_SHARE_FACEBOOK);
        menuBar.addView(DefaultButtonType.TYPE_SHARE_TWITTER);
        return menuBar;
    }
}
