/*
 * Builds, once, a bottom-anchored guided navigation bar for the glasspane and lets the guided
 * navigation controller drive it. initView creates the view on its first call and registers the
 * controller from the hosting ReaderActivity as its listener. Every later call returns the same
 * view. After that, the controller calls back through the listener interface to swap the listener,
 * to show or hide this bar's group, and to enable or disable the previous, next, zoom and reflow
 * buttons. Each of those calls is forwarded directly to the view.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.GuidedNavigationController;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.utils.Pixels;

public class OldReadingMotionNavBar extends Glasspane.GlasspaneBar implements GuidedNavigationController.NavigationBarListener {

    protected RMNavigationBar _navBar;
    protected boolean _RTL = false;
    protected GuidedNavigationController _controller;
    protected AVEDocument _document;

    public OldReadingMotionNavBar(@NonNull Glasspane glasspane) {
        super(glasspane, Glasspane.FEATURE_RM_NAVIGATION, Glasspane.GROUP_RM_NAVIGATION);
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument doc, @NonNull ReaderView readerView) {
        // Only the first call builds the view; a later call with another document still returns
        // the bar built for the first one.
        if (_navBar == null) {
            _RTL = doc.isRightToLeftMode();
            _document = doc;
            // The context must be a ReaderActivity, or this cast throws ClassCastException.
            _controller = ((ReaderActivity) context).getReaderGuidedNavigation();
            _navBar = new RMNavigationBar(context, doc.isRightToLeftMode()) {

                {
                    // This runs during the anonymous bar's construction, so it depends on
                    // _controller having been assigned just before.
                    setOnRMNavigationBarListener(_controller);
                }

                @Override
                protected void onAttachedToWindow() {
                    // Attach handling goes to superclassOnAttachedToWindow rather than through the
                    // bar's inherited onAttachedToWindow.
                    super.superclassOnAttachedToWindow();
                }
            };

            // The height is in dips: the document's menu bar height if present, otherwise 44. It
            // is converted to pixels before it is used as the bar's exact height.
            int menuBarHeight = 44;
            if (doc.getMenuBar() != null) {
                menuBarHeight = doc.getMenuBar().getHeight();
            }

            int heightInPixels = Pixels.convertDipsToPixels(context, menuBarHeight);
            _navBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(heightInPixels, View.MeasureSpec.EXACTLY), GlasspaneLayout.LayoutParams.Position.BOTTOM));

        }

        return _navBar;
    }

    @Override
    public View getView() {
        return _navBar;
    }

    @Override
    public void onNewDocumentPosition(int articleIndex, int pageIndex) {

    }

    @Override
    public void setNavigationBarListener(RMNavigationBar.OnRMNavigationBarListener onRMNavigationBarListener) {
        // _navBar is only set by initView, so every forwarding method here needs initView to have
        // run first.
        _navBar.setOnRMNavigationBarListener(onRMNavigationBarListener);
    }

    @Override
    public View getRMNavigationBar() {
        return _navBar;
    }

    @Override
    public void showGuidedNavBar(boolean show) {
        // true selects GROUP_RM_NAVIGATION, the group passed to the constructor; false selects
        // GROUP_NONE.
        getGlasspane().setDesiredGroup(show ? Glasspane.GROUP_RM_NAVIGATION : Glasspane.GROUP_NONE);
    }

    @Override
    public void setPreviousRMButtonEnabled(boolean availablePrevious) {
        // Each enable method passes the controller's availability flag straight to the matching
        // button on the view.
        _navBar.enableGoToPreviousRMButton(availablePrevious);
    }

    @Override
    public void setNextRMButtonEnabled(boolean availableNext) {
        _navBar.enableGoToNextRMButton(availableNext);
    }

    @Override
    public void setDecreaseZoomRMButtonEnabled(boolean availableDecreaseZoom) {
        _navBar.enableDecreaseZoomRMButton(availableDecreaseZoom);
    }

    @Override
    public void setIncreaseZoomRMButtonEnabled(boolean availableIncreaseZoom) {
        _navBar.enableIncreaseZoomRMButton(availableIncreaseZoom);
    }

    @Override
    public void setReflowButtonEnabled(boolean enabled) {
        _navBar.enableGoToReflowButton(enabled);
    }
}
