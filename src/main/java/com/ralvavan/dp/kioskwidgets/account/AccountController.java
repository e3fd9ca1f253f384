/*
 * Drives account linking for the kiosk widgets. UI listeners send link and unlink actions back
 * here through AccountActionListener; this controller forwards them to KioskKitController and
 * relays its connection callbacks to every AccountControllerListener. Email, password and the
 * mail-format flag are kept in fields because one request passes through several callbacks:
 * linkOrCreateAccount, then lookUpUserAccount, then onAccountFounded, which either links or asks
 * to create, then onAccountCreated, which links, then onAccountLinked. TouchLocker is locked when
 * a link, lookup or unlink starts, and it is released in onAccountLinked, onAccountUnlinked, a
 * failed creation or a declined dialog.
 */
package com.ralvavan.dp.kioskwidgets.account;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.DialogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountController extends KioskController implements AccountActionListener, KioskKitConnectionListener {
    /**
     * A copy-on-write list lets the perform methods iterate while a listener adds or removes
     * itself during a callback, without a ConcurrentModificationException.
     */
    protected CopyOnWriteArrayList<AccountControllerListener> _accountLayoutlistener;

    /**
     * The three fields below hold the request that is in progress, so later callbacks and the
     * create dialog can reuse it; they are cleared only after a successful unlink.
     */
    protected boolean _checkMailFormat;
    protected String _email;
    protected String _password;

    public AccountController(Context context) {
        super(context);
        _accountLayoutlistener = new CopyOnWriteArrayList<AccountControllerListener>();
    }

    /**
     * Init the controller
     *
     * @param accountControllerListener listener
     * @param dialogListener dialogListener
     * @category UI
     */
    public void initialize(AccountControllerListener accountControllerListener, KioskDialogListener dialogListener) {
        this.addAccountControllerListener(accountControllerListener);
        this.setKioskDialogListener(dialogListener);
        // Attaches the connection callbacks at once, before the first onResume.
        _kkController.addKioskKitConnectionListener(this);
    }

    /**
     * Add a listener
     *
     * @param accountControllerListener accountControllerListener
     * @category UI
     */
    public void addAccountControllerListener(AccountControllerListener accountControllerListener) {
        if (accountControllerListener != null) {
            // Makes the link two-way: the listener's UI actions come back through onLinkAccount
            // and onUnlinkAccount.
            accountControllerListener.addAccountActionListener(this);
        }
        // The contains check stores each listener once, so each one is notified only once per
        // event.
        if (!_accountLayoutlistener.contains(accountControllerListener)) {
            _accountLayoutlistener.add(accountControllerListener);
        }
    }

    /**
     * Remove an account controller listener
     *
     * @category UI
     */
    public void removeAccountControllerListener(AccountControllerListener accountControllerListener) {
        if (accountControllerListener != null) {
            accountControllerListener.addAccountActionListener(null);
        }
        _accountLayoutlistener.remove(accountControllerListener);
    }

    // ///////////////////////////////////////////////////////
    //
    // LIFE CYCLE MANAGEMENT
    //
    // ///////////////////////////////////////////////////////

    @Override
    public void onStart() {
        // do nothing
    }

    @Override
    public void onStop() {
        // do nothing
    }

    /**
     * OnResume, add connection listener
     *
     * @category UI
     */
    @Override
    public void onResume() {
        // Paired with onPause, so this controller gets connection callbacks only while the screen
        // is resumed.
        _kkController.addKioskKitConnectionListener(this);
    }

    /**
     * OnPause, remove connection listener
     *
     * @category UI
     */
    @Override
    public void onPause() {
        _kkController.removeKioskKitConnectionListener(this);
    }

    // ///////////////////////////////////////////////////////
    //
    // LINK/UNLINK ACCOUNT MANAGEMENT
    //
    // ///////////////////////////////////////////////////////

    public void linkDeviceWithUser(String email, String password) {
        // Links without asking for a mail-format check.
        this.linkDeviceWithUser(email, password, false);
    }

    /**
     * Link an account to this device
     *
     * @param email login
     * @param password password
     * @param checkMailFormat check the format of the mail ?
     * @category UI
     */
    public void linkDeviceWithUser(String email, String password, boolean checkMailFormat) {
        // The lock stays in place until onAccountLinked reports the outcome.
        TouchLocker.getInstance().lock();

        this._email = email;
        this._password = password;
        this._checkMailFormat = checkMailFormat;

        _kkController.linkDeviceWithUser(this._email, this._password);
    }

    /**
     * Look up an account, then link it or offer to create it
     *
     * @param email login
     * @param password password
     * @param checkMailFormat check the format of the mail ?
     * @category UI
     */
    public void linkOrCreateAccount(String email, String password, boolean checkMailFormat) {

        TouchLocker.getInstance().lock();

        this._email = email;
        this._password = password;
        this._checkMailFormat = checkMailFormat;

        // The answer comes to onAccountFounded, which reads the credentials stored just above.
        _kkController.lookUpUserAccount(this._email);
    }

    /**
     * Ask the user to confirm unlinking this device
     *
     * @category UI
     */
    public void promptUnlink() {
        // Yes unlinks the device; No or dismissing the dialog unlocks and reports
        // UserCancelNoError, so listeners can tell a cancellation apart from a failure.
        performShowInfoDialog(android.R.drawable.ic_dialog_alert,
                AccountController.this._context.getResources().getString(R.string.account),
                AccountController.this._context.getResources().getString(R.string.do_you_want_to_unlink_this_device_from_this_account__),
                new DialogUtils.SimpleQuestionListener() {

                    @Override
                    public void dialogResponse(boolean isYesResponse, Object tag) {
                        if (isYesResponse) {
                            unlinkDeviceWithUser();
                        } else {
                            TouchLocker.getInstance().unlock();
                            performAccountUnlinked(ConnectionErrorFactory.getInstance(AccountController.this._context).getError(
                                    ConnectionError.ConnectionErrorType.UserCancelNoError));
                        }
                    }

                    @Override
                    public void dialogCancelled(Object tag) {
                        TouchLocker.getInstance().unlock();
                        performAccountUnlinked(ConnectionErrorFactory.getInstance(AccountController.this._context).getError(
                                ConnectionError.ConnectionErrorType.UserCancelNoError));
                    }
                });
    }

    /**
     * Unlink user to this device
     *
     * @category UI
     */
    public void unlinkDeviceWithUser() {
        TouchLocker.getInstance().lock();
        // Cancel all tasks, including download.
        this.cancelAllTasks();

        // The result comes back in onAccountUnlinked, which releases the lock.
        _kkController.unlinkDeviceWithUser();
    }

    /**
     * Switch off / on the remember me option
     *
     * @param rememberUserDatas remember ?
     * @category UI
     */
    public void setUserDataPersistent(boolean rememberUserDatas) {
        _kkController.setIsUserDataPersistent(rememberUserDatas);
    }

    /**
     * Kiosk Kit Listener
     */
    @Override
    public void onAccountLinked(KioskKitController kioskKitController, String user, ConnectionError error) {
        // On any error type the user is passed as null, so listeners see a user only when linking
        // succeeded.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            this.performAccountLinked(user, error);
        } else {
            this.performAccountLinked(null, error);
        }
        TouchLocker.getInstance().unlock();
    }

    @Override
    public void onAccountUnlinked(KioskKitController kioskKitController, ConnectionError error) {

        // Only a successful unlink clears the stored credentials; after a failed unlink they are
        // still there.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            this.performAccountUnlinked(error);
            this._password = null;
            this._email = null;
            this._checkMailFormat = false;
        } else {
            this.performAccountUnlinked(error);
        }

        TouchLocker.getInstance().unlock();
    }

    @Override
    public void onAccountFounded(KioskKitController kioskKitController, boolean founded) {
        // The touch lock taken by linkOrCreateAccount stays in place through the link or the
        // create dialog that follows.
        if (founded) {
            _kkController.linkDeviceWithUser(this._email, this._password);
        } else {
            createAccount();
        }
    }

    // ///////////////////////////////////////////////////////
    //
    // CREATE ACCOUNT MANAGEMENT
    //
    // ///////////////////////////////////////////////////////

    public void createAccountWithNoPreviousDialog(String email, String password, boolean checkMailFormat) {
        // No touch lock and no confirmation dialog here; success still goes through
        // onAccountCreated, which links the new account.
        this._email = email;
        this._password = password;
        this._checkMailFormat = checkMailFormat;

        _kkController.createUserAccount(this._email, this._password, this._checkMailFormat);
    }

    private void createAccount() {
        createAccount(_email, _password);
    }

    /**
     * The Yes branch creates the account from the stored _email, _password and _checkMailFormat
     * fields.
     */
    public void createAccount(String email, String password) {
        performShowInfoDialog(android.R.drawable.ic_dialog_alert, AccountController.this._context.getResources().getString(R.string.new_account),
                AccountController.this._context.getResources().getString(
                        R.string.this_account_doest_not_exists__do_you_want_to_create_it_and_link_this_device__),
                new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse(boolean isYesResponse, Object tag) {
                        if (isYesResponse) {
                            _kkController.createUserAccount(AccountController.this._email, AccountController.this._password, AccountController.this._checkMailFormat);
                        } else {
                            TouchLocker.getInstance().unlock();
                            performAccountLinked(null, ConnectionErrorFactory.getInstance(AccountController.this._context)
                                    .getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                        }
                    }

                    @Override
                    public void dialogCancelled(Object tag) {
                        TouchLocker.getInstance().unlock();
                        performAccountLinked(null, ConnectionErrorFactory.getInstance(AccountController.this._context)
                                .getError(ConnectionError.ConnectionErrorType.UserCancelNoError));
                    }
                });
    }

    @Override
    public void onAccountCreated(KioskKitController kioskKitController, ConnectionError error) {

        // On success the lock is kept, because the chained link ends in onAccountLinked, which
        // unlocks; on failure it is released here and the failure is reported with a null user.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            // Force to Link the account
            _kkController.linkDeviceWithUser(this._email, this._password);
        } else {
            TouchLocker.getInstance().unlock();
            this.performAccountLinked(null, error);
        }
    }

    // ///////////////////////////////////////////////////////
    //
    // EXTERNALS THINGS
    //
    // ///////////////////////////////////////////////////////

    /**
     * Get account name
     *
     * @return account
     */
    public String getAccountName() {
        return _kkController.getLinkedLogin();
    }

    public String getAccountMetadatas() {
        return _kkController.getAccountMetadatas();
    }

    /**
     * Link account action listener, triggered by the UI
     */
    @Override
    public void onLinkAccount(String password, String login, boolean checkMailFormat) {
        // The callback passes the password before the login; the arguments are reordered here to
        // match linkDeviceWithUser(email, password, ...).
        linkDeviceWithUser(login, password, checkMailFormat);
    }

    /**
     * Unlink action listener, trigged by the UI
     */
    @Override
    public void onUnlinkAccount() {
        promptUnlink();
    }

    protected void performAccountLinked(String user, ConnectionError error) {
        // The null check skips a null entry, which addAccountControllerListener can store when it
        // is given null.
        for (AccountControllerListener listener : _accountLayoutlistener) {
            if (listener != null) {
                listener.onAccountLinked(user, error);
            }
        }
    }

    protected void performAccountUnlinked(ConnectionError error) {
        for (AccountControllerListener listener : _accountLayoutlistener) {
            if (listener != null) {
                listener.onAccountUnlinked(error);
            }
        }
    }

    /**
     * A yes/no question dialog with localized button labels; the listener receives the answer or
     * the cancellation.
     */
    protected void showInfoDialog(int iconId, String title, String message, DialogUtils.SimpleQuestionListener listener) {
        DialogUtils.showSimpleQuestionDial(_context, iconId, title, message, _context.getString(R.string.yes), _context.getString(R.string.no),
                listener);
    }

    public boolean isAccountLinked() {
        return _kkController.isLinked();
    }

    public boolean isTester() {
        return _kkController.isTester();
    }

    /**
     * The password, advantage-number and information callbacks are required by the listener
     * interface but have no effect on this controller.
     */
    @Override
    public void onForgottenParswordRequestSent(KioskKitController kioskKitController, ConnectionError connectionError) {
        // do nothing
    }

    @Override
    public void onAdvantageNumberTested(KioskKitController kioskKitController, ConnectionError connectionError) {
        // do nothing
    }

    @Override
    public void onInformationsGot(KioskKitController kioskKitController, ConnectionError connectionError,
            Map<String, String> stringStringMap) {
        // do nothing
    }

    /**
     * Cancel all tasks
     */
    private void cancelAllTasks() {
        final TasksManagerProxy tasksManagerProxy = TasksManagerProxy.getInstance(_context);
        Iterator<Task<?, ?, ?>> tasks = tasksManagerProxy.getTasks();

        // Each listed task is looked up again by its id, and only a task that the lookup returns
        // is cancelled.
        while (tasks.hasNext()) {
            Task<?, ?, ?> taskToCancel = tasks.next();

            tasksManagerProxy.find(taskToCancel.getId(), new TasksManagerProxy.SearchTaskRequestListener() {
                @Override
                public void onTaskRequestReturned(Task<?, ?, ?> foundTask) {
                    if (foundTask != null) {
                        foundTask.cancel(false);
                    }
                }
            });
        }
    }
}
