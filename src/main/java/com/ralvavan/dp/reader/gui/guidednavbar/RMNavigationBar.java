/*
 * Six equally wide buttons share this view as their click listener. onClick tells them apart by
 * identity and forwards the click to the single listener. The enable methods let callers grey out
 * moves, and a disabled button fires no click. Right to left only reverses the order in which the
 * same buttons are added, not what each one does.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;

/**
 * The guided-reading ("reading motion") buttons: previous, next, zoom out, zoom in, reflow and
 * quit, in reading order (reversed right to left).
 */
public class RMNavigationBar extends LinearLayout implements View.OnClickListener {

    public interface OnRMNavigationBarListener {
        void onGoToPreviousRMRequest();

        void onGoToNextRMRequest();

        void onDecreaseZoomRMRequest();

        void onIncreaseZoomRMRequest();

        void onGoToReflowRequest();

        void onQuitRMRequest();
    }

    private OnRMNavigationBarListener _listener;
    private Button _previous;
    private Button _next;
    private Button _decreaseZoom;
    private Button _increaseZoom;
    private Button _reflow;
    private Button _quit;

    public RMNavigationBar(Context context, boolean rtl) {
        super(context);
        setBackgroundColor(0x99000000);
        // All six fields are filled before the array below reads them; newButton takes its context
        // from getContext, which super has already set.
        _previous = newButton(R.string.afdpreader_guided_reading_previous);
        _next = newButton(R.string.afdpreader_guided_reading_next);
        _decreaseZoom = newButton(R.string.afdpreader_guided_reading_zoom_out);
        _increaseZoom = newButton(R.string.afdpreader_guided_reading_zoom_in);
        _reflow = newButton(R.string.afdpreader_guided_reading_reflow);
        _quit = newButton(R.string.afdpreader_guided_reading_quit);
        Button[] buttons = {_previous, _next, _decreaseZoom, _increaseZoom, _reflow, _quit};
        for (int i = 0; i < buttons.length; i++) {
            // A width of 0 with weight 1 splits the bar equally, so on a 600 px bar each button
            // gets 100 px. With rtl, the first view added is quit, so quit ends up leftmost.
            addView(buttons[rtl ? buttons.length - 1 - i : i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    private Button newButton(int text) {
        Button button = new Button(getContext());
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setText(text);
        button.setOnClickListener(this);
        return button;
    }

    public void setOnRMNavigationBarListener(OnRMNavigationBarListener listener) {
        _listener = listener;
    }

    public void enableGoToPreviousRMButton(boolean enable) {
        _previous.setEnabled(enable);
    }

    public void enableGoToNextRMButton(boolean enable) {
        _next.setEnabled(enable);
    }

    public void enableDecreaseZoomRMButton(boolean enable) {
        _decreaseZoom.setEnabled(enable);
    }

    public void enableIncreaseZoomRMButton(boolean enable) {
        _increaseZoom.setEnabled(enable);
    }

    public void enableGoToReflowButton(boolean enable) {
        _reflow.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        // Clicks made while no listener is set are ignored.
        if (_listener == null) {
            return;
        }
        if (v == _previous) {
            _listener.onGoToPreviousRMRequest();
        } else if (v == _next) {
            _listener.onGoToNextRMRequest();
        } else if (v == _decreaseZoom) {
            _listener.onDecreaseZoomRMRequest();
        } else if (v == _increaseZoom) {
            _listener.onIncreaseZoomRMRequest();
        } else if (v == _reflow) {
            _listener.onGoToReflowRequest();
        } else {
            _listener.onQuitRMRequest();
        }
    }

    /**
     * What View does when the bar is attached, without what a subclass adds.
     */
    protected void superclassOnAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
