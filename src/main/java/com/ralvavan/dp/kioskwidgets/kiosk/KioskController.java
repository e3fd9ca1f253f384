/*
 * Base for the kiosk controllers. The constructor stores the context and fetches the kiosk kit's
 * shared controller. Subclasses override only the lifecycle hooks they need, and dialogs go to an
 * optional listener that is set after construction.
 */
package com.ralvavan.dp.kioskwidgets.kiosk;

import android.content.Context;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.utils.DialogUtils;

/**
 * Base of the kiosk controllers: each works through the kiosk kit, follows the lifecycle of what
 * uses it, and has its dialogs shown by a KioskDialogListener.
 */
public abstract class KioskController {

    protected Context _context;

    protected KioskKitController _kkController;

    protected KioskDialogListener _kioskDialogListener;

    public KioskController(Context context) {
        _context = context;
        // Fetched once per controller; subclasses reach the kit through this field.
        _kkController = KioskKitController.getInstance(context);
    }

    /**
     * These hooks are empty, so a subclass overrides only the lifecycle steps it cares about.
     */
    public void onStart() {
    }

    public void onStop() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Passing null stops the controller from showing dialogs.
     */
    public void setKioskDialogListener(KioskDialogListener kioskDialogListener) {
        _kioskDialogListener = kioskDialogListener;
    }

    /**
     * Has the dialog listener show the dialog; without one, nothing is shown.
     */
    protected void performShowInfoDialog(int iconResId, String title, String message, DialogUtils.SimpleQuestionListener listener) {
        if (_kioskDialogListener != null) {
            _kioskDialogListener.showInfoDialog(iconResId, title, message, listener);
        }
    }
}
