/*
 * Shows the platform clear icon as the end compound drawable whenever the field holds text. A
 * touch that ends over the icon empties the field.
 */
package com.ralvavan.utils.widgets;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * A text field with a clear button at its end while it holds text; a tap on the button empties it.
 */
public class ClearableEditText extends EditText {

    public ClearableEditText(Context context) {
        super(context);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Resource id 0 removes the drawable when the text becomes empty.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, text.length() > 0 ? android.R.drawable.ic_menu_close_clear_cancel : 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getTotalPaddingRight includes the drawable's width, so an x beyond width minus that
        // value lies on the icon. Only ACTION_UP clears the text, and returning true consumes the
        // event.
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0 && event.getX() >= getWidth() - getTotalPaddingRight()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
