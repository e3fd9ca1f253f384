package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.ConnectionHelper.AccountConnectionType;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.InAppManagerFactory.InAppStoreProfile;
import com.ralvavan.store.inapp.InAppManagerFactory.OnInAppManagerInitializedListener;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;
import com.ralvavan.store.push.PushManagerFactory.OnPushManagerInitializedListener;
import com.ralvavan.store.push.PushManagerFactory.PushStoreProfile;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener,
        DisplayInLibraryIssuesListener {

    public static final String KIOSKKIT_PREFERENCES = "KioskKitPreferences";
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    public static boolean LOG_ENABLE = false;
    public static boolean UPDATED_ONLY_TITLES = false;

    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = false;
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;
    public static boolean MULTI_PART_ACCESS = false;

    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";
    private static final String SUBSCRIPTIONS_PENDING_KEY = "SubscriptionsPendingKey";
    private static final String SUBSCRIPTIONS_PENDGING_PREF = "SubscriptionsPendingPref";
    private static final String SUBSCRIPTIONS_PENDGING_MAP_KEY = "SubscriptionsPendingMapKey";
    private static final String PUSH_REGISTRATION_ID_KEY = "PushRegistrationIdKey";
    private static final String PUSH_APPLICATION_VERSION_KEY = "PushApplicationIdKey";
    private static final String PUSH_ALLOW_LOCATION_KEY = "PushAllowLocationKey";
    public static final String REQUEST_INFOS_MORE_TO_LOAD = "MoreToLoad";

    private static KioskKitController sInstance = null;

    private KioskKitDataController _dataController;
    private ConnectionHelper _connectionHelper;
    private Context _context;
    private List<OnKioskKitInitializedListener> _onKioskKitInitializedListeners;
    private boolean _isInitialized;
    private AtomicBoolean _isInitializationInProgress;
    private List<KioskKitControllerListener> _kioskKitControllerListeners;
    private List<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;
    private List<KioskKitConnectionListener> _kioskKitConnectionListeners;
    private List<KioskKitTitlesListener> _kioskKitTitlesListeners;
    private List<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;
    private List<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;
    private List<KioskKitSearchIssuesListener> _kioskKitSearchIssuesListeners;
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;
    private ConnectionErrorFactory _connectionErrorFactory;
    private CopyOnWriteArrayList<Runnable> _pendingDPConnectionRequest;
    private IssueAvailability _issueAvailability = IssueAvailability.All;
    private ControllerIssueRequestType _issueRequest;
    private Date _issueRequestDate;
    private String _userMailTmp;
    private String _passwordTmp;
    private ConnectionHelper.AccountConnectionType _connectionTypeTmp;
    private InAppManager _inAppManager = null;
    private PushManager _pushManager = null;

    private AtomicBoolean _isPushNotificationSubscribing = new AtomicBoolean(false);

    private Object _restoreInProgressLock = new Object();
    private AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;
    private ConnectionError _restoreConnectiontError = null;

    private static final String LOG_TAG = "KioskKitController";

    public static synchronized KioskKitController getInstance(Context context) {
        // With no instance yet and a null context, this returns null rather than throwing; once
        // created, the context argument is ignored.
        if (sInstance == null && context != null) {
            sInstance = new KioskKitController(context);
        }
        return sInstance;
    }

    private KioskKitController(Context context) {
        // Only the application context is kept, so the singleton does not hold on to the caller's
        // Activity.
        _context = context.getApplicationContext();
        _isInitialized = false;
        // The flag starts true so that any request made before ConnectionHelper reports back is
        // queued rather than dropped; only onConnectionHelperInitialized clears it.
        _isInitializationInProgress = new AtomicBoolean(true);
        _onKioskKitInitializedListeners = new ArrayList<OnKioskKitInitializedListener>();
        _kioskKitControllerListeners = new ArrayList<KioskKitControllerListener>();
        _kioskKitSubscriptionsListeners = new ArrayList<KioskKitSubscriptionsListener>();
        _kioskKitConnectionListeners = new ArrayList<KioskKitConnectionListener>();
        _kioskKitTitlesListeners = new ArrayList<KioskKitTitlesListener>();
        _kioskKitFeaturedItemsListeners = new ArrayList<KioskKitFeaturedItemsListener>();
        _kioskKitIssuesWithSimpleQueryListeners = new ArrayList<KioskKitIssuesWithSimpleQueryListener>();
        _kioskKitSearchIssuesListeners = new ArrayList<KioskKitSearchIssuesListener>();
        _pendingDPConnectionRequest = new CopyOnWriteArrayList<Runnable>();
        _dataController = new KioskKitDataController(context);
        _connectionHelper = ConnectionHelper.getInstance(context.getApplicationContext());
        _connectionHelper.setOnConnectionHelperInitializedListener(this);
        _connectionHelper.setOnConnectionEstablishedListener(this);
        _connectionHelper.setDemoListener(this);
        _connectionErrorFactory = _connectionHelper.getErrorFactory();
    }

    @Override
    public void onConnectionHelperInitialized(boolean isValid) {
        // Initializes the inAppManager
        initializeInAppStoreManager();

        // Initializes the PushManager
        initializePushManager();
        // The in-app and push managers are requested before listeners are notified, but their
        // fields are set only inside the factory callbacks, so either may still be null when the
        // listeners below run.
        _isInitialized = isValid;
        _isInitializationInProgress.set(false);
        // Initialization listeners are one-shot: each is called once with the result and the list
        // is then emptied, so a later isInitialized call is answered directly instead.
        if (_onKioskKitInitializedListeners != null) {
            for (OnKioskKitInitializedListener listener : _onKioskKitInitializedListeners) {
                listener.onKioskKitInitialized(_isInitialized);
            }
            _onKioskKitInitializedListeners.clear();
        }
        // Queued connection tasks run here whether isValid is true or false, unlike tasks
        // submitted after initialization, which executeDPConnectionTask runs only when the helper
        // reports itself initialized.
        for (Runnable task : _pendingDPConnectionRequest) {
            task.run();
        }
        // The list is cleared after the loop rather than per task; CopyOnWriteArrayList iterates
        // over a snapshot, so a task added during the loop is not run by it and is then removed by
        // this clear.
        _pendingDPConnectionRequest.clear();
    }

    public static void initHandler() {
        // Reading sHandler forces this class's static initialization, so the handler is created
        // now instead of on first use.
        KioskKitController.sHandler.getLooper();
        ConnectionHelper.initHandler();
    }

    /**
     * The listener is called at once if initialization has finished, otherwise once when it
     * finishes; a null listener is ignored.
     */
    public void isInitialized(OnKioskKitInitializedListener onKioskKitInitializedListenerOneShot) {
        if (onKioskKitInitializedListenerOneShot != null) {
            if (!_isInitializationInProgress.get()) {
                onKioskKitInitializedListenerOneShot.onKioskKitInitialized(_isInitialized);
            }
            else {
                _onKioskKitInitializedListeners.add(onKioskKitInitializedListenerOneShot);
            }
        }
    }

    public boolean isConnected() {
        return _connectionHelper.hasSessionOpen();
    }

    public boolean isSubscribedToNotifications() {
        // A null or empty stored registration id means not subscribed.
        return !TextUtils.isEmpty(loadPushRegistrationId());
    }

    @Override
    public void onDemoEnabled() {
        // Demo mode is reported to clients as a DemoEnable connection error.
        performError(ConnectionErrorFactory.getInstance(_context)
                .getError(ConnectionError.ConnectionErrorType.DemoEnable));
    }

    public String getInAppStoreDisplayName() {
        // Falls back to the UNDEFINED profile name while the in-app manager has not been delivered
        // by its factory.
        String displayName = InAppStoreProfile.UNDEFINED.getDisplayName();
        if (_inAppManager != null) {
            displayName = _inAppManager.getInAppStoreProfile().getDisplayName();
        }

        return displayName;
    }

    public String getPushStoreDisplayName() {
        // Falls back to the UNDEFINED profile name while the push manager has not been delivered
        // by its factory.
        String displayName = PushStoreProfile.UNDEFINED.getDisplayName();
        if (_pushManager != null) {
            displayName = _pushManager.getPushStoreProfile().getDisplayName();
        }

        return displayName;
    }

    public PushManager getPushManager() {
        return _pushManager;
    }

    private void initializeInAppStoreManager() {
        InAppManagerFactory inAppManagerFactory = new InAppManagerFactory();

        // MARKET_TYPE_ID "2" allows the GOOGLE profile and "4" the AMAZON profile; any other value
        // adds no allowed profile.
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            inAppManagerFactory.addAllowedStoreProfile(InAppStoreProfile.GOOGLE);
        }
        else if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("4")) {
            inAppManagerFactory.addAllowedStoreProfile(InAppStoreProfile.AMAZON);
        }

        inAppManagerFactory.createInAppManager(_context, new OnInAppManagerInitializedListener() {

            @Override
            public void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandboxMode) {
                _inAppManager = inAppManager;
                // The sandbox flag is written to a global, so it changes for every reader of
                // ConnectionGlobals.
                ConnectionGlobals.MARKET_INN_APP_SANDBOX_MODE = isSandboxMode;
            }
        });

    }

    private void initializePushManager() {

        PushManagerFactory pushManagerFactory = new PushManagerFactory();

        // Only MARKET_TYPE_ID "2" allows the GOOGLE push profile; every other value gets NONE.
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            pushManagerFactory.addAllowedStoreProfile(PushStoreProfile.GOOGLE);
        }
        else {
            pushManagerFactory.addAllowedStoreProfile(PushStoreProfile.NONE);
        }

        pushManagerFactory.createPushManager(_context, new OnPushManagerInitializedListener() {

            @Override
            public void onPushManagerInitialized(PushManager pushManager) {
                _pushManager = pushManager;
            }
        });

    }

    public void addKioskKitControllerListener(KioskKitControllerListener kioskKitControllerListener) {
        // Adding a listener that is already registered has no effect, so each listener is notified
        // at most once per event.
        if (!_kioskKitControllerListeners.contains(kioskKitControllerListener)) {
            _kioskKitControllerListeners.add(kioskKitControllerListener);
        }
    }

    public void addKioskKitSubscriptionsListener(KioskKitSubscriptionsListener kioskKitSubscriptionsListener) {
        if (!_kioskKitSubscriptionsListeners.contains(kioskKitSubscriptionsListener)) {
            _kioskKitSubscriptionsListeners.add(kioskKitSubscriptionsListener);
        }
    }

    public void addKioskKitConnectionListener(KioskKitConnectionListener connectionListener) {
        if (!_kioskKitConnectionListeners.contains(connectionListener)) {
            _kioskKitConnectionListeners.add(connectionListener);
        }
    }

    public void addKioskKitTitlesListener(KioskKitTitlesListener kioskKitTitlesListener) {
        if (!_kioskKitTitlesListeners.contains(kioskKitTitlesListener)) {
            _kioskKitTitlesListeners.add(kioskKitTitlesListener);
        }
    }

    public void addKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener) {
        if (!_kioskKitFeaturedItemsListeners.contains(kioskKitFeaturedItemsListener)) {
            _kioskKitFeaturedItemsListeners.add(kioskKitFeaturedItemsListener);
        }
    }

    public void addKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener kioskKitIssuesWithSimpleQueryListener) {
        if (!_kioskKitIssuesWithSimpleQueryListeners.contains(kioskKitIssuesWithSimpleQueryListener)) {
            _kioskKitIssuesWithSimpleQueryListeners.add(kioskKitIssuesWithSimpleQueryListener);
        }
    }

    public void addKioskKitSearchIssuesListener(KioskKitSearchIssuesListener kioskKitSearchIssuesListener) {
        if (!_kioskKitSearchIssuesListeners.contains(kioskKitSearchIssuesListener)) {
            _kioskKitSearchIssuesListeners.add(kioskKitSearchIssuesListener);
        }
    }

    public void removeKioskKitControllerListener(KioskKitControllerListener kioskKitControllerListener) {
        // Removing a listener that was never added has no effect.
        if (_kioskKitControllerListeners.contains(kioskKitControllerListener)) {
            _kioskKitControllerListeners.remove(kioskKitControllerListener);
        }
    }

    public void removekioskKitSubscriptionsListener(KioskKitSubscriptionsListener kioskKitSubscriptionsListener) {
        if (_kioskKitSubscriptionsListeners.contains(kioskKitSubscriptionsListener)) {
            _kioskKitSubscriptionsListeners.remove(kioskKitSubscriptionsListener);
        }
    }

    public void removeKioskKitConnectionListener(KioskKitConnectionListener connectionListener) {
        if (_kioskKitConnectionListeners.contains(connectionListener)) {
            _kioskKitConnectionListeners.remove(connectionListener);
        }
    }

    public void removeKioskKitTitlesListener(KioskKitTitlesListener kioskKitTitlesListener) {
        if (_kioskKitTitlesListeners.contains(kioskKitTitlesListener)) {
            _kioskKitTitlesListeners.remove(kioskKitTitlesListener);
        }
    }

    public void removeKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener) {
        if (_kioskKitFeaturedItemsListeners.contains(kioskKitFeaturedItemsListener)) {
            _kioskKitFeaturedItemsListeners.remove(kioskKitFeaturedItemsListener);
        }
    }

    public void removeKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener kioskKitIssuesWithSimpleQueryListener) {
        if (_kioskKitIssuesWithSimpleQueryListeners.contains(kioskKitIssuesWithSimpleQueryListener)) {
            _kioskKitIssuesWithSimpleQueryListeners.remove(kioskKitIssuesWithSimpleQueryListener);
        }
    }

    public void removeKioskKitSearchIssuesListener(KioskKitSearchIssuesListener kioskKitSearchIssuesListener) {
        if (_kioskKitSearchIssuesListeners.contains(kioskKitSearchIssuesListener)) {
            _kioskKitSearchIssuesListeners.remove(kioskKitSearchIssuesListener);
        }
    }

    public void saveUser(String email, String password) {
        // Defaults the account type to AvePublishingType.
        saveUser(email, password, AccountConnectionType.AvePublishingType);
    }

    public void saveUser(String email, String password,
                         @NonNull ConnectionHelper.AccountConnectionType connectionType) {
        _connectionHelper.saveUser(email, password, connectionType);
    }

    public void resetUserData() {
        _connectionHelper.resetUserData();
    }

    /**
     * Will enable the user data to be save on device.
     *
     * @param userDataIsPersistent
     */
    public void setIsUserDataPersistent(boolean userDataIsPersistent) {
        // The flag is saved to the device at once, not on the next user data change.
        _connectionHelper.getUserData().setIsUserDataPersistent(userDataIsPersistent);
        _connectionHelper.getUserData().save(_context);
    }

    /**
     *
     * @return true if save on device is enabled
     */
    public boolean isUserDataPersistent() {
        return _connectionHelper.getUserData().isUserDataPersistent();
    }

    public boolean isLinked() {
        return _connectionHelper.isLinked();
    }

    public boolean isTester() {
        return _connectionHelper.isTester();
    }

    public String getLinkedLogin() {
        return _connectionHelper.getLinkedLogin();
    }

    public String getMD5LinkedLogin() {
        return _connectionHelper.getMD5LinkedLogin();
    }

    public String getAccountMetadatas() {
        return _connectionHelper.getUserData().getMetadatas();
    }

    public AccountConnectionType getAccountConnectionType() {
        return _connectionHelper.getUserData().getAccountConnectionType();
    }

    public String getLinkedPassword() {
        return _connectionHelper.getLinkedPassword();
    }

    public EducationData getEducationData() {
        return _connectionHelper.getEducationData();
    }

    public AnnotationData getAnnotationData() {
        return _connectionHelper.getAnnotationData();
    }

    public UserData getUserData() {
        return _connectionHelper.getUserData();
    }

    public void setDeviceLocationAllowed(boolean allowLocation) {
        SharedPreferences subscriptionsPrefs = _context.getSharedPreferences(KIOSKKIT_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = subscriptionsPrefs.edit();

        // Stored under the shared KIOSKKIT_PREFERENCES file; isDeviceLocationAllowed reads false
        // until this has been called.
        editor.putBoolean(PUSH_ALLOW_LOCATION_KEY, allowLocation);

        // commit writes synchronously, so the value is persisted before this method returns.
        editor.commit();
    }

    public boolean isDeviceLocationAllowed() {
        SharedPreferences subscriptionsPrefs = _context.getSharedPreferences(KIOSKKIT_PREFERENCES,
                Context.MODE_PRIVATE);
        return subscriptionsPrefs.getBoolean(PUSH_ALLOW_LOCATION_KEY, false);
    }

    private void executeDPConnectionTask(final Runnable task) {
        // After initialization, a task runs only if the helper is initialized; otherwise it is
        // discarded and no listener is told about it.
        if (!_isInitializationInProgress.get()) {
            if (_connectionHelper.isInitialized()) {
                task.run();
            }
        }
        else {
            // Tasks queued here run in submission order once initialization ends.
            _pendingDPConnectionRequest.add(task);
        }
    }

    public void connect() {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // No per-call listener is passed; the result reaches this controller through the
                // listener registered in the constructor.
                _connectionHelper.connect(null);
            }
        };
        executeDPConnectionTask(task);
    }

    public void linkDeviceWithUser(String user, String password) {
        linkDeviceWithUser(user, password, AccountConnectionType.AvePublishingType);
    }

    public void linkDeviceWithUser(final String user, final String password,
                                   final AccountConnectionType accountConnectionType) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // The BadParameterError is reported only when both user and password are empty; a
                // single empty value is passed on to the helper.
                if (TextUtils.isEmpty(user) && TextUtils.isEmpty(password)) {
                    performAccountLinked(user,
                            ConnectionErrorFactory.getInstance(_context).getError(
                                    ConnectionError.ConnectionErrorType.BadParameterError));
                }
                else {
                    // The credentials and account type are kept in fields before the helper call,
                    // because the outcome is delivered to this controller as listener rather than
                    // to a caller callback.
                    _userMailTmp = user;
                    _passwordTmp = password;
                    _connectionTypeTmp = accountConnectionType;
                    _connectionHelper.linkDeviceWithUser(user, password, accountConnectionType, KioskKitController.this);
                }
            }
        };
        executeDPConnectionTask(task);
    }

    public void unlinkDeviceWithUser() {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // The linked login, password and account type are read when the task runs, not
                // when unlink is requested, so a queued unlink uses whatever is linked after
                // initialization.
                AccountConnectionType accountConnectionType = _connectionHelper
                        .getLinkedAccountConnectionType();
                _connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(),
                        accountConnectionType, KioskKitController.this);
            }
        };
        executeDPConnectionTask(task);
    }

    public void lookUpUserAccount(String user) {
        lookUpUserAccount(user, null);
    }

    public void lookUpUserAccount(final String user, final AccountConnectionType connectionType) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // user must not be null: length() is called on it inside the task. An empty user
                // gives a BadParameterError instead of a lookup.
                if (user.length() > 0) {
                    _connectionHelper.lookupUser(user, connectionType, KioskKitController.this);
                }
                else {
                    performAccountFounded(ConnectionErrorFactory.getInstance(_context).getError(
                            ConnectionError.ConnectionErrorType.BadParameterError));
                }
            }
        };
        executeDPConnectionTask(task);
    }

    public void createUserAccount(String user, String password, boolean checkMailFormat) {
        // No metadata is sent and the connection type is left null for the helper to handle.
        createUserAccount(user, password, null, checkMailFormat);
    }

    public void createUserAccount(String user, String password, AccountConnectionType connectionType,
                                  boolean checkMailFormat) {
        // This overload takes connectionType before password, unlike the public four-argument
        // form; keep the argument order in mind when editing.
        createUserAccount(user, connectionType, password, null, checkMailFormat);
    }

    public void createUserAccount(final String user, final AccountConnectionType connectionType,
                                  final String password, final Map<String, Object> metaDatas, final boolean checkMailFormat) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // user must not be null; an empty user gives a BadParameterError without
                // contacting the helper.
                if (user.length() > 0) {
                    _connectionHelper.createAccountWithUser(user, password, connectionType,
                            metaDatas, checkMailFormat, KioskKitController.this);
                }
                else {
                    performAccountCreated(ConnectionErrorFactory.getInstance(_context).getError(
                            ConnectionError.ConnectionErrorType.BadParameterError));
                }
            }
        };
        executeDPConnectionTask(task);
    }

    public void requestAllTitles() {
        requestAllTitles(null);
    }

    public void requestAllTitles(@Nullable final AllTitlesListener allTitlesListener) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Each title request resets the issue request to ControllerIssueRequestLast with
                // no date, replacing any earlier request state.
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestLast;
                _issueRequestDate = null;
                _connectionHelper.getAllTitles(new AllTitlesListener() {

                    @Override
                    public void onAllTitlesFinished(final List<TitleInfo> allTitles, final ConnectionError connectionError) {
                        new BaseAsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void[] params) {
                                // allTitles must not be null here; an empty list is only logged,
                                // and only when LOG_ENABLE is set.
                                if (allTitles.size() == 0 && LOG_ENABLE) {
                                    Log.e("KioskKitController", "allTitles.size() == 0");
                                }
                                // The database is updated only on NoError, and this runs off the
                                // main thread in doInBackground.
                                if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                    updateTitlesInDatabase(allTitles);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
                                // The caller's listener is called after the database work, with
                                // the list and error as received, including on failure.
                                if (allTitlesListener != null) {
                                    allTitlesListener.onAllTitlesFinished(allTitles, connectionError);
                                }
                            }
                        }.submit();
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    public void requestIssuesWithSimpleQuery(@NonNull List<TitleQuery> queries) {
        requestIssuesWithSimpleQuery(queries, null);
    }
}
