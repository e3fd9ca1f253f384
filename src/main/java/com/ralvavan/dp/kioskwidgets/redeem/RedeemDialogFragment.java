/*
 * Builds a plain alert dialog around a single text field. The positive button sends the trimmed
 * code to the kiosk kit together with whatever voucher listener was set beforehand, and cancel
 * just dismisses. The listener is kept only in a field and is not saved with the fragment, so
 * after the fragment is recreated it is null unless set again.
 */
package com.ralvavan.dp.kioskwidgets.redeem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskwidgets.R;

/**
 * Asks for a voucher code and redeems it through the kiosk kit; the voucher listener hears the
 * result.
 */
public class RedeemDialogFragment extends DialogFragment {

    protected KioskKitVoucherListener _kioskKitVoucherListener;

    public void setKioskKitVoucherListener(KioskKitVoucherListener kioskKitVoucherListener) {
        _kioskKitVoucherListener = kioskKitVoucherListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the button callback can read the field's text at the moment of the click.
        final EditText code = new EditText(getActivity());
        code.setHint(R.string.afdpkw_voucher_code);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.afdpkw_redeem_voucher)
                .setView(code)
                .setPositiveButton(R.string.afdpkw_redeem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming drops surrounding spaces, such as those picked up when pasting
                        // a code.
                        KioskKitController.getInstance(getActivity()).requestUseVoucher(code.getText().toString().trim(),
                                _kioskKitVoucherListener);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
