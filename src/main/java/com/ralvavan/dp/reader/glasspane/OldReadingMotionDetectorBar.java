/*
 * Builds, once, a bottom-anchored detector bar for the glasspane and wires it to the reader's
 * guided navigation controller. initView creates the view on its first call and registers the
 * controller taken from the hosting ReaderActivity as the bar's listener. Later calls return that
 * same view. The controller-facing methods then swap the listener, or ask the glasspane to show
 * either this bar's group or no group.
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
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.utils.Pixels;

public class OldReadingMotionDetectorBar extends Glasspane.GlasspaneBar implements GuidedNavigationController.DetectorBarListener {

    protected RMDetectorBar _detectorBar;
    protected boolean _RTL = false;
    protected GuidedNavigationController _controller;
    protected AVEDocument _document;

    public OldReadingMotionDetectorBar(@NonNull Glasspane glasspane) {
        super(glasspane, Glasspane.FEATURE_RM_DETECTOR, Glasspane.GROUP_RM_DETECTOR);
    }

    @NonNull
    @Override
    public View initView(@NonNull Context context, @Nullable String issueID, @NonNull AVEDocument doc, @NonNull ReaderView readerView) {
        // Only the first call builds the view; later calls ignore their document and context and
        // return the bar built earlier.
        if (_detectorBar == null) {
            _RTL = doc.isRightToLeftMode();
            _document = doc;
            // The context must be a ReaderActivity, or this cast throws ClassCastException.
            _controller = ((ReaderActivity) context).getReaderGuidedNavigation();
            _detectorBar = new RMDetectorBar(context, doc.isRightToLeftMode()) {

                {
                    // This instance initializer runs while the anonymous bar is being constructed,
                    // so _controller must already be assigned on the line before the constructor
                    // call.
                    setOnRMDetectorBarListener(_controller);
                }

                @Override
                protected void onAttachedToWindow() {
                    // Attach handling goes to superclassOnAttachedToWindow rather than through the
                    // bar's inherited onAttachedToWindow.
                    super.superclassOnAttachedToWindow();
                }
            };

            // The height is given in dips: the document's menu bar height when it has one,
            // otherwise 44. It is converted to pixels below.
            int menuBarHeight = 44;
            if (doc.getMenuBar() != null) {
                menuBarHeight = doc.getMenuBar().getHeight();
            }

            int heightInPixels = Pixels.convertDipsToPixels(context, menuBarHeight);
            _detectorBar.setLayoutParams(new GlasspaneLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(heightInPixels, View.MeasureSpec.EXACTLY), GlasspaneLayout.LayoutParams.Position.BOTTOM));
        }

        return _detectorBar;
    }

    @Override
    public View getView() {
        return _detectorBar;
    }

    @Override
    public void onNewDocumentPosition(int articleIndex, int pageIndex) {

    }

    @Override
    public void setDetectorBarListener(RMDetectorBar.OnRMDetectorBarListener onRMDetectorBarListener) {
        // _detectorBar is only assigned in initView, so this relies on initView having run first.
        _detectorBar.setOnRMDetectorBarListener(onRMDetectorBarListener);
    }

    @Override
    public View getRMDetectorBar() {
        return _detectorBar;
    }

    @Override
    public void showDetectorGuidedNavBar(boolean show) {
        // GROUP_RM_DETECTOR is the group this bar registered with in its constructor, so true
        // selects this bar and false selects no group.
        getGlasspane().setDesiredGroup(show ? Glasspane.GROUP_RM_DETECTOR : Glasspane.GROUP_NONE);
    }
}
