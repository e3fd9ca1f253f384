/*
 * Builds and shows a two-button AlertDialog and passes the user's choice to a listener whose calls
 * carry a tag.
 */
package com.ralvavan.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    /**
     * For each dialog the listener gets dialogResponse(true) for the positive button,
     * dialogResponse(false) for the negative one, or dialogCancelled when the dialog is cancelled
     * without a button press.
     */
    public interface SimpleQuestionListener {

        void dialogResponse(boolean response, Object tag);

        void dialogCancelled(Object tag);
    }

    /**
     * Shows a yes/no question; an iconId of 0 shows no icon. The listener gets a null tag.
     */
    public static void showSimpleQuestionDial(Context context, int iconId, String title, String message, String yes,
                                              String no, final SimpleQuestionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tag is always null here, so a listener shared by several dialogs
                        // cannot tell which one answered.
                        listener.dialogResponse(true, null);
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.dialogResponse(false, null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.dialogCancelled(null);
                    }
                });
        // 0 is never a valid resource id, so it is used to mean no icon.
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        // show() must run on the UI thread, with a context that can host a window, such as an
        // Activity.
        builder.show();
    }
}
