/*
 * Builds the reader's top menu strip once, keeps it, and on each fade-in shows only the buttons
 * whose target bar the glasspane holds at that moment. Four buttons broadcast a request through
 * DispatchListenersManager: toggle the thumbnails, toggle search, show bookmarks and toggle debug.
 * A listener registered for that interface then acts on it. The guided-reading button instead
 * calls the ReaderActivity directly. initView must run before onFadeIn, because onFadeIn reads the
 * button fields that initView fills, and getView returns null until then.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.OnShowBookmarkRequest;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.Pixels;

/**
 * The reader's menu bar, at the top: buttons opening the page thumbnails, the search, the
 * annotations, the debug panel and the guided reading's detector bar, each shown only when the
 * glasspane has the bar that answers it.
 */
public class OldMenuBar extends Glasspane.GlasspaneBar {

    /**
     * A request, sent through DispatchListenersManager, to open or close the page thumbnails.
     */
    public interface OnThumbnailsBrowserRequest {
        /**
         * Flips the thumbnails between shown and hidden; this is the only request the pages button
         * sends.
         */
        void onToggleThumbnailsBrowserRequest();

        /**
         * Puts the thumbnails into a given state, with or without animation; nothing in this class
         * sends it.
         */
        void onSetThumbnailsBrowserStateRequest(boolean shown, boolean animated);
    }

    /**
     * Created once by initView and reused afterwards; until then it is null, which is also what
     * getView returns.
     */
    protected LinearLayout _menuBar;
    protected Button _pagesButton;
    protected Button _searchButton;
    protected Button _annotationsButton;
    protected Button _debugButton;
    protected Button _guidedReadingButton;

    public OldMenuBar(@NonNull Glasspane glasspane) {
        // Registers under the menu feature in the default group, which is how the glasspane can
        // look this bar up by feature ID.
        super(glasspane, Glasspane.FEATURE_MENU, Glasspane.GROUP_DEFAULT);
    }

    @Override
    public View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument doc, @NonNull ReaderView readerView) {
        // Builds only on the first call: a later call returns the same bar and ignores its new
        // context, issue ID and document, so the first document fixes the height.
        if (_menuBar == null) {
            _menuBar = new LinearLayout(context);
            _menuBar.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            _menuBar.setBackgroundColor(0x99000000);
            // Taps between the buttons stay on the bar.
            _menuBar.setClickable(true);
            // Buttons are added left to right in this order, and the bar's right gravity packs
            // them against the right edge. All of them start visible until onFadeIn hides those
            // with no target bar.
            _pagesButton = addButton(context, R.string.afdpreader_menu_pages, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event names the listener interface by its class, and dispatch says what
                    // to call on a listener of that interface.
                    DispatchListenersManager.getInstance().perform(new DispatchEvent<OnThumbnailsBrowserRequest>(OnThumbnailsBrowserRequest.class) {
                        @Override
                        public void dispatch(OnThumbnailsBrowserRequest listener) {
                            listener.onToggleThumbnailsBrowserRequest();
                        }
                    });
                }
            });
            _searchButton = addButton(context, R.string.afdpreader_menu_search, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DispatchListenersManager.getInstance().perform(new DispatchEvent<OnSearchRequest>(OnSearchRequest.class) {
                        @Override
                        public void dispatch(OnSearchRequest listener) {
                            listener.toggleSearch();
                        }
                    });
                }
            });
            _annotationsButton = addButton(context, R.string.afdpreader_menu_annotations, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DispatchListenersManager.getInstance().perform(new DispatchEvent<OnShowBookmarkRequest>(OnShowBookmarkRequest.class) {
                        @Override
                        public void dispatch(OnShowBookmarkRequest listener) {
                            listener.show();
                        }
                    });
                }
            });
            _debugButton = addButton(context, R.string.afdpreader_menu_debug, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DispatchListenersManager.getInstance().perform(new DispatchEvent<OnDebugRequest>(OnDebugRequest.class) {
                        @Override
                        public void dispatch(OnDebugRequest listener) {
                            listener.toggleDebug();
                        }
                    });
                }
            });
            // Unlike the other buttons, this one does not broadcast. It casts the button's context
            // to ReaderActivity, so the bar must be built with that activity as its context or the
            // tap throws a ClassCastException.
            _guidedReadingButton = addButton(context, R.string.afdpreader_guided_reading_start, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ReaderActivity) v.getContext()).getReaderGuidedNavigation().showDetectorBar(true);
                }
            });
            // The height of the document's menu bar, else 44 dip.
            int height = Pixels.convertDipsToPixels(context, doc.getMenuBar() != null ? doc.getMenuBar().getHeight() : 44);
            // Full width, placed at the top of the glasspane layout; for example, 44 dip on a
            // density-2 screen is 88 px.
            _menuBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, GlasspaneLayout.LayoutParams.Position.TOP));
        }
        return _menuBar;
    }

    private Button addButton(Context context, int text, View.OnClickListener listener) {
        Button button = new Button(context);
        // Both minimums are cleared so the button can shrink to the bar's height: setMinHeight
        // belongs to TextView and setMinimumHeight to View.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setText(text);
        button.setOnClickListener(listener);
        // Each button wraps its text in width and fills the bar's height. It needs _menuBar to
        // exist already, so only initView may call this.
        _menuBar.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return button;
    }

    @Override
    public View getView() {
        return _menuBar;
    }

    @Override
    public void onFadeIn(boolean fadeStart) {
        // The other bars are all built by now.
        if (fadeStart) {
            // Runs only at the start of the fade, so the buttons are settled before the bar
            // becomes visible.
            boolean thumbnails = false;
            // Found by type rather than by feature ID, unlike the other buttons; one thumbnails
            // bar among the current bars is enough to show the pages button.
            for (Glasspane.GlasspaneBar bar : getGlasspane()._currentBars) {
                thumbnails |= bar instanceof DocumentThumbnailsBrowserBar;
            }
            _pagesButton.setVisibility(thumbnails ? View.VISIBLE : View.GONE);
            // A feature with no bar hides its button with GONE rather than INVISIBLE, so the
            // remaining buttons close up against the right edge without leaving gaps.
            _searchButton.setVisibility(getGlasspane().getBarByFeatureID(Glasspane.FEATURE_SEARCH) != null ? View.VISIBLE : View.GONE);
            _annotationsButton.setVisibility(getGlasspane().getBarByFeatureID(AnnotationBar.FEATURE_ANNOTATIONS) != null ? View.VISIBLE : View.GONE);
            _debugButton.setVisibility(getGlasspane().getBarByFeatureID(Glasspane.FEATURE_DEBUG) != null ? View.VISIBLE : View.GONE);
            _guidedReadingButton.setVisibility(getGlasspane().getBarByFeatureID(Glasspane.FEATURE_RM_DETECTOR) != null ? View.VISIBLE : View.GONE);
        }
    }
}
