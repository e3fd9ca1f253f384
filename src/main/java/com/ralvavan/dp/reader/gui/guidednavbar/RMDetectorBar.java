/*
 * A single start button whose click goes to the one listener set through
 * setOnRMDetectorBarListener; clicks made while no listener is set are dropped. The reading
 * direction only decides which side the button sits on.
 */
package com.ralvavan.dp.reader.gui.guidednavbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;

/**
 * The guided-reading ("reading motion") offer: one button that starts guided reading.
 */
public class RMDetectorBar extends LinearLayout {

    public interface OnRMDetectorBarListener {
        void onStartGuidedNavigationRequest();
    }

    private OnRMDetectorBarListener _listener;

    public RMDetectorBar(Context context, boolean rightToLeft) {
        super(context);
        setBackgroundColor(0x99000000);
        // Right to left puts the button at the right edge; either way it is centred vertically.
        setGravity((rightToLeft ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        Button start = new Button(context);
        // Clearing both minimums lets the button be no taller than the bar.
        start.setMinHeight(0);
        start.setMinimumHeight(0);
        start.setText(R.string.afdpreader_guided_reading_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onStartGuidedNavigationRequest();
                }
            }
        });
        addView(start, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnRMDetectorBarListener(OnRMDetectorBarListener listener) {
        _listener = listener;
    }

    /**
     * What View does when the bar is attached, without what a subclass adds.
     */
    protected void superclassOnAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
