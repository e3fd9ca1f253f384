/*
 * Drives the start-up of the kiosk kit for a start screen and passes each stage to a single
 * KioskKitInitializedListener. onStart registers with the kit and asks whether it is initialised.
 * A true answer leads either to a connection attempt or to a NoConnectionError, and the login
 * result becomes onUpdateSucceed or onErrorKioskKitInitializedHappened. The kit's other callbacks
 * are ignored.
 */
package com.ralvavan.dp.kioskwidgets.initialize;

import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;

import java.util.List;

/**
 * Starts the kiosk kit for a start screen: waits for its initialisation, then connects it to the
 * content server (which updates the titles), or reports NoConnectionError when the device has no
 * network. Its methods may be called from any thread; it works,
 * and the listener hears, on the main thread.
 */
public class KioskKitInitializedController extends KioskController implements OnKioskKitInitializedListener,
        KioskKitControllerListener {

    private static KioskKitInitializedController sInstance;

    /**
     * volatile so that a listener set on one thread is seen by the main-thread callbacks.
     */
    private volatile KioskKitInitializedListener _listener;

    private KioskKitInitializedController(Context context) {
        super(context);
    }

    public static synchronized KioskKitInitializedController getInstance(Context context) {
        // A different application context replaces the instance, so the previous listener is
        // dropped with it.
        if (sInstance == null || sInstance._context != context.getApplicationContext()) {
            sInstance = new KioskKitInitializedController(context.getApplicationContext());
        }
        return sInstance;
    }

    public void setKioskKitInitializedListener(KioskKitInitializedListener listener) {
        _listener = listener;
    }

    @Override
    public void onStart() {
        // Registration and the initialisation query are posted so they run on the main thread
        // wherever onStart is called from; registering first ensures the login callbacks of the
        // connect that follows reach this controller.
        SafeHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                _kkController.addKioskKitControllerListener(KioskKitInitializedController.this);
                _kkController.isInitialized(KioskKitInitializedController.this);
            }
        });
    }

    @Override
    public void onStop() {
        // Unlike onStart, this is not posted: it unregisters on the calling thread.
        _kkController.removeKioskKitControllerListener(this);
    }

    @Override
    public void onKioskKitInitialized(boolean isInitialised) {
        // The listener hears the raw result first, even when the kit failed to initialise; a false
        // result ends the sequence there.
        if (_listener != null) {
            _listener.onKioskKitInitialized(isInitialised);
        }
        // Without network no connection is tried: the failure path is taken directly, with a
        // NoConnectionError built for this context.
        if (isInitialised && !Internet.checkInternetConnection(_context)) {
            onLoginFailed(_kkController, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoConnectionError));
        } else if (isInitialised) {
            _kkController.connect();
        }
    }

    @Override
    public void onLoginCompleted(KioskKitController controller) {
        if (_listener != null) {
            _listener.onUpdateSucceed();
        }
    }

    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError error) {
        if (_listener != null) {
            _listener.onErrorKioskKitInitializedHappened(error);
        }
    }

    @Override
    public void onIssueListUpdated(KioskKitController controller) {
    }

    @Override
    public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
    }

    @Override
    public void onError(KioskKitController controller, ConnectionError error) {
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {
    }
}
