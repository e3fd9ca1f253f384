/*
 * Lets the user restore purchases, reset them, or redeem a voucher. onCreate fetches the shared
 * issues service first, because onCreate runs before onCreateView wires the buttons that use it.
 * Restore asks KioskKitController to replay in-app transactions. Once all are restored, it shows a
 * confirmation dialog and refreshes the issues. Reset clears purchases and then user data.
 * showRedeemPopup opens a voucher dialog whose success refreshes the issues and whose failure
 * shows the error text.
 */
package ch.nzz.nzzgeschichte.restore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import ch.nzz.nzzgeschichte.R;
import ch.nzz.nzzgeschichte.RootApplication;
import ch.nzz.nzzgeschichte.issue.service.IssuesService;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskwidgets.redeem.RedeemDialogFragment;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.List;

/**
 * Fragment to restore purchased content
 */
public class RestoreFragment extends Fragment {

    /**
     * Controller for issues.
     */
    protected IssuesService _issuesService;
    /**
     * Button to restore purchased issues.
     */
    protected Button _restoreButton;
    /**
     * Button to reset purchased issue.
     */
    protected Button _resetButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The click handlers built in buildUI call this field later, so it must be set here,
        // before onCreateView.
        _issuesService = RootApplication.getIssuesService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Dynamic getting its layout properties from the specified XML resource
        View rootView = inflater.inflate(R.layout.fragment_restore, container, false);

        buildUI(rootView);

        return rootView;
    }


    /**
     * Build the restore UI.
     */
    private void buildUI(View rootView) {
        // Buttons retrieve the restore components
        _restoreButton = (Button) rootView.findViewById(R.id.restore_button);

        // Both buttons must exist in fragment_restore, or the setOnClickListener calls below fail.
        _resetButton = (Button) rootView.findViewById(R.id.reset_button);

        // Set listener on the button 'Restore'
        _restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                //Listener for all transactions
                KioskKitController.getInstance(getActivity()).restoreInAppTransactions(new KioskKitRestoreTransactionsListener() {
                    @Override
                    public void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError connectionError) {
                    }

                    // Only logs progress; index and total are not shown to the user.
                    @Override
                    public void onTransactionRestoring(TransactionData transactionData, int index, int total) {
                        Log.d("LogDB", "onTransactionRestoring");
                    }

                    @Override
                    public void onAllTransactionsRestored(ConnectionError connectionError) {

                        // The clicked view is captured as final, so its context is available when
                        // this callback runs after the restore finishes.
                        AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                        alert.setTitle("Wiederherstellung abgeschlossen");
                        // The only button just closes the dialog.
                        alert.setPositiveButton(R.string.yesAlertDialog, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // User click confirm the dialog
                                dialog.dismiss();
                            }
                        });
                        alert.show();

                        // The dialog and the refresh happen whatever connectionError holds, so the
                        // issue list is reloaded after every restore attempt.
                        _issuesService.updateIssues();
                        Log.d("LogDB", "onAllTransactionsRestored");

                    }
                });
            }
        });

        // Set listener on the button 'Reset'
        _resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The reset result is only logged; connectionError is not examined.
                KioskKitController.getInstance(getActivity()).resetPurchases(new OnKioskKitPurchasesResetListener() {
                    @Override
                    public void onPurchasesReset(ConnectionError connectionError) {
                        Log.d("LogDB", "reset");
                    }
                });

                // Called right after the reset request rather than inside its callback, so it does
                // not wait for the purchases reset to report back.
                KioskKitController.getInstance(getActivity()).resetUserData();
            }
        });
    }

    /**
     * Show the redeem popup.
     */
    public void showRedeemPopup() {
        // Create an instance of the dialog fragment and show it
        RedeemDialogFragment newFragment = new RedeemDialogFragment();

        // The listener is attached before show, so it is in place for the first voucher the user
        // submits.
        newFragment.setKioskKitVoucherListener(new KioskKitVoucherListener() {
            // Success takes the service from RootApplication instead of the _issuesService field.
            @Override
            public void onUseVoucherCompleted(String voucherCode) {
                // Force refresh issues
                RootApplication.getIssuesService().updateIssues();
            }

            // The error's own message is shown as a long toast, and the dialog is left to the
            // fragment's own handling.
            @Override
            public void onUseVoucherFailed(String voucher, ConnectionError error) {
                // show the error message
                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
        // Requires the fragment to be attached, since getActivity() supplies the fragment manager;
        // the dialog is added under the tag "redeem".
        newFragment.show(getActivity().getSupportFragmentManager(), "redeem");
    }
}
