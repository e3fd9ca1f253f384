/*
 * Callback through which kiosk controllers hand dialog display to their screen.
 */
package com.ralvavan.dp.kioskwidgets.kiosk;

import com.ralvavan.utils.DialogUtils;

/**
 * Shows the dialogs a kiosk controller asks for, in the screen that uses the controller.
 */
public interface KioskDialogListener {

    /**
     * Called only when a controller has a listener set. The question listener is passed through
     * unchanged.
     */
    void showInfoDialog(int iconResId, String title, String message, DialogUtils.SimpleQuestionListener listener);
}
