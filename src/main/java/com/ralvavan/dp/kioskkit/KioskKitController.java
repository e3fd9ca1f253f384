/*
 * Acts as a single process-wide front end to a remote publishing service. Requests are queued
 * until the connection helper reports that it is initialized. The title, issue, product, source,
 * category, store-model and featured-item infos that come back are turned into model objects and
 * written through the DAOs of KioskKitDataController, which also serves as the write lock. Results
 * go to the caller's listener and to the registered listener lists, the latter mostly posted
 * through the shared static handler. The same object drives in-app purchases and transaction
 * restore through an InAppManager and push registration through a PushManager. It keeps pending
 * subscriptions, the push registration id and a location flag in SharedPreferences, and callers
 * must reach it through getInstance.
 */
package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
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
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.OnStoreModelInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.StoreElementInfo;
import com.ralvavan.dp.connection.model.StoreModelInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitStoreModelListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesMapRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.StoreElement;
import com.ralvavan.dp.kioskkit.model.StoreModel;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.InAppManagerFactory.InAppStoreProfile;
import com.ralvavan.store.inapp.InAppManagerFactory.OnInAppManagerInitializedListener;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.PushManagerFactory;
import com.ralvavan.store.push.PushManagerFactory.OnPushManagerInitializedListener;
import com.ralvavan.store.push.PushManagerFactory.PushStoreProfile;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZavePart;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class implements four connection-side listener interfaces. The constructor and several
 * request methods hand this object to the connection helper, so connection, demo, initialization,
 * account, library and subscription answers all arrive in the override methods further down.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener,
        DisplayInLibraryIssuesListener {

    /**
     * Name of the SharedPreferences file that holds the location flag. savePushRegistrationId,
     * loadPushRegistrationId and the deprecated featured-item cache open the same file through the
     * literal "KioskKitPreferences", so this value and those literals must be changed together.
     */
    public static final String KIOSKKIT_PREFERENCES = "KioskKitPreferences";
    /**
     * This handler is static, so every controller instance posts its restore callbacks to the same
     * handler.
     * This handler is shared by all instances and is the only route by which listener callbacks
     * are delivered.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Static and shared by all instances. It gates only the Log calls in this class.
     * Static and mutable, so it switches debug logging for every instance at once.
     * Set if logs from the library are enable or not
     * Indicate if logs will be showed in the application or not
     * When true, addSubscription writes the receipt JSON and signature to the debug log.
     */
    public static boolean LOG_ENABLE = false;
    /**
     * Set to true if you want this controller to request only for titles infos from Digital Platform (not issues/sources, but it is still possible to request them manually).
     */
    public static boolean UPDATED_ONLY_TITLES = false;

    /**
     * Set to true if you don't want Digital Platform Controller to request for user subscriptions.
     */
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = false;
    /**
     * Set to true if you want to request all user subscriptions from all title.
     * <br>NOTE : done only if {@link KioskKitController#DONT_REQUEST_USER_SUBSCRIPTIONS} == false
     */
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;
    /**
     * When true, the deprecated requestSourceForIssue asks the connection helper for the
     * "MULTI_PART" source kind instead of "DEFAULT"; no other path reads it.
     */
    public static boolean MULTI_PART_ACCESS = false;

    // The folder name where featured items are cached
    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";
    /**
     * These three keys name the pending-subscription store. saveSubscriptionPurchasing,
     * loadSubscriptionsPurchasing and clearSuscriptionsPurchasing write the same values as string
     * literals rather than through these constants, so a rename must touch both places.
     */
    private static final String SUBSCRIPTIONS_PENDING_KEY = "SubscriptionsPendingKey";
    private static final String SUBSCRIPTIONS_PENDGING_PREF = "SubscriptionsPendingPref";
    private static final String SUBSCRIPTIONS_PENDGING_MAP_KEY = "SubscriptionsPendingMapKey";
    /**
     * The two push keys hold the registration id and the application version code the id was
     * obtained under; PUSH_APPLICATION_VERSION_KEY stores a version code although its value ends
     * in "IdKey".
     */
    private static final String PUSH_REGISTRATION_ID_KEY = "PushRegistrationIdKey";
    private static final String PUSH_APPLICATION_VERSION_KEY = "PushApplicationIdKey";
    /**
     * Read and written only through setDeviceLocationAllowed and isDeviceLocationAllowed;
     * refreshSessionData checks it before sending the device location for push.
     */
    private static final String PUSH_ALLOW_LOCATION_KEY = "PushAllowLocationKey";
    /**
     * Key under which parseRequestInfos reports the server's "moreToLoad" flag in the info maps
     * given to list listeners, for example {"MoreToLoad": true}.
     */
    public static final String REQUEST_INFOS_MORE_TO_LOAD = "MoreToLoad";

    /**
     * Created by the first getInstance call that has a non-null context, and never replaced
     * afterwards.
     */
    private static KioskKitController sInstance = null;

    /**
     * Owns every DAO used below. The save methods synchronize on this object, so it also
     * serializes database writes coming from the many background tasks.
     */
    private KioskKitDataController _dataController;
    /**
     * Global variables
     * Connection helper
     */
    private ConnectionHelper _connectionHelper;
    /**
     * Context of the application
     */
    private Context _context;
    /**
     * One-shot listeners registered through isInitialized while initialization is still running;
     * each is called once from onConnectionHelperInitialized and then the list is cleared.
     */
    private List<OnKioskKitInitializedListener> _onKioskKitInitializedListeners;
    /**
     * Holds the validity flag passed to onConnectionHelperInitialized; it is false both before
     * initialization and when the helper reported an invalid setup.
     */
    private boolean _isInitialized;
    /**
     * Starts true in the constructor, so every request made before the helper reports in is queued
     * in _pendingDPConnectionRequest instead of being run.
     */
    private AtomicBoolean _isInitializationInProgress;
    /**
     * The listener lists below are plain ArrayLists. The add methods skip an entry already present
     * by equals; the lists are iterated either in runnables posted to sHandler by the perform
     * methods or in onPostExecute of background tasks.
     */
    private List<KioskKitControllerListener> _kioskKitControllerListeners;
    private List<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;
    private List<KioskKitConnectionListener> _kioskKitConnectionListeners;
    private List<KioskKitTitlesListener> _kioskKitTitlesListeners;
    private List<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;
    private List<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;
    private List<KioskKitSearchIssuesListener> _kioskKitSearchIssuesListeners;
    /**
     * Only one waiter is kept: a second call to isPushNotificationRequestProgressing replaces the
     * first, and the field goes back to null once the waiter has been called.
     */
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;
    private ConnectionErrorFactory _connectionErrorFactory;
    /**
     * A copy-on-write list, so the flush loop in onConnectionHelperInitialized iterates a snapshot
     * even if another thread appends at the same moment.
     */
    private CopyOnWriteArrayList<Runnable> _pendingDPConnectionRequest;
    /**
     * Passed to both the latest-issue and the paginated issue queries.
     * This is passed unchanged to every items-for-category request.
     */
    private IssueAvailability _issueAvailability = IssueAvailability.All;
    /**
     * Set to ControllerIssueRequestAll with a null date by the purchased-issues and user-library
     * requests. onPostExecute of requestPurchasedIssues branches on it.
     * These two fields choose the date filter applied after issues are saved: by year, by month,
     * or no filter for any other value.
     */
    private ControllerIssueRequestType _issueRequest;
    /**
     * Reference date for the month or year kinds of _issueRequest; null for the all and latest
     * kinds.
     */
    private Date _issueRequestDate;
    /**
     * The three temporary link fields are filled just before linkDeviceWithUser is sent and
     * cleared in onAccountLinked; only the mail is read back, to name the account in the
     * onAccountLinked listener call.
     */
    private String _userMailTmp;
    private String _passwordTmp;
    private ConnectionHelper.AccountConnectionType _connectionTypeTmp;
    /**
     * Null until the factory started in initializeInAppStoreManager calls back, so every purchase
     * and restore path checks it and reports ActionFailedError while it is still null.
     */
    private InAppManager _inAppManager = null;
    /**
     * Null until the push factory calls back; push subscribe and unsubscribe report
     * BadMarketPlaceError while it is null, and the push creator methods return false.
     */
    private PushManager _pushManager = null;

    /**
     * Set true when a push subscribe or unsubscribe starts and back to false in
     * performPushNotificationRequestProgressingCompleted, which every branch of those two flows
     * reaches.
     */
    private AtomicBoolean _isPushNotificationSubscribing = new AtomicBoolean(false);

    // Handle restore transation synchronization
    private Object _restoreInProgressLock = new Object();
    /**
     * True from the start of restoreInAppTransactions until its final callback is posted;
     * isTransactionsRestoring reads it.
     */
    private AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
    /**
     * Index of the next transaction to restore and the total count; both are written under
     * _restoreInProgressLock by initRestoreSync and incrTransactionRestoredSync while the restore
     * loop reads them.
     */
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;
    /**
     * Error of the latest restored transaction; any value other than NoError stops the restore
     * loop and becomes the error given to onAllTransactionsRestored.
     */
    private ConnectionError _restoreConnectiontError = null;

    /**
     * Most log calls below pass the literal "KioskKitController" directly instead of this
     * constant.
     */
    private static final String LOG_TAG = "KioskKitController";

    /**
     * Synchronized so concurrent first calls create only one instance. A null context before any
     * instance exists returns null; once an instance exists, the context of later calls is
     * ignored.
     */
    public static synchronized KioskKitController getInstance(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new KioskKitController(context);
        }
        return sInstance;
    }

    /**
     * Private so that every caller goes through getInstance and shares the same listener lists,
     * queue and managers.
     */
    private KioskKitController(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an activity.
        _context = context.getApplicationContext();
        _isInitialized = false;
        // Because the flag starts true, requests made between construction and
        // onConnectionHelperInitialized are queued rather than dropped.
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
        // The data controller gets the context passed in, while the connection helper below gets
        // the application context.
        _dataController = new KioskKitDataController(context);
        _connectionHelper = ConnectionHelper.getInstance(context.getApplicationContext());
        // Registers this object for the helper's initialization, connection and demo callbacks;
        // onConnectionHelperInitialized is what ends the queued phase.
        _connectionHelper.setOnConnectionHelperInitializedListener(this);
        _connectionHelper.setOnConnectionEstablishedListener(this);
        _connectionHelper.setDemoListener(this);
        // Cached so error objects can be built in callbacks without fetching the factory each
        // time.
        _connectionErrorFactory = _connectionHelper.getErrorFactory();
    }

    /**
     * Called by the connection helper once its setup is done. It starts both store managers,
     * records the validity flag, releases the one-shot init listeners and then runs the queued
     * requests, in that order.
     */
    @Override
    public void onConnectionHelperInitialized(boolean isValid) {
        // Initializes the inAppManager
        initializeInAppStoreManager();

        // Initializes the PushManager
        initializePushManager();
        // The two managers are created asynchronously, so they may still be null when the queued
        // requests run below.
        _isInitialized = isValid;
        // Cleared before the queue is flushed, so any request issued from now on runs directly in
        // executeDPConnectionTask and nothing new is appended to the list being flushed.
        _isInitializationInProgress.set(false);
        // Each waiting listener receives the validity flag once; clearing the list makes later
        // isInitialized calls answer immediately instead.
        if (_onKioskKitInitializedListeners != null) {
            for (OnKioskKitInitializedListener listener : _onKioskKitInitializedListeners) {
                listener.onKioskKitInitialized(_isInitialized);
            }
            _onKioskKitInitializedListeners.clear();
        }
        // Queued tasks run synchronously on this callback's thread, in the order they were queued,
        // and they run even when isValid is false, whereas executeDPConnectionTask skips a task
        // when the helper is not initialized.
        for (Runnable task : _pendingDPConnectionRequest) {
            task.run();
        }
        // Drops the tasks just run; since the flag above is already false, nothing can be appended
        // after the snapshot used by the loop.
        _pendingDPConnectionRequest.clear();
    }

    /**
     * Calling this static method loads the class, which creates sHandler during this call; the
     * getLooper result itself is discarded. It then lets ConnectionHelper prepare its own handler.
     */
    public static void initHandler() {
        KioskKitController.sHandler.getLooper();
        ConnectionHelper.initHandler();
    }

    /**
     * Answers at once with the stored flag when initialization is over; otherwise the listener is
     * kept and called from onConnectionHelperInitialized. A null listener is ignored.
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

    /**
     * Reports whether the connection helper currently has a session open, not whether the device
     * has network access.
     */
    public boolean isConnected() {
        return _connectionHelper.hasSessionOpen();
    }

    /**
     * True only while a registration id is stored for the current application version; after an
     * app update loadPushRegistrationId returns "" and this becomes false until the next
     * subscribe.
     */
    public boolean isSubscribedToNotifications() {
        return !TextUtils.isEmpty(loadPushRegistrationId());
    }

    /**
     * Demo mode is reported to the controller listeners as a DemoEnable error through onError.
     */
    @Override
    public void onDemoEnabled() {
        performError(ConnectionErrorFactory.getInstance(_context)
                .getError(ConnectionError.ConnectionErrorType.DemoEnable));
    }

    /**
     * Falls back to the UNDEFINED profile name while the in-app manager has not been created yet.
     */
    public String getInAppStoreDisplayName() {
        String displayName = InAppStoreProfile.UNDEFINED.getDisplayName();
        if (_inAppManager != null) {
            displayName = _inAppManager.getInAppStoreProfile().getDisplayName();
        }

        return displayName;
    }

    /**
     * Same fallback as above, for the push store profile.
     */
    public String getPushStoreDisplayName() {
        String displayName = PushStoreProfile.UNDEFINED.getDisplayName();
        if (_pushManager != null) {
            displayName = _pushManager.getPushStoreProfile().getDisplayName();
        }

        return displayName;
    }

    /**
     * May return null before the push factory has called back.
     */
    public PushManager getPushManager() {
        return _pushManager;
    }

    /**
     * Builds an in-app manager restricted by the market type id: "2" allows only the GOOGLE
     * profile, "4" allows only one other profile, and any other id adds no allowed profile at all.
     */
    private void initializeInAppStoreManager() {
        InAppManagerFactory inAppManagerFactory = new InAppManagerFactory();

        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            inAppManagerFactory.addAllowedStoreProfile(InAppStoreProfile.GOOGLE);
        }
        else if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("4")) {
            inAppManagerFactory.addAllowedStoreProfile(InAppStoreProfile.AMAZON);
        }

        // The callback stores the manager and copies its sandbox flag into ConnectionGlobals,
        // where purchase code elsewhere reads it.
        inAppManagerFactory.createInAppManager(_context, new OnInAppManagerInitializedListener() {

            @Override
            public void onInAppManagerInitialized(InAppManager inAppManager, boolean isSandboxMode) {
                _inAppManager = inAppManager;
                ConnectionGlobals.MARKET_INN_APP_SANDBOX_MODE = isSandboxMode;
            }
        });

    }

    /**
     * Builds the push manager: market type id "2" allows the GOOGLE push profile, and any other id
     * allows only NONE.
     */
    private void initializePushManager() {

        PushManagerFactory pushManagerFactory = new PushManagerFactory();

        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2")) {
            pushManagerFactory.addAllowedStoreProfile(PushStoreProfile.GOOGLE);
        }
        else {
            pushManagerFactory.addAllowedStoreProfile(PushStoreProfile.NONE);
        }

        // Only stores the manager; every push method checks this field for null before using it.
        pushManagerFactory.createPushManager(_context, new OnPushManagerInitializedListener() {

            @Override
            public void onPushManagerInitialized(PushManager pushManager) {
                _pushManager = pushManager;
            }
        });

    }

    /**
     * Adding a listener that is already present, compared by equals, has no effect, so each
     * listener receives each broadcast once; the other add methods follow the same rule.
     */
    public void addKioskKitControllerListener(KioskKitControllerListener kioskKitControllerListener) {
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

    /**
     * Removing a listener that is not registered does nothing; the other remove methods behave the
     * same way.
     */
    public void removeKioskKitControllerListener(KioskKitControllerListener kioskKitControllerListener) {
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

    /**
     * Uses AvePublishingType as the account connection type.
     */
    public void saveUser(String email, String password) {
        saveUser(email, password, AccountConnectionType.AvePublishingType);
    }

    /**
     * Stores the credentials in the helper's user data without contacting the server.
     */
    public void saveUser(String email, String password,
                         @NonNull ConnectionHelper.AccountConnectionType connectionType) {
        _connectionHelper.saveUser(email, password, connectionType);
    }

    /**
     * Clears the helper's stored user data; onConnectionEtablished calls this before reconnecting
     * after a stored login is rejected.
     */
    public void resetUserData() {
        _connectionHelper.resetUserData();
    }

    /**
     * Will enable the user data to be save on device.
     *
     * @param userDataIsPersistent
     */
    public void setIsUserDataPersistent(boolean userDataIsPersistent) {
        // The user data is saved right away, so the choice survives a restart.
        _connectionHelper.getUserData().setIsUserDataPersistent(userDataIsPersistent);
        _connectionHelper.getUserData().save(_context);
    }

    /**
     *
     * @return true if save on device is enabled
     */
    public boolean isUserDataPersistent() {
        // Reads the flag from the helper's current user data.
        return _connectionHelper.getUserData().isUserDataPersistent();
    }

    /**
     * The account getters below read the connection helper's current state without any network
     * call.
     */
    public boolean isLinked() {
        return _connectionHelper.isLinked();
    }

    /**
     * isTester also changes behavior here: buyIssue offers testers a store bypass,
     * getAvailableSubscriptions keeps unpriced subscriptions for them, and push registration
     * writes or deletes a token file.
     */
    public boolean isTester() {
        return _connectionHelper.isTester();
    }

    /**
     * Together with getLinkedPassword, this supplies the credentials unlinkDeviceWithUser sends.
     */
    public String getLinkedLogin() {
        return _connectionHelper.getLinkedLogin();
    }

    public String getMD5LinkedLogin() {
        return _connectionHelper.getMD5LinkedLogin();
    }

    /**
     * Returns the cached metadata string, which requestAccountMetadatas refreshes.
     */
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

    /**
     * Committed synchronously, so the flag is stored when the method returns.
     */
    public void setDeviceLocationAllowed(boolean allowLocation) {
        SharedPreferences subscriptionsPrefs = _context.getSharedPreferences(KIOSKKIT_PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = subscriptionsPrefs.edit();

        editor.putBoolean(PUSH_ALLOW_LOCATION_KEY, allowLocation);

        editor.commit();
    }

    /**
     * Defaults to false, so the location is not sent for push until the app has allowed it.
     */
    public boolean isDeviceLocationAllowed() {
        SharedPreferences subscriptionsPrefs = _context.getSharedPreferences(KIOSKKIT_PREFERENCES,
                Context.MODE_PRIVATE);
        return subscriptionsPrefs.getBoolean(PUSH_ALLOW_LOCATION_KEY, false);
    }

    /**
     * Every request method goes through here. While initialization is running the task is queued;
     * afterwards it runs at once on the calling thread if the helper is initialized, and is
     * dropped without any callback otherwise.
     */
    private void executeDPConnectionTask(final Runnable task) {
        if (!_isInitializationInProgress.get()) {
            if (_connectionHelper.isInitialized()) {
                task.run();
            }
        }
        else {
            _pendingDPConnectionRequest.add(task);
        }
    }

    /**
     * Connects with no credentials; the answer goes to onConnectionEtablished, since this object
     * is the helper's connection listener.
     */
    public void connect() {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                _connectionHelper.connect(null);
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Links with AvePublishingType as the account type.
     */
    public void linkDeviceWithUser(String user, String password) {
        linkDeviceWithUser(user, password, AccountConnectionType.AvePublishingType);
    }

    public void linkDeviceWithUser(final String user, final String password,
                                   final AccountConnectionType accountConnectionType) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Only the case where both values are empty is rejected, with BadParameterError;
                // an empty password with a non-empty user, or the reverse, is still sent to the
                // server.
                if (TextUtils.isEmpty(user) && TextUtils.isEmpty(password)) {
                    performAccountLinked(user,
                            ConnectionErrorFactory.getInstance(_context).getError(
                                    ConnectionError.ConnectionErrorType.BadParameterError));
                }
                else {
                    // Kept so onAccountLinked can report which mail was linked before clearing
                    // them.
                    _userMailTmp = user;
                    _passwordTmp = password;
                    _connectionTypeTmp = accountConnectionType;
                    // Passing this object routes the answer to onAccountLinked.
                    _connectionHelper.linkDeviceWithUser(user, password, accountConnectionType, KioskKitController.this);
                }
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Unlinks with the login, password and account type currently stored in the helper, passing
     * this controller as listener so onAccountUnlinked receives the answer.
     */
    public void unlinkDeviceWithUser() {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                AccountConnectionType accountConnectionType = _connectionHelper
                        .getLinkedAccountConnectionType();
                _connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(),
                        accountConnectionType, KioskKitController.this);
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Looks up the account with no account connection type.
     */
    public void lookUpUserAccount(String user) {
        lookUpUserAccount(user, null);
    }

    public void lookUpUserAccount(final String user, final AccountConnectionType connectionType) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // user is dereferenced, so it must not be null; an empty string is answered with
                // BadParameterError, which listeners see as onAccountFounded with false.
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

    /**
     * The overloads fill in a null connection type and null metadata; note that the full overload
     * takes the connection type before the password.
     */
    public void createUserAccount(String user, String password, boolean checkMailFormat) {
        createUserAccount(user, password, null, checkMailFormat);
    }

    public void createUserAccount(String user, String password, AccountConnectionType connectionType,
                                  boolean checkMailFormat) {
        createUserAccount(user, connectionType, password, null, checkMailFormat);
    }

    public void createUserAccount(final String user, final AccountConnectionType connectionType,
                                  final String password, final Map<String, Object> metaDatas, final boolean checkMailFormat) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // An empty user is rejected locally with BadParameterError sent to
                // onAccountCreated; otherwise the answer comes back through
                // onAccountCreationFinished.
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

    /**
     * Refreshes titles without a specific listener; the title, issue and subscription listeners
     * registered on this controller still hear about the results.
     */
    public void requestAllTitles() {
        requestAllTitles(null);
    }

    public void requestAllTitles(@Nullable final AllTitlesListener allTitlesListener) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // Marks the current request kind as latest issues with no date, so later handlers
                // that switch on _issueRequest take their default branch.
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestLast;
                _issueRequestDate = null;
                _connectionHelper.getAllTitles(new AllTitlesListener() {

                    @Override
                    public void onAllTitlesFinished(final List<TitleInfo> allTitles, final ConnectionError connectionError) {
                        // Titles are written in a background task, and the listener is called only
                        // after that write has finished, in onPostExecute.
                        new BaseAsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void[] params) {
                                // allTitles is dereferenced here, so the helper must pass a list
                                // even on failure.
                                if (allTitles.size() == 0 && LOG_ENABLE) {
                                    Log.e("KioskKitController", "allTitles.size() == 0");
                                }
                                // On failure the database is left untouched, but the listener
                                // below still receives the error.
                                if (connectionError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                    // Saves titles and products, then starts per-title issue and
                                    // subscription requests, a price refresh and the resending of
                                    // pending subscriptions.
                                    updateTitlesInDatabase(allTitles);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);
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


    /**
     * Request issues for the given list of hash matching the given {@param queries} in a simple way.
     * @param queries
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> queries,
                                             final Map<String, Object> issueFields,
                                             @Nullable final OnKioskKitIssuesMapRetrievedListener onIssuesRetrievedListener) {
        // The task sends all queries in one request; the answer is a map from title id to that
        // title's issue infos.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getIssuesWithSimpleQuery(queries, issueFields, new AllIssuesWithSimpleQueryListener() {
                    @Override
                    public void onAllIssuesWithSimpleQueryFinished(final Map<String, ArrayList<IssueInfo>> titleIssuesInfoMap, final ConnectionError error) {
                        // Only a successful answer is written to the database; on failure the
                        // listeners get a null map.
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void,Void,Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                // Filled in the background with the saved issues of each title,
                                // then read in onPostExecute.
                                private HashMap<String, List<Issue>> _result = new HashMap<>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Built once so each entry of the answer costs one map lookup
                                    // instead of a query.
                                    HashMap<String, Title> titlesMap = titleListToHashmap(getTitles());

                                    for (String titleId : titleIssuesInfoMap.keySet()) {
                                        // A title id that is not stored yields null here, and
                                        // updateIssuesInDatabase then receives that null title.
                                        Title currentTitle = titlesMap.get(titleId);
                                        List<IssueInfo> currentIssuesInfo = titleIssuesInfoMap.get(titleId);
                                        boolean shouldCleanupIssuesInTitle = false;

                                        // Old issues of a title are cleared only when some query
                                        // for it asked for the whole unfiltered list from the
                                        // start. A query with no issue filter, limit 0 and start
                                        // index 0 sets the flag; a limit of 20 or a start index of
                                        // 10 leaves it false.
                                        for (TitleQuery query : queries) {
                                            if (query.getTitleId().contentEquals(titleId) &&
                                                    query.getIssueFilter() == TitleQuery.TitleQueryIssueFilter.TitleQueryIssueFilterNone &&
                                                    query.getLimit() <= 0 &&
                                                    query.getStartIndex() == 0) {
                                                shouldCleanupIssuesInTitle = true;
                                            }
                                        }

                                        // The flag is passed as issueFullUpdate, which decides
                                        // whether clearDifferencesForIssues runs on the converted
                                        // issues.
                                        List<Issue> updatedIssues = updateIssuesInDatabase(currentTitle, currentIssuesInfo, shouldCleanupIssuesInTitle);
                                        _result.put(titleId, updatedIssues);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute (Void result) {
                                    super.onPostExecute(result);
                                    // The registered listeners are called first, then the one
                                    // passed in, which receives null as its info map.
                                    for(KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                        listener.onIssuesWithSimpleQueryRetrieved(_result, error);
                                    }

                                    if (onIssuesRetrievedListener != null) {
                                        onIssuesRetrievedListener.onIssuesRetrieved(_result, null, error);
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();
                        }
                        else {
                            // Both kinds of listener receive a null map together with the error.
                            for(KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                listener.onIssuesWithSimpleQueryRetrieved(null, error);
                            }

                            if (onIssuesRetrievedListener != null) {
                                onIssuesRetrievedListener.onIssuesRetrieved(null, null, error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Request issues for the given list of hash matching the given {@param queries} in a simple way.
     * @param queries
     */
    public void requestIssuesWithSimpleQuery(@NonNull List<TitleQuery> queries,
                                             @Nullable OnKioskKitIssuesMapRetrievedListener onIssuesRetrievedListener) {
        // Sends the queries with no extra issue fields.
        requestIssuesWithSimpleQuery(queries, null, onIssuesRetrievedListener);
    }

    /**
     * Request the current user purchasedIssues.
     *
     * Note : purchased issues that are no longer returned will be marked as not acquired, and the new ones will be saved to the data base.
     */
    @Deprecated
    public void requestPurchasedIssues(Map<String, Object> issueFields) {
        // Issues are still fetched and saved; the caller just is not told.
        requestPurchasedIssues(issueFields, new KioskKitIssuesListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
            }
        });
    }

    /**
     * Request the current user purchasedIssues.
     *
     * Note : purchased issues that are no longer returned will be marked as not acquired, and the new ones will be saved to the data base.
     */
    @Deprecated
    public void requestPurchasedIssues() {
        // The cast selects the Map overload, since a bare null would also match the listener
        // overloads.
        requestPurchasedIssues((Map<String,Object>)null);
    }

    /**
     * @param kioskKitIssuesListener
     * Notified once the issues are saved.
     *
     * @param issueFields
     */
    @Deprecated
    public void requestPurchasedIssues(final Map<String,Object> issueFields,
                                       final KioskKitIssuesListener kioskKitIssuesListener) {
        // A limit of -1 and offset of 0 make this a full request, so purchased issues the server
        // no longer returns are marked not acquired. The title passed to the old-style listener is
        // always null.
        requestPurchasedIssues(-1, 0, issueFields, new OnKioskKitIssuesListRetrievedListener() {
            @Override
            public void onIssuesRetrieved(List<Issue> issues, HashMap<String, Object> infosDataMap, ConnectionError error) {
                if (kioskKitIssuesListener != null) {
                    kioskKitIssuesListener.onIssuesUpdated(null, issues, error);
                }
            }
        });
    }

    /**
     * Request the current user purchasedIssues.
     *
     * Note : purchased issues that are no longer returned will be marked as not acquired, and the new ones will be saved to the data base.
     *
     * @param kioskKitIssuesListener Notified once the issues are saved.
     */
    @Deprecated
    public void requestPurchasedIssues(final KioskKitIssuesListener kioskKitIssuesListener) {
        // Forwards with no extra issue fields.
        requestPurchasedIssues(null, kioskKitIssuesListener);
    }

    /**
     * Request the current user purchasedIssues.
     *
     * @param issueFields
     * @param onIssuesRetrievedListener Notified once the issues are saved.
     */
    public void requestPurchasedIssues(final Map<String,Object> issueFields,
                                       final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // Full request: limit -1 and offset 0.
        requestPurchasedIssues(-1, 0, issueFields, onIssuesRetrievedListener);
    }

    /**
     * Request the current user purchasedIssues.
     *
     * @param onIssuesRetrievedListener Notified once the issues are saved.
     */
    public void requestPurchasedIssues(final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // Full request with no extra fields.
        requestPurchasedIssues(null, onIssuesRetrievedListener);
    }

    /**
     * Request all the purchased issues, with the given limit and offset.
     *
     * @param limit : if <= 0, request all issues available.
     * @param offset :  if <= 0, return issues from the begining.
     * @param issueFields
     * @param onIssuesRetrievedListener Notified once the issues are saved.
     */
    public void requestPurchasedIssues(final int limit, final int offset,
                                       final Map<String,Object> issueFields,
                                       final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // The whole request, including the reset of the request kind, waits in the queue until the
        // helper is initialized.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Resets the shared request kind; onPostExecute below reads it again after the
                // save, so a month or year update started in between changes which branch runs
                // there.
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
                _issueRequestDate = null;

                // Passes limit and offset to the server; a successful answer is merged into the
                // database in a background task.
                _connectionHelper.getPurchasedIssues(limit, offset, issueFields, new OnIssuesInfoRetrievedListener() {
                    @Override
                    public void onIssuesInfoRetrieved (final List<IssueInfo> issuesInfo, final HashMap<String, Object> infosDataMap, final ConnectionError error) {
                        // Only a successful answer touches the database.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                // Holds the converted issues so onPostExecute can hand them to the
                                // listener.
                                private ArrayList<Issue> issuesToSave = new ArrayList<>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Starts with every stored acquired issue; ids seen in the
                                    // answer are removed, so what remains are purchases the server
                                    // no longer returned.
                                    HashMap<String, Issue> oldPurchasedIssues = issuesListToHashMap(getPurchasedIssues());
                                    HashMap<String, Title> titles = titleListToHashmap(getTitles());

                                    List<Source> sourcesToSave = new ArrayList<>();
                                    new Gson();
                                    for (IssueInfo newPurchasedIssueInfo : issuesInfo) {
                                        // An info whose title is not stored is skipped: it is not
                                        // saved, and if its issue was stored as acquired its id
                                        // stays among the leftovers.
                                        Title title = titles.get(newPurchasedIssueInfo.getTitleBundleId());
                                        if (title != null) {
                                            Issue issue = Issue.getIssueFromIssueInfo(newPurchasedIssueInfo, title);
                                            issuesToSave.add(issue);
                                            // Matched by issue id, so a returned issue is not
                                            // later marked as no longer acquired.
                                            oldPurchasedIssues.remove(issue.getId());

                                            for (SourceInfo sourceInfo : newPurchasedIssueInfo.getSourceInfos()) {
                                                sourcesToSave.add(new Source(issue, sourceInfo));
                                            }
                                        }
                                    }

                                    // Sources of the returned issues are cleared before saving, so
                                    // the save below writes them fresh.
                                    clearDifferencesForSources(issuesInfo);
                                    // Uses the default that keeps stored read values.
                                    saveIssues(issuesToSave);
                                    saveSources(sourcesToSave);

                                    // Remove the remaining old issues from acquired issues if requesting all issues, and not a part of them.
                                    if (limit <= 0 && offset == 0 && oldPurchasedIssues.size() > 0) {
                                        // For example, stored purchases A, B and C with a full
                                        // answer of A and B leave C, which is set not acquired,
                                        // saved and reported through canRemoveDataForIssue.
                                        List<Issue> issuesToRemove = new ArrayList<>();
                                        for (Iterator<String> iterator = oldPurchasedIssues.keySet().iterator(); iterator.hasNext(); ) {
                                            Issue issueToRemoveFromLibrary = oldPurchasedIssues.get(iterator.next());
                                            issueToRemoveFromLibrary.setAcquired(false);
                                            issuesToRemove.add(issueToRemoveFromLibrary);
                                        }

                                        // An issue that is now not acquired and is removed from
                                        // sale or sold out is deleted by saveIssues instead of
                                        // being updated.
                                        saveIssues(issuesToRemove);
                                        // Posts canRemoveDataForIssue so listeners can drop local
                                        // files for these issues.
                                        performRemoveListIssue(issuesToRemove);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute (Void result) {
                                    super.onPostExecute(result);

                                    // With the kind set at the start of the task this is normally
                                    // the default branch; the month and year branches start a
                                    // date-range update instead and do not call the listener.
                                    switch (_issueRequest) {
                                        case ControllerIssueRequestYear:
                                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                                            break;

                                        case ControllerIssueRequestMonth:
                                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                                            break;

                                        default:
                                            // The listener gets only the issues whose title was
                                            // stored, plus the "MoreToLoad" flag when the server
                                            // sent one.
                                            if (onIssuesRetrievedListener != null) {
                                                onIssuesRetrievedListener.onIssuesRetrieved(issuesToSave, parseRequestInfos(infosDataMap), error);
                                            }
                                            else {
                                                // Without a listener the registered controller
                                                // listeners are told the issue list changed.
                                                performIssueListUpdated();
                                            }
                                            break;
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();
                        }
                        else {
                            // On failure the server error is replaced with NoIssuesError, both for
                            // the listener and for the global error callback.
                            if (onIssuesRetrievedListener != null) {
                                onIssuesRetrievedListener.onIssuesRetrieved(null, parseRequestInfos(infosDataMap), _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                            }
                            else {
                                performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Request all the purchased issues, with the given limit and offset.
     *
     * @param limit : if <= 0, request all issues available.
     * @param offset :  if <= 0, return issues from the begining.
     * @param onIssuesRetrievedListener Notified once the issues are saved.
     */
    public void requestPurchasedIssues(final int limit, final int offset,
                                       final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        // Forwards with no extra issue fields.
        requestPurchasedIssues(limit, offset, null, onIssuesRetrievedListener);
    }

    /**
     * Request issue and source data for the given issue.
     *
     * Note : the issue is updated in the data base, and its title too when it is returned.
     *
     * @param onIssueAndSourceListener
     */
    public void requestIssueAndSource(final String issueId, final String titleId,
                                      final Map<String, Object> issueFields,
                                      final KioskKitIssueAndSourceListener onIssueAndSourceListener) {
        // The request carries the stored user mail, password and account type so the server can
        // return the source for this account.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String password = _connectionHelper.getUserData().getPassword();
                String user = _connectionHelper.getUserData().getUserMail();
                ConnectionHelper.AccountConnectionType connectionType = _connectionHelper.getUserData().getAccountConnectionType();

                _connectionHelper.getIssueAndSource(issueId, user, password, connectionType, issueFields, new IssueAndSourceListener() {
                    @Override
                    public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, final ConnectionError error) {
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                Issue _issue;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    Title title;
                                    // A returned title info is saved and used; otherwise the
                                    // stored title with titleId is used, which may be null.
                                    TitleInfo titleInfo = issueInfo.getTitleInfo();
                                    if (titleInfo != null) {
                                        title = Title.getTitleFromTitleInfo(titleInfo);
                                        saveTitle(title);
                                    }
                                    else {
                                        title = getTitleWithId(titleId);
                                    }
                                    // Clears this issue's sources before updateIssueInDatabase
                                    // saves the new ones.
                                    clearDifferencesForSources(issueInfo);

                                    // A full update of a one-item list; the result is null when
                                    // the info produced no issue.
                                    _issue = updateIssueInDatabase(title, issueInfo);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute (Void result) {
                                    super.onPostExecute(result);

                                    if (onIssueAndSourceListener != null) {
                                        // The listener gets the saved issue and the raw source
                                        // info from the answer.
                                        onIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();
                        }
                        else if (onIssueAndSourceListener != null) {
                            // On failure nothing is saved and the listener receives nulls with the
                            // error.
                            onIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, error);
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Request issue and source data for the given issue.
     *
     * Note : the issue is updated in the data base, and its title too when it is returned.
     *
     * @param onIssueAndSourceListener
     */
    public void requestIssueAndSource(final String issueId, final String titleId,
                                      final KioskKitIssueAndSourceListener onIssueAndSourceListener) {
        // Forwards with no extra issue fields.
        requestIssueAndSource(issueId, titleId, null, onIssueAndSourceListener);
    }

    /**
     * Same flow as requestIssueAndSource, except that the server picks the issue of the given
     * title; titleId is also the fallback title when no title info comes back.
     */
    public void requestIssueAndSourceForTitle(final String titleId,
                                              final Map<String, Object> issueFields,
                                              final KioskKitIssueAndSourceListener onIssueAndSourceListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                String password = _connectionHelper.getUserData().getPassword();
                String user = _connectionHelper.getUserData().getUserMail();
                ConnectionHelper.AccountConnectionType connectionType = _connectionHelper.getUserData().getAccountConnectionType();

                IssueAndSourceListener listener = new IssueAndSourceListener() {
                    @Override
                    public void onIssueAndSourceFinished(final IssueInfo issueInfo, final SourceInfo sourceInfo, final ConnectionError error) {
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                Issue _issue;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    Title title;
                                    TitleInfo titleInfo = issueInfo.getTitleInfo();
                                    if (titleInfo != null) {
                                        title = Title.getTitleFromTitleInfo(titleInfo);
                                        saveTitle(title);
                                    }
                                    else {
                                        title = getTitleWithId(titleId);
                                    }
                                    clearDifferencesForSources(issueInfo);

                                    _issue = updateIssueInDatabase(title, issueInfo);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute (Void result) {
                                    super.onPostExecute(result);

                                    if (onIssueAndSourceListener != null) {
                                        onIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();
                        }
                        else if (onIssueAndSourceListener != null) {
                            onIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, error);
                        }
                    }
                };

                // The argument order of this helper call is user, connection type, then password,
                // unlike getIssueAndSource.
                _connectionHelper.getIssueAndSourceForTitle(titleId, user, connectionType, password, issueFields, listener);
            }
        };

        executeDPConnectionTask(task);
    }

    public void requestIssueAndSourceForTitle(final String titleId,
                                              final KioskKitIssueAndSourceListener onIssueAndSourceListener) {
        // Forwards with no extra issue fields.
        requestIssueAndSourceForTitle(titleId, null, onIssueAndSourceListener);
    }

    /**
     * Request meta datas of the current account.
     * @param listener
     */
    public void requestAccountMetadatas(final KioskKitMetadatasListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getAccountMetadatas(new AccountMetadatasListener() {
                    @Override
                    public void onAccountMetadatasRetrieved(ConnectionError error, String metadatas) {
                        // The metadata string is stored in the user data even when the request
                        // failed.
                        _connectionHelper.getUserData().setMetadatas(metadatas);
                        if (listener != null) {
                            listener.onMetadatasRetrieved(metadatas, error);
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Request the issues of the user library.
     * The result is sent to this controller as its ConnectionListener.
     */
    public void requestUserLibrary() {
        // Values of -1 mean no limit and start from the beginning.
        requestUserLibrary(-1, -1);
    }

    /**
     * Request the issues of the user library.
     * The result is sent to this controller as its ConnectionListener.
     *
     * @param limit If <= 0, no limit.
     * @param offset if <= 0, will start from the beginning.
     * @param issueFields
     */
    public void requestUserLibrary(final int limit, final int offset, final Map<String,Object> issueFields) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Resets the shared request kind so onGetUserLibraryIssuesFinished takes its
                // default branch and notifies the issue-list listeners.
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
                _issueRequestDate = null;
                // Passing this controller routes the answer to onGetUserLibraryIssuesFinished.
                _connectionHelper.getUserLibrary(limit, offset, issueFields, KioskKitController.this);
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Request the issues of the user library.
     * The result is sent to this controller as its ConnectionListener.
     *
     * @param limit If <= 0, no limit.
     * @param offset if <= 0, will start from the beginning.
     */
    public void requestUserLibrary(final int limit, final int offset) {
        requestUserLibrary(limit, offset, null);
    }

    /**
     * Will set a list of issue as not "displayed in library".
     *
     * The result is sent to this controller as its DisplayInLibraryIssuesListener.
     *
     * @param issues
     */
    public void removeIssuesFromUserLibrary(List<? extends Issue> issues) {
        // This controller receives the result, and its onRemoveFromUserLibraryIssuesFinished
        // requests the library again.
        removeIssuesFromUserLibrary(issues, this);
    }

    /**
     * Will set a list of issue as not "displayed in library".
     * Use it when another listener should receive the result.
     *
     * @param issues
     * @param listener
     */
    public void removeIssuesFromUserLibrary(final List<? extends Issue> issues, final DisplayInLibraryIssuesListener listener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<String> issueIds = new ArrayList<>();
                List<Issue> issueToSave = new ArrayList<>();

                for (Issue issue : issues) {
                    // The local flag changes first and is saved before the server call, so the
                    // stored library changes even if the call later fails.
                    issue.setInLibrary(false);
                    issueToSave.add(issue);

                    // Issues without an id are still saved locally but are not sent to the server.
                    if (issue.getId() != null) {
                        issueIds.add(issue.getId());
                    }
                }

                saveIssues(issueToSave);
                // The given listener receives the server's answer.
                _connectionHelper.removeIssuesFromUserLibrary(issueIds, listener);
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Will set a list of issue as "displayed in library".
     *
     * The result is sent to this controller as its DisplayInLibraryIssuesListener.
     *
     * @param issues
     */
    public void addIssuesToUserLibrary(final List<? extends Issue> issues) {
        // Always reports to this controller, whose onAddInUserLibraryIssuesFinished requests the
        // library again.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<String> issueIds = new ArrayList<>();
                List<Issue> issueToSave = new ArrayList<>();

                for (Issue issue : issues) {
                    issue.setInLibrary(true);
                    issueToSave.add(issue);

                    if (issue.getId() != null) {
                        issueIds.add(issue.getId());
                    }
                }

                saveIssues(issueToSave);
                // Sends only the ids collected above.
                _connectionHelper.addIssuesToUserLibrary(issueIds, KioskKitController.this);
            }
        };

        executeDPConnectionTask(task);
    }


    /**
     * Resets purchases on the server; on success every stored issue is marked not acquired and
     * unread, then the session is closed and reopened.
     */
    public void resetPurchases(final OnKioskKitPurchasesResetListener listener)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                _connectionHelper.resetPurchases(new ResetPurchasesListener()
                {
                    @Override
                    public void onResetPurchasesWithError(final ConnectionError error)
                    {

                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                        {
                            BaseAsyncTask<Void, Void, Void> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, Void>()
                            {
                                ArrayList<Issue> _allIssues;

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    // A new list, since saveIssues may remove entries from the
                                    // list it is given.
                                    _allIssues = new ArrayList<>();
                                    _allIssues.addAll(getAllIssues());

                                    if (_allIssues.size() != 0)
                                    {
                                        for (Issue issue : _allIssues)
                                        {
                                            // Clears the purchase and reading state of every
                                            // stored issue.
                                            issue.setAcquired(false);
                                            issue.setReadDate(null);
                                        }
                                        // False means no keep-read-value trigger, so the null read
                                        // date set above is what gets written. Issues removed from
                                        // sale or sold out are deleted instead of saved.
                                        saveIssues(_allIssues, false);
                                        // Listeners are told these issues may lose their local
                                        // data.
                                        performRemoveListIssue(_allIssues);
                                    }

                                    return null;

                                }

                                @Override
                                protected void onPostExecute(Void result)
                                {
                                    super.onPostExecute(result);

                                    // The listener hears of the reset before the reconnect starts.
                                    if (listener != null)
                                        listener.onPurchasesReset(error);

                                    // connect() reopens the session; its answer goes to
                                    // onConnectionEtablished, which on success calls
                                    // refreshSessionData and reloads titles.
                                    _connectionHelper.closeSession();
                                    connect();
                                }
                            };

                            saveIssuesAsyncTask.submit();
                        }
                        else
                        {
                            // On failure nothing local changes, and titles are still requested
                            // again.
                            if (listener != null)
                                listener.onPurchasesReset(error);
                            requestAllTitles();
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Passes the request straight to the helper; nothing is saved and the caller's listener
     * receives the raw answer.
     */
    @Deprecated
    public void requestSourceForIssue(@NonNull final String issueId, @Nullable final HashMap<String, Object> alternativeMedia, @Nullable final SourceIssueListener listener)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                // The source kind depends on the static MULTI_PART_ACCESS flag.
                _connectionHelper.getSourceForIssue(issueId, MULTI_PART_ACCESS?"MULTI_PART":"DEFAULT", alternativeMedia, listener);
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Retrieves the source with the given id for an issue, saves it in database and refreshes the
     * issue's sources.
     *
     * @param  issue     the issue object for which the source is retrieved
     * @param sourceId   the id of the wanted source
     * @param  sourceListener the callback
     * @see {@link KioskKitSourceListener}
     */
    public void requestSourceForIssue(@NonNull final Issue issue, @NonNull final String sourceId, @Nullable final KioskKitSourceListener sourceListener)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                // Asks for one source of this issue by its id.
                _connectionHelper.getSourceFromZaveId(issue.getId(), sourceId, new SourceListener()
                {
                    @Override
                    public void onSourceInfoRetrieved(String issueId, final SourceInfo sourceInfo, final ConnectionError error)
                    {
                        // Runs the background work with execute instead of submit; the three null
                        // parameters are ignored by doInBackground.
                        new BaseAsyncTask<Void, Void, Void>()
                        {
                            Source _source;

                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                                {
                                    // The new source is linked to the issue object passed in.
                                    _source = new Source(issue, sourceInfo);
                                    saveSource(_source);

                                    try 
                                    {
                                        // Refreshes the issue's foreign collection so the caller's
                                        // object sees the new source; an SQLException is only
                                        // printed.
                                        issue.getForeignSources().refreshCollection();

                                    } 
                                    catch (SQLException exception) 
                                    {
                                        exception.printStackTrace();
                                    }
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid)
                            {
                                super.onPostExecute(aVoid);
                                // The registered controller listeners are told only on success.
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                                {
                                    performIssueListUpdated();
                                }

                                if (sourceListener != null)
                                {
                                    // _source stays null on failure.
                                    sourceListener.onSourceRetrieved(issue, _source, error);
                                }
                            }
                        }.execute(new Void[] {null, null, null});
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    @Deprecated
    public String getThumbUrlForIssue(final String issueId)
    {
        return _connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, issueId);
    }

    /**
     * Builds the thumbnail URL sized for the given screen; the other image methods below likewise
     * delegate to the helper with or without a screen size.
     */
    @Deprecated
    public String getThumbUrlForIssue(final String issueId, Point screenSize)
    {
        return _connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, issueId, screenSize);
    }

    /**
     * Builds the URL from the issue's cover id through the helper.
     */
    public String getCoverUrl(final Issue issue)
    {
        return _connectionHelper.getImageUrl(issue.getCoverId());
    }

    public String getCoverUrl(final Issue issue, Point screenSize)
    {
        return _connectionHelper.getImageUrl(issue.getCoverId(), screenSize);
    }

    public String getImageUrl(final String zaveImageId)
    {
        return _connectionHelper.getImageUrl(zaveImageId);
    }

    public String getImageUrl(final String zaveImageId, Point screenSize)
    {
        return _connectionHelper.getImageUrl(zaveImageId, screenSize);
    }

    /**
     * Title images use the helper's title-specific URL builder rather than getImageUrl.
     */
    public String getUrlForImageTitleWithId(final String zaveImageId, Point screenSize)
    {
        return _connectionHelper.getImageUrlForTitle(zaveImageId, screenSize);
    }

    public String getUrlForImageTitleWithId(final String zaveImageId)
    {
        return _connectionHelper.getImageUrlForTitle(zaveImageId);
    }

    /**
     * An empty title id does nothing and calls no listener; otherwise this controller is passed as
     * listener, so onUserSubscriptionsFinished handles the answer.
     */
    public void requestUserSubscriptionsForTitleId(final String titleId)
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                if (!TextUtils.isEmpty(titleId))
                {
                    _connectionHelper.getUserSubscriptionsForTitle(titleId, KioskKitController.this);
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Update the subscription object in the database with the last updates from dpConnection. 
     */
    public void requestApplicationUserSubscriptions()
    {
        // The answer replaces the account's whole subscribed set, for every title at once.
        Runnable task = new Runnable()
        {
            public void run()
            {
                _connectionHelper.getApplicationUserSubscriptions(new OnApplicationUserSubscriptionsFinishedListener()
                {
                    @Override
                    public void onApplicationUserSubscriptionsFinished(final List<ProductInfo> newUserSubscriptions, final ConnectionError error)
                    {
                        // A failed request keeps the stored subscriptions, as the per-title request does.
                        if (error.getType() != ConnectionError.ConnectionErrorType.NoError)
                        {
                            // Reported to the controller listeners; nothing is saved.
                            performError(error);
                            return;
                        }
                        // Started with execute instead of submit.
                        new BaseAsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                /*
                                    Save subscribed product ids in ConnectionHelper UserData
                                 */
                                _connectionHelper.getUserData().getSubscribedProducts().clear();
                                // The user data set is rebuilt from the answer alone.
                                for (ProductInfo newUserSubscriptiontitleInfo : newUserSubscriptions)
                                {
                                    _connectionHelper.getUserData().getSubscribedProducts().add(newUserSubscriptiontitleInfo.getProductId());
                                }
                                // Saved before updateProductsInDatabase, so ids that method adds
                                // to the set are not saved by this call.
                                _connectionHelper.getUserData().save(_context);

                                /*
                                    Save the subscribed products in database
                                 */
                                updateProductsInDatabase(newUserSubscriptions, null);

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result)
                            {
                                super.onPostExecute(result);
                                // Subscription listeners are called after the database write has
                                // finished.
                                performSubscriptionsUpdated();
                            }
                        }.execute();
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Requests for latest issue of title specified by title id. Handles date format, and delegates
     * request to lower level. Parses the response and saves it in database. Result is shared with
     * {@code kioskKitIssuesListener} and with the global listener if {@code callGlobalListener}
     * is {@code true}.
     * If {@code fromDate} is null, latest issue will be requested. Otherwise, latest issue after
     * the day of {@code fromDate} will be requested.
     * @param titleId The title id for which the latest issue is requested
     * @param fromDate the date after which the issue should be requested. If null, latest issue
     *                 will be requested
     * @param kioskKitIssuesListener The specific listener that should receive this latest issue
     *                               request
     * @param callGlobalListener if {@code true}, in addition to {@code kioskKitIssuesListener},
     *                           the global listener will receive the result. If {@code false},
     *                           only {@code kioskKitIssuesListener} will.
     */
    public void requestLatestIssueForTitleWithId(final String titleId, final @Nullable Date fromDate, @Nullable final KioskKitIssuesListener kioskKitIssuesListener, final boolean callGlobalListener)
    {
        // The calendar is only used when fromDate is given.
        final Calendar c = Calendar.getInstance();
        if (fromDate != null)
        {
            //Set to 0 not needed value from date
            c.setTime(fromDate);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            //Request issue after the day specified in fromDate calendar object.
            c.add(Calendar.DATE, 1);
        }
        // nextDay is computed on the calling thread, before the task is queued. With a null
        // fromDate it is null, so no date is sent and the title's latest issue comes back. With a
        // fromDate at 14:30 on some day, the time fields are zeroed and one day is added, giving
        // midnight at the start of the next day. An issue from that same day is therefore excluded.
        final Date nextDay = fromDate != null ? c.getTime() : null;

        // Queued or run like every other request.
        Runnable task = new Runnable()
        {
            public void run()
            {
                // An empty title id does nothing and calls no listener.
                if (!TextUtils.isEmpty(titleId))
                {
                    // Uses the controller-wide availability filter.
                    _connectionHelper.getLatestIssueForTitle(titleId, nextDay, _issueAvailability, new AllIssuesListener()
                    {
                        @Override
                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError error)
                        {
                            // A background task runs even on failure, so the listener always hears
                            // back, together with the stored title.
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>()
                            {
                                private List<Issue> _issuesFromTitle;
                                private Title _currentTitle;
                                private ConnectionError _connectionError;

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    // Copied into the task so an empty success can be turned into
                                    // NoIssuesError.
                                    _connectionError = error;
                                    _issuesFromTitle = new ArrayList<>();
                                    // Looked up by id; may be null if the title is not stored.
                                    _currentTitle = getTitleWithId(titleId);

                                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                                    {
                                        if (!allIssues.isEmpty())
                                        {
                                            // True requests a full update, so
                                            // clearDifferencesForIssues runs on the converted
                                            // issues before they are saved.
                                            _issuesFromTitle.addAll(updateIssuesInDatabase(_currentTitle, allIssues, true));
                                        } else
                                        {
                                            // A successful but empty answer is reported as
                                            // NoIssuesError.
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result)
                                {
                                    super.onPostExecute(result);

                                    // When true the registered controller listeners are told as
                                    // well, even on failure.
                                    if (callGlobalListener)
                                    {
                                        performIssueListUpdated();
                                    }

                                    if (kioskKitIssuesListener != null)
                                    {
                                        kioskKitIssuesListener.onIssuesUpdated(_currentTitle, _issuesFromTitle, _connectionError);
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();
                        }
                    });
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Requests the issues of the title specified by title id. Parses the response and saves it in
     * database. Result is shared with {@code kioskKitIssuesListener} and with the global listener
     * if {@code callGlobalListener} is {@code true}
     * @param extraFields TO BE SET TO NULL IF UNSURE
     */
    public void requestIssuesForTitleWithId(final String titleId, final Date fromDate, final Map<String, Object> extraFields, final KioskKitIssuesListener kioskKitIssuesListener, final boolean callGlobalListener, final int limit, final int offset)
    {
        // Like requestLatestIssueForTitleWithId, except that fromDate is sent unchanged and the
        // request is paged with limit and offset.
        Runnable task = new Runnable()
        {
            public void run()
            {
                if (!TextUtils.isEmpty(titleId))
                {
                    // The paged answer arrives in the four-argument callback below.
                    _connectionHelper.getIssuesForTitle(titleId, fromDate, _issueAvailability, extraFields, new AllIssuesPaginatedListener()
                    {
                        @Override
                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final boolean moreToLoad, final ConnectionError error)
                        {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>()
                            {
                                private List<Issue> _issuesFromTitle;
                                private Title _currentTitle;
                                private ConnectionError _connectionError;

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    _connectionError = error;
                                    _issuesFromTitle = new ArrayList<>();
                                    _currentTitle = getTitleWithId(titleId);

                                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                                    {
                                        if (!allIssues.isEmpty())
                                        {
                                            _issuesFromTitle.addAll(updateIssuesInDatabase(_currentTitle, allIssues, true));
                                        } else
                                        {
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result)
                                {
                                    super.onPostExecute(result);

                                    if (callGlobalListener)
                                    {
                                        performIssueListUpdated();
                                    }

                                    // A paged listener also receives the server's moreToLoad flag;
                                    // any other listener gets the three-argument call.
                                    if (kioskKitIssuesListener instanceof KioskKitIssuesPaginatedListener)
                                    {
                                        ((KioskKitIssuesPaginatedListener)kioskKitIssuesListener).onIssuesUpdated(_currentTitle, _issuesFromTitle, moreToLoad, _connectionError);
                                    }
                                    else if (kioskKitIssuesListener != null)
                                    {
                                        kioskKitIssuesListener.onIssuesUpdated(_currentTitle, _issuesFromTitle, _connectionError);
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();
                        }

                        // Left empty; results of this request are handled by the four-argument
                        // callback above.
                        @Override
                        public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error)
                        {

                        }
                    }, limit, offset);
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Requests all the issues of the title specified by title id. Parses the response and saves it
     * in database. Result is shared with {@code kioskKitIssuesListener} and with the global listener
     * if {@code callGlobalListener} is {@code true}
     */
    public void requestIssuesForTitleWithId(final String titleId, final KioskKitIssuesListener kioskKitIssuesListener, final boolean callGlobalListener)
    {
        // A Date of 0, the epoch, asks for the title's issues from the earliest possible date,
        // with limit and offset of 0.
        requestIssuesForTitleWithId(titleId, new Date(0),null, kioskKitIssuesListener, callGlobalListener, 0, 0);
    }

    @Deprecated
    public void requestIssuesForTitleWithId(final String titleId, final KioskKitIssuesListener kioskKitIssuesListener)
    {
        // Also informs the registered controller listeners.
        requestIssuesForTitleWithId(titleId, kioskKitIssuesListener, true);
    }

    /**
     * Requests for issues of a specific title specified by issue id. Parses the response and saves
     * it in database. Result is shared with {@code kioskKitIssuesListener}.
     * @param issueFields fields to be added to the query. TO BE SET TO NULL IF UNSURE
     * @see ConnectionHelper#getIssuesById(java.util.List, Map, IssuesByIdListener)
     */
    public void requestIssuesById(final List<String> issueIds, final Title currentTitle, final Map<String, Object> issueFields, final KioskKitIssuesListener kioskKitIssuesListener)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                // An empty list does nothing and calls no listener; issueIds must not be null.
                if (!issueIds.isEmpty())
                {
                    _connectionHelper.getIssuesById(issueIds, issueFields, new IssuesByIdListener()
                    {
                        @Override
                        public void onIssuesByIdFinished(final List<IssueInfo> issues, final ConnectionError error)
                        {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>()
                            {
                                private ConnectionError _connectionError;
                                private List<Issue> _issuesRetrieved;

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    _issuesRetrieved = new ArrayList<>();
                                    _connectionError = error;
                                    Set<String> skus = new HashSet<>();
                                    List<Source> sourcesToSave = new ArrayList<>();

                                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                                    {
                                        if (issues.size() != 0)
                                        {
                                            for (IssueInfo issueInfo : issues)
                                            {
                                                // Every issue is linked to the title given by the
                                                // caller, whatever title the info names.
                                                Issue issue = Issue.getIssueFromIssueInfo(issueInfo, currentTitle);
                                                if (issue != null)
                                                {
                                                    _issuesRetrieved.add(issue);
                    
                                                    for (SourceInfo sourceInfo : issueInfo.getSourceInfos())
                                                    {
                                                        sourcesToSave.add(new Source(issue, sourceInfo));
                                                    }

                                                    if (issue != null && !TextUtils.isEmpty(issue.getSku()))
                                                    {
                                                        skus.add(issue.getSku());
                                                    }
                                                }
                                            }

                                            // Nothing is written when no info could be converted.
                                            if(! _issuesRetrieved.isEmpty())
                                            {
                                                // Sources of the returned issues are cleared before
                                                // the new ones are saved.
                                                clearDifferencesForSources(issues);

                                                saveIssues(_issuesRetrieved);
                                                saveSources(sourcesToSave);

                                                // Asks the product controller to refresh prices for
                                                // the collected skus.
                                                KioskKitProductController.getInstance().updatePricesForIssues(_context, skus);
                                            }
                                        } else
                                        {
                                            // A successful empty answer is reported as
                                            // NoIssuesError.
                                            _connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError);
                                        }
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result)
                                {
                                    super.onPostExecute(result);
                                    if (kioskKitIssuesListener != null)
                                    {
                                        // The listener gets the caller's title, not one read from
                                        // the database.
                                        kioskKitIssuesListener.onIssuesUpdated(currentTitle, _issuesRetrieved, _connectionError);
                                    }
                                }
                            };

                            saveIssueAsyncTask.submit();
                        }  
                    });
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Requests for issues of a specific title specified by issue id. Parses the response and saves
     * it in database. Result is shared with {@code kioskKitIssuesListener}.
     * @see ConnectionHelper#getIssuesById(java.util.List, Map, IssuesByIdListener)
     */
    public void requestIssuesById(final List<String> issueIds, final Title currentTitle, final KioskKitIssuesListener kioskKitIssuesListener)
    {
        requestIssuesById(issueIds, currentTitle, null, kioskKitIssuesListener);
    }

    /**
     * Registers the app for push notifications with the given {@code senderId} and subscribes the
     * obtained registration id to notifications of all titles.
     */
    public void requestPushSubscribe(@NonNull String senderId, KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener)
    {
        // A null title list is passed on to the server subscription.
        requestPushSubscribe(senderId, null, kioskKitPushNotificationSubscriptionListener);
    }

    /**
     * Registers the app for push notifications with the given {@code senderId}, then subscribes the
     * obtained registration id to the notifications of the titles in {@code titlesIds}. The result
     * is reported through {@code kioskKitPushNotificationSubscriptionListener}.
     */
    public void requestPushSubscribe(@NonNull final String senderId, @Nullable final List<String> titlesIds, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener)
    {
        // Set before any work so isPushNotificationRequestProgressing waits; every branch below
        // ends in performPushNotificationRequestProgressingCompleted.
        _isPushNotificationSubscribing.set(true);

        // Without a push manager the listener gets BadMarketPlaceError and nothing is registered.
        if (_pushManager != null)
        {
            _pushManager.requestRegister(senderId, new PushManager.PushRegisterListener()
            {
                @Override
                public void onPushRegisterFailed(int codeError)
                {
                    if (LOG_ENABLE)
                    {
                        Log.e("KioskKitController", "Push register failed : " + codeError);
                    }

                    // For tester accounts, the token file written after a successful registration
                    // is deleted.
                    if (isTester())
                    {
                        File file = new File(_context.getExternalCacheDir() + File.separator + "push_token.txt");
                        file.delete();
                    }

                    if (kioskKitPushNotificationSubscriptionListener != null)
                    {
                        // getPushError maps the numeric code to a connection error type.
                        ConnectionError error = getPushError(codeError);
                        kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                    }

                    // Also clears the in-progress flag and calls any waiting progress listener.
                    performPushNotificationRequestProgressingCompleted();
                }

                @Override
                public void onPushRegisterCompleted(final String registerId)
                {
                    if (LOG_ENABLE)
                    {
                        Log.d("KioskKitController", "Push register completed with register id : " + registerId);
                    }

                    if (isTester())
                    {
                        // For tester accounts the sender id and token are written to
                        // push_token.txt in the external cache folder.
                        FileUtils.createSimpleLogFile(_context, _context.getExternalCacheDir() + File.separator + "push_token.txt", "SenderId : " + senderId + "\nToken : " + registerId);
                    }

                    // The server subscription waits in the same queue as every other request.
                    Runnable task = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _connectionHelper.subscribeToNotifications(registerId, titlesIds, new OnNotificationSubscribedListener()
                            {
                                @Override
                                public void onNotificationSubscribed(ConnectionError error)
                                {
                                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                                    {
                                        // The id is stored only after the server accepted it,
                                        // together with the current app version.
                                        savePushRegistrationId(registerId);

                                        if (kioskKitPushNotificationSubscriptionListener != null)
                                        {
                                            kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
                                        }
                                    } else if (kioskKitPushNotificationSubscriptionListener != null)
                                    {
                                        kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                                    }

                                    // Runs on success and failure alike.
                                    performPushNotificationRequestProgressingCompleted();         
                                }
                            });
                        }
                    };

                    executeDPConnectionTask(task);
                }
            });
        } else
        {
            if (kioskKitPushNotificationSubscriptionListener != null)
            {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError);
                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
            }

            performPushNotificationRequestProgressingCompleted();          
        }
    }


    /**
     * Requests for push routine update, subscribes to new notification's channels
     *
     * @param channels new channels to subscribe
     */

    public void requestPushChannelUpdate(final List<String> channels, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        // Does not touch the in-progress flag, so isPushNotificationRequestProgressing is not held
        // back by this call.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                KioskKitController.this._connectionHelper.updateNotificationsChannels(channels, new OnNotificationSubscribedListener() {
                    @Override
                    public void onNotificationSubscribed(ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (kioskKitPushNotificationSubscriptionListener != null) {
                                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
                            }
                        } else {
                            if (kioskKitPushNotificationSubscriptionListener != null) {
                                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Unsubscribes to notification's channels
     */
    public void requestPushUnsubscribe(final KioskKitPushNotificationsUnsubscriptionListener kioskKitPushNotificationsUnsubscriptionListener) {
        // Marks a push request as in progress; each branch below ends in
        // performPushNotificationRequestProgressingCompleted.
        this._isPushNotificationSubscribing.set(true);
        if (this._pushManager != null) {
            // The id only decides whether there is anything to unregister; the server call below
            // does not take it.
            String registerId = loadPushRegistrationId();

            // With no stored id, or one saved under another app version, the listener is told the
            // unsubscription completed without any call.
            if (!TextUtils.isEmpty(registerId)) {
                this._pushManager.requestUnregister(new PushManager.PushUnregisterListener() {

                    @Override
                    public void onPushUnregisterFailed(int codeError) {
                        if (LOG_ENABLE) {
                            Log.d("KioskKitController", "Push unregister failed with code error : " + codeError);
                        }

                        if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                            ConnectionError error = getPushError(codeError);
                            kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
                        }

                        performPushNotificationRequestProgressingCompleted();
                    }

                    @Override
                    public void onPushUnregisterCompleted() {
                        if (LOG_ENABLE) {
                            Log.d("KioskKitController", "Push unregister completed");
                        }

                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                KioskKitController.this._connectionHelper.unsubscribeToNotifications(new OnNotificationUnsubscribedListener() {
                                    @Override
                                    public void onNotificationUnsubscribed(ConnectionError error) {
                                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                            // Storing "" makes isSubscribedToNotifications return
                                            // false.
                                            savePushRegistrationId("");
                                            if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                                                kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
                                            }
                                        } else {
                                            if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                                                kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
                                            }
                                        }

                                        performPushNotificationRequestProgressingCompleted();
                                    }
                                });
                            }
                        };

                        executeDPConnectionTask(task);
                    }
                });
            } else {
                // Nothing to unregister counts as success.
                if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                    kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
                }
                performPushNotificationRequestProgressingCompleted();
            }
        } else {
            // Without a push manager the listener gets BadMarketPlaceError.
            if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                ConnectionError error = ConnectionErrorFactory.getInstance(this._context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError);
                kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionFailed(error);
            }
            performPushNotificationRequestProgressingCompleted();
        }
    }

    /**
     * Requests for push routine update, according to location
     */
    public void requestPushLocationUpdate(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener) {
        // Does not check isDeviceLocationAllowed itself; refreshSessionData checks it before
        // calling.
        LocationUtils.getCurrentLocationWithNetwork(this._context, new LocationUtils.GetCurrentLocationListener() {
            @Override
            public void onGetCurrentLocationFailed() {
                // A location failure reaches the listener as LocationUnavailable without any
                // server call.
                ConnectionError error = ConnectionErrorFactory.getInstance(KioskKitController.this._context).getError(ConnectionError.ConnectionErrorType.LocationUnavailable);
                if (kioskKitPushNotificationsUpdateListener != null) {
                    kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                }
            }

            @Override
            public void onGetCurrentLocation(final Location location) {
                // The server update waits in the request queue.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        KioskKitController.this._connectionHelper.updateNotificationsLocation(location, new OnNotificationUpdateListener() {
                            @Override
                            public void onNotificationUpdate(ConnectionError error) {
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                    if (kioskKitPushNotificationsUpdateListener != null) {
                                        kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
                                    }
                                } else {
                                    if (kioskKitPushNotificationsUpdateListener != null) {
                                        kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                                    }
                                }
                            }
                        });
                    }
                };

                executeDPConnectionTask(task);
            }
        });
    }

    /**
     * Requests for push location routine update cancel
     */
    public void requestPushLocationCancel(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener) {
        // Sending a null location asks the server to stop using one.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                KioskKitController.this._connectionHelper.updateNotificationsLocation(null, new OnNotificationUpdateListener() {
                    @Override
                    public void onNotificationUpdate(ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (kioskKitPushNotificationsUpdateListener != null) {
                                kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
                            }
                        } else {
                            if (kioskKitPushNotificationsUpdateListener != null) {
                                kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                            }
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Checks if a push subscription occurs; the listener is notified once none is in progress
     */
    public void isPushNotificationRequestProgressing(KioskKitPushNotificationsRequestProgressingListener kioskKitPushNotificationsRequestProgressingListener) {
        // Replaces any earlier waiter; if no push request is running, the listener is called at
        // once and forgotten.
        this._kioskKitPushNotificationsRequestProgressingListener = kioskKitPushNotificationsRequestProgressingListener;
        if (!this._isPushNotificationSubscribing.get()) {
            performPushNotificationRequestProgressingCompleted();
        }
    }

    /**
     * Calls the waiter once, then forgets it, and always clears the in-progress flag.
     */
    private void performPushNotificationRequestProgressingCompleted() {
        if (this._kioskKitPushNotificationsRequestProgressingListener != null) {
            this._kioskKitPushNotificationsRequestProgressingListener.onPushNotificationsRequestProgressingCompleted();
            this._kioskKitPushNotificationsRequestProgressingListener = null;
        }
        this._isPushNotificationSubscribing.set(false);
    }

    /**
     * Adds a new class to a PushNotificationListener list
     */
    public boolean addPushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator) {
        // Returns true whenever a push manager exists, without checking the outcome of the static
        // add.
        boolean isListenerAdded = false;
        if (this._pushManager != null) {
            PushListenersManager.addPushNotificationListenerCreator(this._context, pushNotificationListenerCreator);
            isListenerAdded = true;
        }
        return isListenerAdded;
    }

    /**
     * Removes a specific class to a PushNotificationListener list
     */
    public boolean removePushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator) {
        // Returns false without a push manager, otherwise the result of the static removal.
        boolean isListenerRemoved = false;
        if (this._pushManager != null) {
            isListenerRemoved = PushListenersManager.removePushNotificationListenerCreator(this._context, pushNotificationListenerCreator);
        }
        return isListenerRemoved;
    }

    /**
     * Requests for featured items by key and locale
     */
    public void requestFeaturedItems(@Nullable String key, @Nullable String locale, @Nullable final KioskKitFeaturedItemListener featuredItemListener) {
        // An empty key falls back to the device-type key, "phone" or "tablet", and an empty locale
        // to the device's default language.
        final String featuredKey = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;
        final String finalLocale = TextUtils.isEmpty(locale) ? Locale.getDefault().getLanguage() : locale;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                KioskKitController.this._connectionHelper.getFeaturedItems(featuredKey, finalLocale, new FeaturedItemInfoListener() {
                    @Override
                    public void onFeaturedItemsRetrieved(@NonNull String key, @NonNull String locale, @NonNull List<FeaturedItemInfo> featuredItemInfoList, @NonNull ConnectionError error) {
                        // Stays empty on failure, so the listener never receives null.
                        final List<FeaturedItem> featuredItemList = new ArrayList<FeaturedItem>();
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            for (FeaturedItemInfo featuredItemInfo : featuredItemInfoList) {
                                featuredItemList.add(new FeaturedItem(featuredItemInfo));
                            }

                            // All stored items of the returned key are deleted before the new ones
                            // are saved, so items the server dropped disappear.
                            deleteFeaturedItems(key);
                            saveFeaturedItems(featuredItemList);
                        }

                        if (featuredItemListener != null) {
                            // The listener is always called, with the key and locale the server
                            // returned.
                            featuredItemListener.onFeaturedItemsRetrieved(key, locale, featuredItemList, error);
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Requests for all featured items for a specific key.
     *
     * @param key The key
     * @param locale The locale
     *
     * @deprecated Prefer using requestFeaturedItems(key, locale, listener), which falls back to the default key when the key is empty.
     */
    @Deprecated
    public void requestFeaturedItemsForKey(final String key, final String locale) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Both key and locale must be non-empty; otherwise nothing is sent and no listener
                // is called.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(locale)) {
                    KioskKitController.this._connectionHelper.getFeaturedItemsWithKey(key, locale, new OnConnectionHelperFeaturedItemsListener() {
                        @Override
                        public void onGetFeaturedItems(List<com.ralvavan.dp.connection.model.FeaturedItem> result, ConnectionError error) {
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                // An empty answer leaves the previous cache in place.
                                if (result.size() > 0) {
                                    // Cached in SharedPreferences as JSON, not in the database.
                                    saveFeaturedItems(key, locale, result);
                                }
                            }

                            // The registered featured-item listeners receive the raw result, even
                            // on failure.
                            for (KioskKitFeaturedItemsListener kioskKitFeaturedItemsListener : KioskKitController.this._kioskKitFeaturedItemsListeners) {
                                kioskKitFeaturedItemsListener.onFeaturedItemsRetrieved(result, key, locale, error);
                            }

                        }
                    });
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Requests for all featured items for a specific key.
     *
     * @param key                                 The key
     * @param locale                              The locale
     * @param onConnectionHelperFeaturedItemsListener The listener
     *
     * @deprecated Prefer using requestFeaturedItems(key, locale, listener), which falls back to the default key when the key is empty.
     *
     */
    @Deprecated
    public void requestFeaturedItems(final String key, final String locale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Same non-empty check; the caller's listener gets the raw result and nothing is
                // cached.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(locale)) {
                    KioskKitController.this._connectionHelper.getFeaturedItemsWithKey(key, locale, onConnectionHelperFeaturedItemsListener);
                }
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Requests for a particular store model
     */
    public void requestStoreModel(@NonNull final String storeModelKey, @Nullable final KioskKitStoreModelListener storeModelListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The locale sent is the device's default language.
                KioskKitController.this._connectionHelper.getStoreModel(storeModelKey, Locale.getDefault().getLanguage(), new OnStoreModelInfoRetrievedListener() {
                    @Override
                    public void onStoreModelInfoRetrieved(StoreModelInfo storeModelInfo, HashMap<String, Object> dataInfos, ConnectionError error) {
                        // Stays null on failure.
                        StoreModel storeModel = null;
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            storeModel = new StoreModel(storeModelInfo);

                            List<StoreElement> storeElementsToSave = new ArrayList<StoreElement>();
                            for (StoreElementInfo storeElementInfo : storeModelInfo.getElements()) {
                                storeElementsToSave.add(new StoreElement(storeModel, storeElementInfo));
                            }

                            // Stored elements of this model that are absent from the new info are
                            // deleted before the save.
                            clearDifferencesForStoreElements(storeModelInfo);

                            saveStoreModel(storeModel);
                            saveStoreElements(storeElementsToSave);

                        }

                        if (storeModelListener != null) {
                            // Called with the saved model, or with null and the error.
                            storeModelListener.onStoreModelRetrieved(storeModel, error);
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Requests for issues matching a search term, online if possible, otherwise locally
     *
     * @param issueFields
     */
    public void requestIssuesWithSearchTerm(final String searchTerm, final Map<String, Object> issueFields) {
        // An empty term does nothing and calls no listener.
        if (!TextUtils.isEmpty(searchTerm)) {
            // Online the search goes to the server and the results are saved; offline it runs over
            // stored issues only.
            if (Internet.checkInternetConnection(this._context)) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        KioskKitController.this._connectionHelper.searchIssuesWithTerm(searchTerm, issueFields, new SearchIssuesListener() {
                            @Override
                            public void onSearchIssuesFinished(final List<IssueInfo> searchIssuesInfo, final ConnectionError error) {
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                    BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                        ArrayList<Issue> issuesToSave;

                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            issuesToSave = new ArrayList<Issue>();

                                            HashMap<String, Title> titles = titleListToHashmap(KioskKitController.this.getTitles());
                                            Set<String> skus = new HashSet<String>();
                                            List<Source> sourcesToSave = new ArrayList<Source>();
                                            for (IssueInfo issueInfo : searchIssuesInfo) {
                                                // Results whose title is not stored are left out.
                                                Title title = titles.get(issueInfo.getTitleBundleId());
                                                if (title != null) {
                                                    Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title);
                                                    if (issue != null) {
                                                        issuesToSave.add(issue);
                                                        for (SourceInfo sourceInfo : issueInfo.getSourceInfos()) {
                                                            sourcesToSave.add(new Source(issue, sourceInfo));
                                                        }
                                                        if (!TextUtils.isEmpty(issue.getSku())) {
                                                            skus.add(issue.getSku());
                                                        }
                                                    }
                                                }
                                            }

                                            clearDifferencesForSources(searchIssuesInfo);

                                            saveIssues(issuesToSave);
                                            saveSources(sourcesToSave);

                                            // Prices are refreshed for the skus of the saved
                                            // results.
                                            KioskKitProductController.getInstance().updatePricesForIssues(KioskKitController.this._context, skus);

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void result) {
                                            super.onPostExecute(result);
                                            // While a month or year update is the current request
                                            // kind, search listeners are not called.
                                            switch (KioskKitController.this._issueRequest) {
                                                case ControllerIssueRequestYear:
                                                case ControllerIssueRequestMonth:
                                                    break;
                                                default:
                                                    for (KioskKitSearchIssuesListener listener : KioskKitController.this._kioskKitSearchIssuesListeners) {
                                                        listener.onIssuesWithSearchTermRetrieved(issuesToSave, searchTerm, error);
                                                    }
                                                    break;
                                            }
                                        }
                                    };

                                    saveIssueAsyncTask.submit();
                                } else {
                                    // On failure the listeners get a null list.
                                    for (KioskKitSearchIssuesListener listener : KioskKitController.this._kioskKitSearchIssuesListeners) {
                                        listener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
                                    }
                                }
                            }
                        });
                    }
                };

                executeDPConnectionTask(task);
            } else {
                // Offline results are reported with NoError.
                BaseAsyncTask<Void, Void, Void> searchAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                    List<Issue> searchIssues;

                    @Override
                    protected Void doInBackground(Void... params) {
                        searchIssues = new ArrayList<Issue>();

                        searchIssues.addAll(performLocalSearchWithTerm(searchTerm));

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        for (KioskKitSearchIssuesListener listener : KioskKitController.this._kioskKitSearchIssuesListeners) {
                            listener.onIssuesWithSearchTermRetrieved(searchIssues, searchTerm, KioskKitController.this._connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError));
                        }
                    }
                };

                searchAsyncTask.submit();
            }
        }
    }

    /**
     * Requests for issues matching a search term
     *
     * @param searchTerm
     */
    public void requestIssuesWithSearchTerm(final String searchTerm) {
        requestIssuesWithSearchTerm(searchTerm, null);
    }

    /**
     * Searches the stored issues for every space-separated word of the term
     *
     * @param searchTerm
     */
    public List<Issue> performLocalSearchWithTerm(String searchTerm) {

        List<Issue> searchResultIssue = new ArrayList<Issue>();
        // StringTokenizer already skips runs of spaces, so "  spring  sale " yields the two words
        // "spring" and "sale".
        StringTokenizer tokens = new StringTokenizer(searchTerm, " ");
        List<String> words = new ArrayList<String>();
        while (tokens.hasMoreElements()) {
            String resultString = tokens.nextElement().toString();
            if (!TextUtils.isEmpty(resultString)) {
                words.add(resultString);
            }
        }

        // Loads every stored issue into memory and tests each one.
        List<Issue> allIssue = this.getAllIssues();
        for (Issue issue : allIssue) {
            boolean matches = true;
            // The words are combined with AND. An issue is dropped when any word fails
            // issueMatches, unless an equal issue is already in the results.
            for (String string : words) {
                if (!issueMatches(issue, string)) {
                    if (!searchResultIssue.contains(issue)) {
                        matches = false;
                    }
                }
            }
            // Each issue is tested once, so an issue is added at most once.
            if (matches) {
                searchResultIssue.add(issue);
            }
        }
        return searchResultIssue;
    }

	/**
	 * Tests one word case-insensitively against the name, then the description, then the string
	 * entries of list-valued metadata, returning true at the first hit. Name and description are
	 * dereferenced, so they must not be null. For example "spring" matches an issue named "Spring
	 * Edition" at the first test.
	 */
	private boolean issueMatches(Issue i, String searchValue) {
		boolean searchResult = true;

		String searchValueLowcase = searchValue.toLowerCase(Locale.getDefault());
		String nameLowercase = i.getName().toLowerCase(Locale.getDefault());
		// An empty name goes straight on to the description test.
		if (TextUtils.isEmpty(nameLowercase) || nameLowercase.contains(searchValueLowcase) == false) {
			//Get the issue description
			String descriptionLowercase = i.getDescription().toLowerCase(Locale.getDefault());
			if (TextUtils.isEmpty(descriptionLowercase) || descriptionLowercase.contains(searchValueLowcase) == false) {

				//Get the metadatas
				HashMap<String, Object> issueMetaDatas = i.getMetaDatas();
				// Only metadata values that are ArrayLists are searched, and only their String
				// elements; a metadata value that is a plain String is not examined.
				if (issueMetaDatas != null && issueMetaDatas.size() > 0) {
					for (String key : issueMetaDatas.keySet()) {
						if (issueMetaDatas.get(key) instanceof ArrayList<?>) {
							ArrayList<?> valuesMetadata = (ArrayList<?>) issueMetaDatas.get(key);
							if (valuesMetadata != null && valuesMetadata.size() > 0) {
								for (Object o : valuesMetadata) {
									if (o instanceof String) {
										String stringValue = ((String) o);
										if (TextUtils.isEmpty(stringValue) == false
												&& stringValue.toLowerCase(Locale.getDefault()).contains(searchValueLowcase)) {
											return searchResult;
										}
									}
								}
							}
						}
					}
				}

				// Reached only when no field held the word.
				searchResult = false;
			}
		}

		return searchResult;
	}

	/**
	 * Use voucher
	 */
	public void requestUseVoucher(String voucherCode, KioskKitVoucherListener listener) {
		// Sends the code with no issue ids.
		this.requestUseVoucher(voucherCode, null, listener);
	}

	/**
	 * Unlike the other requests this one is not queued, so it is sent at once, even before
	 * initialization has finished.
	 */
	public void requestUseVoucher(final String voucherCode, String[] issueIds, final KioskKitVoucherListener kioskKitVoucherListener) {
		_connectionHelper.useVouncherCode(voucherCode, issueIds, new VoucherListener() {

			@Override
			public void onVoucherFinished(String issueId, ConnectionError error) {
				if (kioskKitVoucherListener != null) {
					// The issue id returned by the server is not passed on; listeners only receive
					// the code.
					if(error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
						kioskKitVoucherListener.onUseVoucherCompleted(voucherCode);
					} else {
						kioskKitVoucherListener.onUseVoucherFailed(voucherCode, error);
					}
				}
			}
		});
	}

	/**
	 * Referentials management
	 */
	/**
	 * Issues
	 */

	/**
	 * Add an issue
	 *
	 * @param issue
	 */
	public void saveIssue(@Nullable Issue issue) {
		// Keeps the stored read date and read flag by default.
		saveIssue(issue, true);
	}

	/**
	 * Add an issue
	 *
	 * @param issue
	 * @param keepIssueOldReadValue
	 */
	public void saveIssue(@Nullable Issue issue, boolean keepIssueOldReadValue) {
		// A null issue is ignored.
		if (issue == null)  {
			return;
		}
		else if (!issue.isAcquired() && (
				issue.getAvailability() == IssueAvailability.RemoveFromSale ||
				issue.getAvailability() == IssueAvailability.SoldOut))
		{
			// An issue that is not acquired and is removed from sale or sold out is deleted
			// instead of saved; an acquired one is kept whatever its availability.
			deleteIssue(issue);
		} else {
			if (keepIssueOldReadValue) {
				// Copies the stored read date, when present, and the read flag, so a fresh server
				// copy does not reset reading state.
				Issue previousIssue = getIssue(issue.getId());

				if (previousIssue != null){
					if (previousIssue.getReadDate() != null){
						//	We copy the read date if present
						issue.setReadDate(previousIssue.getReadDate());
					}

					//	We copy the readValue
					issue.setRead(previousIssue.isRead());
				}
			}

			// Writes are serialized on the data controller.
			synchronized (_dataController) {
				_dataController.getIssueDao().createOrUpdate(issue);
			}
		}
	}

	/**
	 * Add issues
	 * 
	 * @param lstIssues
	 */
	public void saveIssues(@Nullable List<Issue> lstIssues) {
		// Keeps stored read values by default.
		saveIssues(lstIssues, true);
	}

	/**
	 * Add issues
	 *
	 * @param lstIssues
	 */
	public void saveIssues(@Nullable List<Issue> lstIssues, boolean keepIssueOldReadValue) {
		// Null or empty input is ignored.
		if (null == lstIssues || lstIssues.isEmpty()) {
			return;
		}

		// Issues to delete are removed from the caller's list, so the list passed in must be
		// mutable and is changed by this call.
		Iterator<Issue> it = lstIssues.iterator();
		while (it.hasNext()) {
			final Issue currentIssue = it.next();
			if (!currentIssue.isAcquired() && (
					currentIssue.getAvailability() == IssueAvailability.RemoveFromSale ||
					currentIssue.getAvailability() == IssueAvailability.SoldOut
			)) {
				it.remove();
				deleteIssue(currentIssue);
			}
		}

		// With no trigger the issues are written exactly as given, without copying stored read
		// values.
		Trigger trigger = null;
		if (keepIssueOldReadValue) {
			trigger = new KeepOldReadValuesTrigger();
		}

		synchronized (_dataController) {
			_dataController.getIssueDao().createOrUpdate(lstIssues, trigger);
		}

	}

	/**
	 * Find all issues, limited to numberOfResults
	 * Order according to the date
	 * The return list could be empty if there is no issues existing in the database or if the connection has never been executed
	 *
	 * @return all issues limited to numberOfResults. If offset == -1, start from beginning
	 */
	public List<Issue> getIssues(int numberOfResults) {
		// An offset of -1 means start from the first row.
		return getIssues(numberOfResults, -1, null);
	}

	public List<Issue> getIssues(int numberOfResults, int offset) {
		return getIssues(numberOfResults, offset, null);
	}

	public List<Issue> getIssues(long numberOfResults, HashMap<String, Object> equalCondition) {
		return getIssues(numberOfResults, -1, equalCondition, IssueAvailability.All);
	}

	public List<Issue> getIssues(long numberOfResults, long offset, HashMap<String, Object> equalCondition) {
		return getIssues(numberOfResults, offset, equalCondition, IssueAvailability.All);
	}

	public List<Issue> getIssues(long numberOfResults, HashMap<String, Object> equalCondition, IssueAvailability availability) {
		// Sorted by publication date, newest first.
		return getIssues(numberOfResults, -1, equalCondition, availability, "publicationDate", false);
	}

	public List<Issue> getIssues(long numberOfResults, long offset, HashMap<String, Object> equalCondition, IssueAvailability availability) {
		return getIssues(numberOfResults, offset, equalCondition, availability, "publicationDate", false);
	}

	/**
	 * Advanced method returning issues.
	 *
	 * @param numberOfResults,      the number of results needed, -1= no limit
	 * @param equalCondition,       used to returns the issues where these conditions are respected: AND use
	 * @param availability,         used to get issues available
	 * @param orderByColumnName,    thanks to this name, we can sort the results by a column from Issue which has metadata or not
	 * @param ascending,            true: smallest value first | false: largest value first
	 * @return a list of Issue based on the conditions.
	 */
	@NonNull
	public List<Issue> getIssues(long numberOfResults, @Nullable HashMap<String, Object> equalCondition, @Nullable IssueAvailability availability, @Nullable String orderByColumnName, boolean ascending) {
		// A map passed in is changed: the availability entry below is added to it.
		if (equalCondition == null) {
			equalCondition = new HashMap<>();
		}

		// All or null adds no filter; ReadyForSale requires available to be true; any other value,
		// such as SoldOut, requires it to be false.
		if (availability != null && availability != IssueAvailability.All) {
			if (availability == IssueAvailability.ReadyForSale) {
				equalCondition.put("available", true);
			} else {
				equalCondition.put("available", false);
			}
		}

		// This overload always starts from the first row.
		return _dataController.getIssueDao().query(equalCondition, orderByColumnName, ascending, Long.valueOf(numberOfResults), Long.valueOf(-1L));
	}

	/**
	 * Advanced method returning issues.
	 *
	 * @param numberOfResults,      the number of results needed, -1= no limit
	 * @param equalCondition,       used to returns the issues where these conditions are respected: AND use
	 * @param availability,         used to get issues available
	 * @param orderByColumnName,    thanks to this name, we can sort the results by a column from Issue which has metadata or not
	 * @param ascending,            true: smallest value first | false: largest value first
	 * @return a list of Issue based on the conditions.
	 */
	@NonNull
	public List<Issue> getIssues(long numberOfResults, long offset, @Nullable HashMap<String, Object> equalCondition, @Nullable IssueAvailability availability, @Nullable String orderByColumnName, boolean ascending) {
		if (equalCondition == null) {
			equalCondition = new HashMap<>();
		}

		if (availability != null && availability != IssueAvailability.All) {
			if (availability == IssueAvailability.ReadyForSale) {
				equalCondition.put("available", true);
			} else {
				equalCondition.put("available", false);
			}
		}

		// Same filtering, with the caller's offset passed on.
		return _dataController.getIssueDao().query(equalCondition, orderByColumnName, ascending, Long.valueOf(numberOfResults), Long.valueOf(offset));
	}

	/**
	 * Delete an issue from the database
	 *
	 * @param issueToDelete
	 * @return true if the issue has been successfully deleted
	 */
	private boolean deleteIssue(Issue issueToDelete) {
		// True only if exactly one row had this id.
		return 1 == _dataController.getIssueDao().delete("id", issueToDelete.getId());
	}

	/**
	 * Row counts are ignored, and the deletes are not synchronized on the data controller.
	 */
	public void deleteIssues(List<Issue> lstIssues) {
		for (Issue i : lstIssues) {
			_dataController.getIssueDao().delete("id", i.getId());
		}
	}

	public Date getFirstDate() {
		Date d = null;
		// Sorted oldest first, so the first row holds the earliest publication date of an issue
		// ready for sale; null when there is none. All matching rows are loaded to read one.
		List<Issue> firstIssueArray = getIssues(-1, -1, null, IssueAvailability.ReadyForSale, "publicationDate", true);
		if (firstIssueArray != null && firstIssueArray.size() >= 1) {
			Issue firstIssue = firstIssueArray.get(0);
			d = firstIssue.getPublicationDate();
		}
		return d;
	}

	public Issue getLastIssue() {
		Issue issueLast = null;

		// Newest first, so the first row is the latest issue ready for sale.
		List<Issue> lastIssueArray = getIssues(-1, -1, null, IssueAvailability.ReadyForSale, "publicationDate", false);
		if (lastIssueArray != null && lastIssueArray.size() >= 1) {
			issueLast = lastIssueArray.get(0);
		}

		return issueLast;
	}

	public List<Issue> getAllIssues() {
		// Goes through the int overload with null conditions, so every issue is returned, newest
		// first, with no availability filter.
		return getIssues(-1, -1);
	}

	public List<Issue> getPurchasedIssues() {
		HashMap<String, Object> equalCond = new HashMap<>();
		// Acquired issues of any availability, newest first.
		equalCond.put("acquired", true);

		return getIssues(-1, -1, equalCond, IssueAvailability.All, "publicationDate", false);
	}

	public List<Issue> getInLibraryIssues() {
		HashMap<String, Object> equalCond = new HashMap<>();
		// An issue must be both acquired and in the library.
		equalCond.put("inLibrary", true);
		equalCond.put("acquired", true);

		return getIssues(-1, -1, equalCond, IssueAvailability.All, "publicationDate", false);
	}

	public long numberOfinLibraryIssues() {
		HashMap<String, Object> equalCond = new HashMap<>();
		equalCond.put("acquired", true);
		equalCond.put("inLibrary", true);
		// Counted in the database rather than by loading rows.
		return _dataController.getIssueDao().countQuery(equalCond, null);
	}

	public List<Issue> getIssuesBetweenDates(Date dateStart, Date dateEnd) {
		// Sorted oldest first, with no limit.
		return _dataController.getIssueDao().queryBetween("publicationDate", dateStart, dateEnd, "publicationDate", true, -1L);
	}

	public void updateIssuesForMonthInDate(Date date) {
		// Stores the kind and date so later handlers that switch on _issueRequest repeat this
		// month update.
		this._issueRequest = ControllerIssueRequestType.ControllerIssueRequestMonth;
		this._issueRequestDate = date;
		// Runs once straight away, then again after the titles request below has answered.
		updateIssueInDate(_issueRequestDate, Calendar.MONTH);

		//Retrieve all the titles, then update the issues of the month again
		Runnable retreiveAllTitlesRunnable = new Runnable() {

			@Override
			public void run() {
				_connectionHelper.getAllTitles(new AllTitlesListener() {

					@Override
					public void onAllTitlesFinished(List<TitleInfo> listOfTitles, ConnectionError error) {
						//Continue to update issues from a month
						updateIssueInDate(_issueRequestDate, Calendar.MONTH);
					}
				});
			}
		};
		// The second update waits in the queue and runs after the titles answer, whatever its
		// error.
		executeDPConnectionTask(retreiveAllTitlesRunnable);
	}

	public void updateIssuesForYearInDate(Date date) {
		// Year updates run only once, without a titles refresh.
		this._issueRequest = ControllerIssueRequestType.ControllerIssueRequestYear;
		this._issueRequestDate = date;
		updateIssueInDate(date, Calendar.YEAR);
	}

	/**
	 * Asks the server for the issues published in the year (Calendar.YEAR) or the month
	 * (Calendar.MONTH) of the date, saves those of stored titles and announces them.
	 */
	private void updateIssueInDate(Date dateToCall, final int calendarField) {
		// Builds a half-open range. For a date on the 15th at 10:00 with MONTH, from is the 1st of
		// that month at 00:00 and to is the 1st of the next month at 00:00; with YEAR, from is the
		// 1st of January at 00:00 and to is the 1st of January of the next year.
		final Calendar from = Calendar.getInstance();
		from.setTime(dateToCall);
		if (calendarField == Calendar.YEAR) {
			from.set(Calendar.MONTH, Calendar.JANUARY);
		}
		from.set(Calendar.DAY_OF_MONTH, 1);
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		// A clone, so adding to the end does not move the start.
		final Calendar to = (Calendar) from.clone();
		to.add(calendarField, 1);

		executeDPConnectionTask(new Runnable() {
			@Override
			public void run() {
				_connectionHelper.getIssuesBetweenDates(from.getTime(), to.getTime(), _issueAvailability, new OnIssuesInfoRetrievedListener() {
					@Override
					public void onIssuesInfoRetrieved(final List<IssueInfo> issuesInfo, HashMap<String, Object> infosDataMap, final ConnectionError error) {
						// On failure nothing is saved and the controller listeners get the error.
						if (error.getType() != ConnectionError.ConnectionErrorType.NoError) {
							performError(error);
							return;
						}
						new BaseAsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								// Groups the returned infos by title id so each title is updated
								// in one call.
								Map<String, List<IssueInfo>> issuesByTitle = new HashMap<>();
								for (IssueInfo issueInfo : issuesInfo) {
									if (!issuesByTitle.containsKey(issueInfo.getTitleBundleId())) {
										issuesByTitle.put(issueInfo.getTitleBundleId(), new ArrayList<IssueInfo>());
									}
									issuesByTitle.get(issueInfo.getTitleBundleId()).add(issueInfo);
								}
								HashMap<String, Title> titles = titleListToHashmap(getTitles());
								for (Map.Entry<String, List<IssueInfo>> entry : issuesByTitle.entrySet()) {
									// Issues of titles that are not stored are ignored.
									if (titles.containsKey(entry.getKey())) {
										updateIssuesInDatabase(titles.get(entry.getKey()), entry.getValue(), true);
									}
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								// Announced once, after every title has been saved.
								performIssueListUpdated();
							}
						}.submit();
					}
				});
			}
		});
	}

	public Issue getIssue(String IssueID) {
		// Null or empty ids return null without a query.
		if (IssueID == null || IssueID.length() <= 0) {
			return null;
		}

		Issue toReturn = null;
		List<Issue> lstIssues = _dataController.getIssueDao().queryEqual("id", IssueID);
		if (lstIssues.size() > 0) {
			toReturn = lstIssues.get(0);
		}
		return toReturn;
	}

	public List<Issue> getIssueForTitleWithId(String titleID) {
		List<Issue> toReturn = new ArrayList<Issue>();

		if (!TextUtils.isEmpty(titleID)) {
			// Reads the issues through the stored title's collection; an unknown or empty id gives
			// an empty list.
			List<Title> title = _dataController.getTitleDao().queryEqual("id", titleID);
			if (title.size() > 0) {
				if (title.get(0).getIssues().size() > 0) {
					toReturn.addAll(title.get(0).getIssues());
				}
			}
		}
		return toReturn;
	}

	public List<Issue> getIssuesWithSkus(Set<String> skus) {
		List<Object> array = new ArrayList<Object>();

		// Null and empty skus are skipped before the query; results are sorted by sku, descending.
		for (String s : skus) {
			if (s != null && s.length() > 0) {
				array.add(s);
			}
		}
		return _dataController.getIssueDao().query("sku", array, "sku", false, null);
	}

	public List<Issue> getIssuesWithIds(Set<String> issueIds) {
		List<Object> whereINIssueIds = new ArrayList<Object>();

		// Null and empty ids are skipped; results are newest first.
		for (String s : issueIds) {
			if (s != null && s.length() > 0) {
				whereINIssueIds.add(s);
			}
		}

		return _dataController.getIssueDao().query("id", whereINIssueIds, "publicationDate", false, null);
	}

	public List<Issue> getIssuesWithIds(Set<String> issueIds, HashMap<String, Boolean> sortOrders) {
		List<Object> whereINIssueIds = new ArrayList<Object>();

		for (String s : issueIds) {
			if (s != null && s.length() > 0) {
				whereINIssueIds.add(s);
			}
		}

		// The caller's map supplies the sort columns and directions.
		return _dataController.getIssueDao().query("id", whereINIssueIds, sortOrders, null);
	}

	public Issue getIssueWithSku(String sku) {
		// Null or empty skus return null; with several rows for one sku, the first row is
		// returned.
		if (sku == null || sku.length() <= 0) {
			return null;
		}

		Issue toReturn = null;

		List<Issue> lstIssues = _dataController.getIssueDao().queryEqual("sku", sku);

		if (lstIssues.size() > 0) {
			toReturn = lstIssues.get(0);
		}

		return toReturn;
	}

	public long numberOfPurchasedIssues() {
		HashMap<String, Object> equalCond = new HashMap<>();
		equalCond.put("acquired", true);

		// Counted in the database.
		return _dataController.getIssueDao().countQuery(equalCond, null);
	}

	public boolean isIssueInDatabase(String id) {
		HashMap<String, Object> equalCond = new HashMap<>();
		equalCond.put("id", id);
		// True when at least one row has this id.
		return _dataController.getIssueDao().countQuery(equalCond, null) > 0;
	}

	/**
	 * Registers the id of every new issue with a deleter built on the id column and commits it. A
	 * missing deleter is turned into an exception so that it reaches the same catch, which only
	 * prints any failure.
	 */
	private void clearDifferencesForIssues(@NonNull List<Issue> newIssuesList) {
		if (newIssuesList == null || newIssuesList.isEmpty()) {
			return;
		}
		SuperDao<Issue, String>.Deleter issueDeleterByID = _dataController.getIssueDao().buildDeleter("id", true);
		try {
			if (issueDeleterByID == null) {
				throw new RuntimeException("Couldn't create the deleter, :(");
			}

			//Register the id of each issue of the newIssuesList with the deleter
			for (Issue currentIssue : newIssuesList) {
				issueDeleterByID.delete(currentIssue.getId());
			}

			//Removal
			issueDeleterByID.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearDifferencesForCategory(@Nullable CategoryInfo categoryInfo) {
		if (categoryInfo != null) {
			List<CategoryInfo> categoryInfoList = new ArrayList<>();
			categoryInfoList.add(categoryInfo);
			clearDifferencesForCategories(categoryInfoList);
		}
	}

	/**
	 * Same pattern for categories, then every issue and title link of those categories is removed,
	 * so callers must save the links again after saving the categories.
	 */
	private void clearDifferencesForCategories(@NonNull List<CategoryInfo> newCategoriesList) {
		if (newCategoriesList == null || newCategoriesList.isEmpty()) {
			return;
		}

		SuperDao<Category, String>.Deleter categoryDeleterByID = _dataController.getCategoryDao().buildDeleter("id", true);
		try {
			if (categoryDeleterByID == null) {
				throw new RuntimeException("Couldn't create the deleter, :(");
			}

			//Register the id of each category of the newCategoriesList with the deleter
			List<Object> categoryIds = new ArrayList<>();
			for (CategoryInfo categoryInfo : newCategoriesList) {
				categoryIds.add(categoryInfo.getCategoryId());
				categoryDeleterByID.delete(categoryInfo.getCategoryId());
			}

			//Removal
			categoryDeleterByID.commit();

			if (!categoryIds.isEmpty()) {
				_dataController.getCategoryIssueDao().delete("categoryId", categoryIds, null, null);
				_dataController.getCategoryTitleDao().delete("categoryId", categoryIds, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update both issue and title dao.
	 *
	 * @param title
	 * @param issueInfo
	 * @return the Issue saved in the database.
	 */
	@Nullable
	private Issue updateIssueInDatabase(@NonNull Title title, @Nullable IssueInfo issueInfo) {
		// Wraps one info in a list for a full update; a null info or an empty result gives null.
		Issue issueSaved = null;
		if (issueInfo != null) {
			List<IssueInfo> issuesInfoTmp = new ArrayList<>();
			issuesInfoTmp.add(issueInfo);
			List<Issue> issueCreated = updateIssuesInDatabase(title, issuesInfoTmp, true);
			if (!issueCreated.isEmpty()) {
				issueSaved = issueCreated.get(0);
			}
		}

		return issueSaved;
	}

	/**
	 * Update both issue and title dao.
	 *
	 * @param title
	 * @param lstIssueInfo
	 * @param issueFullUpdate
	 * @return the list of Issue updated.
	 */
	@NonNull
	private List<Issue> updateIssuesInDatabase(@NonNull Title title, @Nullable List<IssueInfo> lstIssueInfo, final boolean issueFullUpdate) {
		// Returns an empty list for null or empty input; otherwise the transformer builds the
		// issues, sources and skus for the title, and updateIssues writes them.
		List<Issue> lstIssues = null;
		if (lstIssueInfo == null || lstIssueInfo.isEmpty()) {
			lstIssues = new ArrayList<>();
		} else {

			IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(title, lstIssueInfo);
			issueInfosToIssuesTransformer.transform();

			lstIssues = issueInfosToIssuesTransformer.getIssuesToSave();
			List<Source> lstSources = issueInfosToIssuesTransformer.getSourcesToSave();
			Set<String> skusCommited = issueInfosToIssuesTransformer.getSkusToUpdate();
			// The issues returned are the same objects updateIssues saves and may reprice.
			updateIssues(lstIssueInfo, issueFullUpdate, lstIssues, lstSources, skusCommited);
		}

		return lstIssues;
	}

	/**
	 * Later entries with the same sku overwrite earlier ones in the map. An issue whose sku has no
	 * entry keeps its current price; price data for sku "a" only changes issues with sku "a".
	 */
	private void updatePrices(List<ItemData> skuPrice, List<Issue> lstIssues) {

		//Create a local map for sku
		Map<String, String> mapSKUPrice = new HashMap<>();

		for (int i = 0; i < skuPrice.size(); i++) {
			ItemData item = skuPrice.get(i);
			if (item != null && item.getSku() != null) {
				mapSKUPrice.put(item.getSku(), item.getPrice());
			}
		}

		if (lstIssues.size() > 0) {
			String price;
			for (Issue issue : lstIssues) {
				if (issue != null && issue.getSku() != null) {
					price = mapSKUPrice.get(issue.getSku());
					if (price != null) {
						issue.setPrice(price);
					}
				}
			}
		}
	}

	/**
	 * Clears the returned sources, clears the issues when a full update is asked, fetches prices,
	 * saves the issues and sources, then gives issues without a sources collection an empty one.
	 */
	private void updateIssues(final List<IssueInfo> lstIssueInfo, final boolean issueFullUpdate, final List<Issue> lstIssues, final List<Source> lstSources, final Set<String> skusCommited) {
		clearDifferencesForSources(lstIssueInfo);

		if (issueFullUpdate) {
			clearDifferencesForIssues(lstIssues);
		}

		// Set only if the price callback already ran and saved the issues before the check below.
		final AtomicBoolean issuesSavedInsideRunnable = new AtomicBoolean(false);
		if (skusCommited != null && !skusCommited.isEmpty()) {

			// An empty sku set skips this call, and retrievePrice with no usable store answers at
			// once with ActionFailedError, so in both cases the save below writes the issues
			// without new prices.
			retrievePrice(skusCommited, new KioskKitRetrievePriceListener() {

				@Override
				public void onPricesRetrieved(List<ItemData> listOfStoreItems, ConnectionError error) {

					// Only a successful, non-empty price list reprices and saves the issues.
					if (error.getType() == ConnectionError.ConnectionErrorType.NoError && listOfStoreItems != null && !listOfStoreItems.isEmpty()) {
						updatePrices(listOfStoreItems, lstIssues);
						saveIssues(lstIssues);
						issuesSavedInsideRunnable.set(true);
					}
				}
			});
		}

		//We need to be sure that we have saved the issues before with the right price.
		if (!issuesSavedInsideRunnable.get()){
			// If the price callback arrives after this point, it saves the issues a second time
			// with their prices.
			saveIssues(lstIssues);
		}
		saveSources(lstSources);

		// Gives each issue a non-null sources collection for callers that read it right after the
		// save.
		for (Issue currentIssue : lstIssues) {
			if (currentIssue.getForeignSources() == null){
				_dataController.getIssueDao().assignEmptyForeignCollection(currentIssue, "sources");
			}
		}
	}

	/**
	 * Prefers the stored title as it is; the info is only used when the title is not stored yet,
	 * so a stored title is not updated from it.
	 */
	protected Title transformTitleInfoToTitle(TitleInfo t) {
		Title retval = getTitleWithId(t.getId());
		if (retval == null) {
			retval = Title.getTitleFromTitleInfo(t);
		}

		return retval;
	}

	/**
	 * Null or empty input gives an empty list.
	 */
	protected List<Title> transformTitleInfoToTitle(List<TitleInfo> tList) {
		List<Title> cList = new ArrayList<Title>();
		if (tList == null || tList.isEmpty()) {
			return cList;
		}
		for (TitleInfo t : tList) {
			cList.add(transformTitleInfoToTitle(t));
		}
		return cList;
	}

    /*
     * Controller that regroup most commonly used methods
     */

    /**
     * @return a list of {@link Title} with persistence
     */
    @NonNull
    private List<Title> updateTitlesInDatabase(List<TitleInfo> allTitles) {

        Set<String> skuSet = new HashSet<>();
        // Delete old/outdated titles
        clearDifferencesForTitles(allTitles);

        // With multiple-title subscriptions on, one account-wide request replaces the per-title
        // requests made further down.
        if (!DONT_REQUEST_USER_SUBSCRIPTIONS && MULTIPLE_TITLES_SUBSCRIPTIONS) {
            requestApplicationUserSubscriptions();
        }

        // The titles returned to the caller, in the order of the infos.
        List<Title> titlesToSave = new ArrayList<Title>();

        // For all titles
        for (TitleInfo titleInfo : allTitles) {
            // Update current title with informations of the TitleInfo
            String titleId = titleInfo.getId();
            // For titles already stored, clearDifferencesForTitles has just saved a copy built
            // from the new info, so this lookup returns fresh data; new titles are built from the
            // info.
            Title title = getTitleWithId(titleId);
            if (title == null) {
                title = Title.getTitleFromTitleInfo(titleInfo);
            }
            titlesToSave.add(title);

            // For all products of the TitleInfo
            List<Product> productsToSave = new ArrayList<Product>();
            // Each product is loaded and updated if stored, or created from the info, and any
            // nested subscription products get it as their family.
            for (ProductInfo productInfo : titleInfo.getProducts()) {
                // Create the product (issue, auto-subscription or subscription)
                Product parentSubscriptionProduct = getProductWithId(productInfo.getProductId());
                if (parentSubscriptionProduct == null) {
                    parentSubscriptionProduct = Product.getProductFromProductInfo(productInfo, title);
                } else {
                    parentSubscriptionProduct.updateProductFromProductInfo(productInfo, title);
                }
                // Skus collected here are priced in one request at the end.
                if (!TextUtils.isEmpty(parentSubscriptionProduct.getSku())) {
                    skuSet.add(parentSubscriptionProduct.getSku());
                }
                // Add the created product to product's list
                productsToSave.add(parentSubscriptionProduct);

                // In the case of the product is a subscription containing subscription products, create subscription products
                if (productInfo.getSubscriptionProducts() != null) {
                    for (ProductInfo productInfoSubscription : productInfo.getSubscriptionProducts()) {
                        // Create the subscription.
                        Product subscriptionProduct = getProductWithId(productInfoSubscription.getProductId());
                        if (subscriptionProduct == null) {
                            subscriptionProduct = Product.getProductFromProductInfo(productInfoSubscription, title);
                        } else {
                            subscriptionProduct.updateProductFromProductInfo(productInfoSubscription, title);
                        }
                        if (!TextUtils.isEmpty(subscriptionProduct.getSku())) {
                            skuSet.add(subscriptionProduct.getSku());
                        }
                        // Affect the parent subscription
                        subscriptionProduct.setSubscriptionFamily(parentSubscriptionProduct);

                        // Add the created product to product's list
                        productsToSave.add(subscriptionProduct);
                    }
                }
            }
            // Saved before the products linked to it.
            saveTitle(title);

            // Save all products links to the current title into the database
            saveProducts(productsToSave, true);

            // A title without an id gets no issue or subscription request.
            if(title.getId() != null) {
                // Skipped when only titles are wanted.
                if(!UPDATED_ONLY_TITLES) {
                    // For each title, update the list of issues
                    requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {
                        // Through the two-argument overload that method also tells the global
                        // listeners, so a title with issues can produce two issue-list
                        // notifications.
                        @Override
                        public void onIssuesUpdated(Title title, List< Issue > issues, ConnectionError error) {
                            if(ConnectionError.ConnectionErrorType.NoError == error.getType()) {
                                if(issues.size() != 0) {
                                    performIssueListUpdated();
                                } else {
                                    // A title with no issues is reported as NoIssuesError to the
                                    // controller listeners.
                                    performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoIssuesError));
                                }
                            } else {
                                performError(error);
                            }
                        }
                    });
                }

                // Per-title subscription requests are used only when the account-wide request is
                // not.
                if (!DONT_REQUEST_USER_SUBSCRIPTIONS && !MULTIPLE_TITLES_SUBSCRIPTIONS) {
                    requestUserSubscriptionsForTitleId(title.getId());
                }
            }
        }

        // No more product should have an autoid
        int nOfDeleteItem = deleteAutoProducts();
        if (LOG_ENABLE) {
            Log.e("KioskKitController", " autoProduct deletion : " + nOfDeleteItem);
        }

        // An empty title list is reported as NoTitlesError; otherwise the title listeners are
        // told.
        if(allTitles.size() == 0) {
            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoTitlesError));
        } else {
            performTitlesUpdated();
        }

        // One price request covers every product sku found above.
        KioskKitProductController.getInstance().updatePricesForProducts(_context, skuSet);

        // Add the subscriptions still being purchased to the current account
        try {
            // Purchases saved by addSubscription and not yet confirmed are sent again, each as its
            // own queued task without a purchase listener.
            List<PurchaseData> subscriptionsPurchasing = loadSubscriptionsPurchasing();
            for (PurchaseData subscriptionPurchased : subscriptionsPurchasing) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        OnSubscriptionAddedListener onSubscriptionAddedListener = createOnSubscriptionAddedListener(null);
                        _connectionHelper.addSubscriptionToCurrentAccount(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(), subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion(), subscriptionPurchased.isSandboxMode(), onSubscriptionAddedListener);
                    }
                };
                executeDPConnectionTask(task);

            }
        } catch (Exception e) {
            // Any failure while reading or queueing them empties the pending store.
            e.printStackTrace();
            clearSuscriptionsPurchasing();
        }

        return titlesToSave;
    }

    //##################################################################################################################
    //##################################################################################################################
    //############# Title querying
    //##################################################################################################################
    //##################################################################################################################

    /**
     * Save a title into the database
     * @param title Title to save
     */
    private void saveTitle(Title title) {
        // Writes are serialized on the data controller.
        synchronized (_dataController) {
            _dataController.getTitleDao().createOrUpdate(title);
        }
    }

    /**
     * Save a list of titles into the database
     * @param titles List of titles to save
     */
    private void saveTitles(List<Title> titles) {
        synchronized (_dataController) {
            _dataController.getTitleDao().createOrUpdate(titles);
        }
    }

    /**
     * Delete a title and all its links
     * @param toRemove title to remove
     * @return true if everything went fine, false otherwise
     */
    private boolean deleteTitle(Title toRemove) {
        // Deletes the title's issues, then its products with their subscriptions, then the title;
        // the result is true only if every step succeeded.
        boolean result = true;

        List<Issue> issuesToDelete = toRemove.getIssues();
        for (Issue issue : issuesToDelete) {
            result &= deleteIssue(issue);
        }

        // Get all products linked to this title
        List<Product> ProductsToDelete = toRemove.getProducts();
        for (Product p : ProductsToDelete) {
            result &= deleteProduct(p);
        }

        // The title itself counts as deleted when at least one row went away.
        return (result &= _dataController.getTitleDao().delete("id", toRemove.getId()) > 0);
    }

    /**
     * @return the list of all titles
     */
    public List<Title> getTitles() {
        // All stored titles, in no set order.
        return _dataController.getTitleDao().fetchAll();
    }

    /**
     * @param ascending {@code true} if sorted ascending, descending otherwise
     * @return the list of all titles sorted by name
     */
    public List<Title> getTitlesSortedByName(boolean ascending) {
        // No conditions, sorted by name.
        return getTitlesWithConditions(null, ascending);
    }

    /**
     * Retrieve the list of {@link Title} from all titles where {@link Title} verify equal conditions
     *
     * @param equalConditions Hashmap of {@code <column, value>} to test the equality of raws elements
     * @param ascending       {@code true} if sorted ascending, descending otherwise
     * @return a list of {@link Title} matching passed conditions
     */
    @NonNull
    public List<Title> getTitlesWithConditions(@Nullable HashMap<String, Object> equalConditions, boolean ascending) {
        // -1 for both limit and offset means no limit, from the first row.
        return _dataController.getTitleDao().query(equalConditions, "name", ascending, -1l, -1l);
    }

    /**
     * Retrieve the {@link Title} corresponding to the given param
     * @param titleId given id of the {@link Title} we are looking for
     * @return A {@link Title} instance or null if it does not exist
     */
    public Title getTitleWithId(@NonNull String titleId) {
        Title title = null;
        // Null or empty ids return null without a query.
        if(!TextUtils.isEmpty(titleId)) {
            List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);
            if (titles.size() > 0) {
                title = titles.get(0);
            }
        }
        return title;
    }

    /**
     * Delete old/outdated {@link Title}
     * @param newTitles List of {@link TitleInfo} used to search for old {@link Title}s
     */
    private void clearDifferencesForTitles(@NonNull List<TitleInfo> newTitles) {
        // For example, with stored titles A and B and new infos for A and C, A is overwritten from
        // its info and B is deleted with its issues and products; C is left for the caller to
        // save.
        HashMap<String, TitleInfo> newTitlesMap = new HashMap<>();
        List<Title> currentTitles = getTitles();
        List<Title> titlesToDelete = new ArrayList<>();
        List<Title> titlesToSave = new ArrayList<>();

        // Fill the map of new titles to be able to check for deleted titles
        for(TitleInfo newTitle : newTitles) {
            newTitlesMap.put(newTitle.getId(), newTitle);
        }
        // Check if current titles has been updated or deleted
        for(Title currentTitle : currentTitles) {
            // Titles still returned are rebuilt from the new info.
            if(newTitlesMap.containsKey(currentTitle.getId())) {
                // Title still remains, update it
                titlesToSave.add(Title.getTitleFromTitleInfo(newTitlesMap.get(currentTitle.getId())));
            } else {
                // Title does not remain, it needs to be removed
                titlesToDelete.add(currentTitle);
            }
        }

        // Apply changes
        if(!titlesToSave.isEmpty()) {
            // Only titles already stored are saved here.
            saveTitles(titlesToSave);
        }
        for(Title title : titlesToDelete) {
            deleteTitle(title);
        }

        // Written whatever the value of LOG_ENABLE.
        Log.d("KioskKitController", "Title update : " + titlesToSave.size() + " updated, " + titlesToDelete.size() + " removed.");
    }

    //##################################################################################################################
    //##################################################################################################################
    //############# Product querying
    //##################################################################################################################
    //##################################################################################################################

    /**
     * Method to save any product in the database.
     * @param product the product to save.
     */
    protected final void saveProduct(@Nullable Product product) {
        // Does not keep the stored subscribed flag.
        saveProduct(product, false);
    }

    /**
     * Method to save any product in the database. Can keep the subscribed informations of existing products in the database
     * @param product the product to save.
     * @param keepSubscribedInfos boolean to say if the isSubscribed informations is kept.
     */
    protected final void saveProduct(@Nullable Product product, boolean keepSubscribedInfos) {
        if(product != null){
            // Products with a null interval or an interval of exactly "Unlimited" are not saved;
            // the comparison is case-sensitive, so "unlimited" is saved.
            if (product.getSubscriptionInterval() != null && !product.getSubscriptionInterval().contentEquals("Unlimited")) {
                // Only when the new copy is not subscribed is the stored flag copied over, so an
                // existing subscription is not lost.
                if (keepSubscribedInfos && !product.isSubscribed()) {
                    Product oldProduct = getProductWithId(product.getId());
                    if (oldProduct != null) {
                        product.setSubscribed(oldProduct.isSubscribed());
                    }
                }
                synchronized (_dataController) {
                    _dataController.getProductDao().createOrUpdate(product);
                }
            }
        }
    }

    /**
     * Method to save any products in the database.
     * @param products products to save.
     */
    protected final void saveProducts(@Nullable List<Product> products) {
        saveProducts(products, false);
    }

    /**
     * Method to save any products in the database. Can keep the subscribed informations of existing products in the database
     * @param products products to save.
     * @param keepSubscribedInfos boolean to say if the isSubscribed informations is kept.
     */
    protected final void saveProducts(@Nullable List<Product> products, boolean keepSubscribedInfos) {
        // The same interval filter is applied before the batch write.
        if (products != null && !products.isEmpty()) {
            List<Product> productsToSave = new ArrayList<>();
            Product product;
            for (Iterator<Product> iterator = products.iterator(); iterator.hasNext(); ) {
                product = iterator.next();
                if (product.getSubscriptionInterval() != null && !product.getSubscriptionInterval().contentEquals("Unlimited")) {
                    productsToSave.add(product);
                }
            }
            synchronized (_dataController) {
                if (keepSubscribedInfos) {
                    // With keepSubscribedInfos the trigger handles the subscribed flag of existing
                    // rows.
                    _dataController.getProductDao().createOrUpdate(productsToSave, new KeepProductSubscribedValueTrigger());
                } else {
                    _dataController.getProductDao().createOrUpdate(productsToSave);
                }
            }
        }
    }

    /**
     * Delete a product and its subscription(s) and links with titles
     * @param toRemove Product to delete
     * @return true if everything went fine, false otherwise
     */
    private boolean deleteProduct(Product toRemove) {
        // Deletes the family's subscription products first, recursively, then the product; true
        // only if every delete removed exactly one row.
        boolean result = true;

        // Get all products linked to this product (if it is a subscription family product)
        List<Product> ProductsToDelete = toRemove.getSubscriptions();
        for (Product p : ProductsToDelete) {
            result &= deleteProduct(p);
        }

        // A product without an id is not deleted, and the result is left as it was.
        if(toRemove.getId() != null) {
            // Delete the product itself
            result &= (1 == _dataController.getProductDao().delete("id", toRemove.getId()));
        }

        return result;
    }

    /**
     * @return a list of all subcribed products in the database.
     */
    public List<Product> getAllSubscribedProducts() {
        // All products marked subscribed.
        return _dataController.getProductDao().queryEqual("isSubscribed", true);
    }

    /**
     * Delete all products with auto id
     * @return the number of deleted products
     */
    private int deleteAutoProducts() {
        // Deletes every product whose id begins with "auto" and returns how many rows went.
        return _dataController.getProductDao().deleteBeginWith("id", "auto");
    }

    /**
     * @return a list of all products in the database.
     */
    public List<Product> getAllProducts() {
        return _dataController.getProductDao().fetchAll();
    }

    /**
     * @return the product with the provided id
     */
    public Product getProductWithId(@NonNull String productId) {
        // Null or empty ids return null without a query.
        Product product = null;
        if(!TextUtils.isEmpty(productId)) {
            List<Product> products = _dataController.getProductDao().queryEqual("id", productId);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }
        return product;
    }

    /**
     * @return the product with the provided sku
     */
    public Product getProductWithSku(@NonNull String sku) {
        // Null or empty skus return null; the first matching row is returned.
        Product product = null;
        if(!TextUtils.isEmpty(sku)) {
            List<Product> products = _dataController.getProductDao().queryEqual("sku", sku);
            if (products.size() > 0) {
                product = products.get(0);
            }
        }
        return product;
    }

    /**
     * Get the Product corresponding to the given typeOfIssue
     * @return the product with the provided typeOfIssue
     */
    public Product getProductWithTypeOfIssue(@NonNull String typeOfIssue) {
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("typeOfIssue", typeOfIssue);
        // Limited to one row, lowest id first.
        List<Product> products = _dataController.getProductDao().query(equalCond, "id", true, 1l, -1l);
        return (products != null && !products.isEmpty()) ? products.get(0) : null;
    }

    /**
     * @return has subscription elements
     */
    public boolean hasSubscriptions() {
        HashMap<String, Object> andEquals = new HashMap<>();
        // Counts products of Subscription kind, with exclusions from the not-equal map.
        andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> andNotEquals = new HashMap<>();
        andNotEquals.put("subscriptionInterval", null);
        andNotEquals.put("subscriptionInterval", "unlimited");
        return (_dataController.getProductDao().countQuery(andEquals, andNotEquals) > 0);
    }

    /**
     * @return a list of all subscriptions
     */
    public List<Product> getSubscriptions() {
        HashMap<String, Object> andEquals = new HashMap<>();
        // Same conditions as hasSubscriptions, ordered by id.
        andEquals.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());
        HashMap<String, Object> andNotEquals = new HashMap<>();
        andNotEquals.put("subscriptionInterval", null);
        andNotEquals.put("subscriptionInterval", "unlimited");
        return _dataController.getProductDao().query(andEquals, andNotEquals, "id", true, -1l, -1l);
    }

    /**
     * @return the subscriptions, without those having no price unless the user is a tester
     */
    public List<Product> getAvailableSubscriptions() {
        List<Product> loadedSubscriptions = getSubscriptions();
        List<Product> subscriptions = loadedSubscriptions != null ? loadedSubscriptions : new ArrayList<Product>();
        // Testers see every subscription; other users only those with a price.
        if(!isTester()) {
            Iterator<Product> iterator = subscriptions.iterator();
            Product product;
            while (iterator.hasNext()) {
                product = iterator.next();
                if (TextUtils.isEmpty(product.getPrice())) {
                    iterator.remove();
                }
            }
        }
        return subscriptions;
    }

    /**
     * @return has subscribed to a product ?
     */
    public boolean isSubscribed() {
        HashMap<String, Object> andEquals = new HashMap<>();
        // True when any stored product is marked subscribed.
        andEquals.put("isSubscribed", true);
        return (_dataController.getProductDao().countQuery(andEquals, null) > 0);
    }

    /**
     * Updates the subscribed products in database from subscription products infos.
     */
    private void updateProductsInDatabase(List<ProductInfo> subscribedProductInfos, Title currentTitle) {
        // Builds subscribed products from the infos, gives each a subscription family and adds its
        // id to the user data set, then saves them all. The list holds products despite its name.
        List<Product> titlesToSave = new ArrayList<>();
        HashMap<String, Product> allProductsMap = new HashMap<>();

        // Every stored product by id, so families can be taken over from existing rows.
        List<Product> allProductsList = getAllProducts();
        for(Product product : allProductsList) {
            allProductsMap.put(product.getId(), product);
        }
        for (ProductInfo subscribedProductInfo : subscribedProductInfos) {
            Product subscribedProduct = Product.getProductFromProductInfo(subscribedProductInfo, currentTitle);
            // Every product built here is saved as subscribed.
            subscribedProduct.setSubscribed(true);
            // A known product keeps the family of its stored row.
            if(allProductsMap.containsKey(subscribedProduct.getId())) {
                subscribedProduct.setSubscriptionFamily(allProductsMap.get(subscribedProduct.getId()).getSubscriptionFamily());
                titlesToSave.add(subscribedProduct);
                // The set is changed in memory only; the callers save the user data before calling
                // this method.
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(subscribedProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(subscribedProduct.getId());
                }
            } else {
                // An unknown product takes the family of the first stored product with the same
                // non-empty label, if any.
                boolean found = false;
                Set<String> allProductsMapSet = allProductsMap.keySet();
                Product titleProduct;
                for (String titleProductsMapKey : allProductsMapSet) {
                    titleProduct = allProductsMap.get(titleProductsMapKey);
                    if (!TextUtils.isEmpty(titleProduct.getLabel())
                            && !TextUtils.isEmpty(subscribedProduct.getLabel())
                            && titleProduct.getLabel().contentEquals(subscribedProduct.getLabel())) {
                        subscribedProduct.setSubscriptionFamily(titleProduct.getSubscriptionFamily());
                        found = true;
                        break;
                    }
                }
                // With no match, a new family product is created in memory with an auto id,
                // Subscription kind, subscribed flag and the product's label.
                if (!found) {
                    Product newFamily = new Product();
                    newFamily.setId(Product.getAutoId());
                    newFamily.setKind(ConnectionGlobals.ProductKind.Subscription);
                    newFamily.setSubscribed(true);
                    newFamily.setLabel(subscribedProduct.getLabel());
                    subscribedProduct.setSubscriptionFamily(newFamily);
                }
                titlesToSave.add(subscribedProduct);
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(subscribedProduct.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(subscribedProduct.getId());
                }
            }
        }
        // False, since every product was already marked subscribed above.
        saveProducts(titlesToSave, false);
    }

    //##################################################################################################################
    //##################################################################################################################
    //############# Source querying
    //##################################################################################################################
    //##################################################################################################################

    /**
     * Get all sources
     * @return sources stored in database
     */
    public List<Source> getAllSources() {
        // All sources, by id ascending.
        return _dataController.getSourceDao().query(null, "id", true, -1l, -1l);
    }

    /**
     * Save a {@link Source} into the database
     * @param source Source to save
     */
    protected final void saveSource(@Nullable Source source) {
        // Null sources are ignored; writes are serialized on the data controller.
        if(source != null) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(source);
            }
        }
    }

    /**
     * Save sources
     * @param sources sources to save
     */
    protected final void saveSources(@Nullable List<Source> sources) {
        // Null or empty lists are ignored.
        if (sources != null && !sources.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(sources);
            }
        }
    }

    /**
     * Remove a sources list from database with keys comparison
     * @param toRemove List of sources to be removed
     */
    public void deleteSources(List<Source> toRemove) {
        // One delete per source, not synchronized on the data controller.
        for(Source current : toRemove) {
            _dataController.getSourceDao().delete("id", current.getId());
        }
    }

    /**
     * Deletes the {@link Source}s of the given issue
     */
    private void clearDifferencesForSources(@Nullable IssueInfo issueInfo) {
        // Wraps one info in a list; null does nothing.
        if (issueInfo != null) {
            List<IssueInfo> issueInfoList = new ArrayList<>();
            issueInfoList.add(issueInfo);
            clearDifferencesForSources(issueInfoList);
        }
    }

    /**
     * Deletes the {@link Source}s of the given issues
     */
    private void clearDifferencesForSources(@Nullable List<IssueInfo> issueInfoList) {
        if (issueInfoList != null && !issueInfoList.isEmpty()) {
            // Start time for the duration logged at the end.
            long before = SystemClock.uptimeMillis();
            // Registers the id of every source info with one deleter and commits them together;
            // failures are only printed.
            SuperDao<Source, String>.Deleter deleter = _dataController.getSourceDao().buildDeleter("id", true);
            try {
                if(deleter != null) {
                    for (IssueInfo ii : issueInfoList) {
                        for (SourceInfo si : ii.getSourceInfos()) {
                            deleter.delete(si.getId());
                        }
                    }
                    deleter.commit();
                } else {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Written whatever the value of LOG_ENABLE.
            Log.d("KioskKitController", "Deleting " + (deleter != null ? deleter.getIds().size() : 0) + " sources took " + (SystemClock.uptimeMillis() - before));
        }
    }

    //##################################################################################################################
    //##################################################################################################################
    //############# StoreModel querying
    //##################################################################################################################
    //##################################################################################################################

    /**
     * Save {@link StoreElement}s into the database
     * @param storeElements StoreElements to save
     */
    private void saveStoreElements(@Nullable List<StoreElement> storeElements) {
        // Null or empty lists are ignored.
        if(storeElements != null && !storeElements.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getStoreElementDao().createOrUpdate(storeElements);
            }
        }
    }

    /**
     * Save a {@link StoreModel} into the database
     * @param storeModel StoreModel to save
     */
    private void saveStoreModel(@Nullable StoreModel storeModel) {
        // Null models are ignored.
        if(storeModel != null) {
            synchronized (_dataController) {
                _dataController.getStoreModelDao().createOrUpdate(storeModel);
            }
        }
    }

    /**
     * Retrieve a StoreModel
     * @return Store model for given key if available else null
     */
    public StoreModel getStoreModel(@NonNull String storeModelKey, @Nullable String locale) {
        // Looked up by id only; the locale is not used.
        HashMap<String, Object> equalCond = new HashMap<>();
        equalCond.put("id", storeModelKey);
        List<StoreModel> storeModelList = _dataController.getStoreModelDao().query(equalCond, "id", true, -1l, -1l);
        return storeModelList.isEmpty() ? null : storeModelList.get(0);
    }

    /**
     * Deletes passed StoreElements from database
     * @param storeElementList StoreElement list to be deleted
     */
    public void deleteStoreElements(List<StoreElement> storeElementList) {
        // Deletes one element at a time under the data controller lock.
        synchronized (_dataController) {
            for (StoreElement current : storeElementList) {
                _dataController.getStoreElementDao().delete("id", current.getId());
            }
        }
    }

    /**
     * Delete store elements that are in previous store model
     * @param storeModelInfo Updated store model information to check differences
     */
    private void clearDifferencesForStoreElements(@Nullable StoreModelInfo storeModelInfo) {
        // For example, stored elements e1, e2 and e3 with new infos e1 and e3 delete only e2. A
        // model not yet stored has no elements, so nothing is deleted.
        if (storeModelInfo != null) {
            StoreModel currentStoreModel = getStoreModel(storeModelInfo.getId(), storeModelInfo.getLocale());
            List<StoreElement> currentStoreElementList;
            if (currentStoreModel != null) {
                currentStoreElementList = currentStoreModel.getStoreElements();
            } else {
                currentStoreElementList = new ArrayList<>();
            }

            List<StoreElement> storeElementsToDelete = new ArrayList<>();
            boolean found;
            for (StoreElement currentStoreElement : currentStoreElementList) {
                found = false;
                for (StoreElementInfo storeElementInfo : storeModelInfo.getElements()) {
                    // Compared by id, case-sensitive.
                    if (storeElementInfo.getId().contentEquals(currentStoreElement.getId())) {
                        found = true;
                    }
                }
                if (!found) {
                    storeElementsToDelete.add(currentStoreElement);
                }
            }

            // Apply changes
            deleteStoreElements(storeElementsToDelete);
        }
    }

    //##################################################################################################################
    //##################################################################################################################
    //############# FeaturedItem querying
    //##################################################################################################################
    //##################################################################################################################

    /**
     * Save a {@link FeaturedItem} into the database
     * @param featuredItemsList FeaturedItems to save
     */
    private void saveFeaturedItems(@Nullable List<FeaturedItem> featuredItemsList) {
        // Null or empty lists are ignored.
        if(featuredItemsList != null && !featuredItemsList.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getFeaturedItemDao().createOrUpdate(featuredItemsList);
            }
        }
    }


    /**
     * Get featured items associated to the current app
     *
     * @param key the featured item key, the default key is used when null or empty
     * @return non null list of Featured Item
     */
    @NonNull
    public List<FeaturedItem> getFeaturedItems(@Nullable String key) {
        // An empty key falls back to the device-type key.
        key = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;
        final HashMap<String, Object> equalsCond = new HashMap<>();
        equalsCond.put("key", key);
        // Synchronized on the datacontroller.
        synchronized (_dataController) {
            // Ordered by the item's index, ascending.
            return _dataController.getFeaturedItemDao().query(equalsCond, "index", true, -1L, -1L);
        }
    }

    /**
     * Get all the featured items associated to the current app
     *
     * @return non null list of Featured Item
     */
    @NonNull
    public List<FeaturedItem> getAllFeaturedItem() {
        // Synchronized on the datacontroller.
        synchronized (_dataController) {
            // Every stored featured item, ordered by id.
            return _dataController.getFeaturedItemDao().query(null, "id", true, -1L, -1L);
        }
    }

    private void deleteFeaturedItems(@Nullable String key) {
        // Deletes every item stored under the key, or under the device-type key when the key is
        // empty.
        key = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;
        ArrayList<Object> orCond = new ArrayList<>();
        orCond.add(key);
        // Synchronized on the datacontroller.
        synchronized (_dataController) {
            _dataController.getFeaturedItemDao().delete("key", orCond, null, null);
        }
    }

    /**
     * Save the featured items list
     *
     * @param sectionId    The section ID
     * @param languageCode The language code
     * @param featuredItem The featured item list
     */
    @Deprecated
    public void saveFeaturedItems(String sectionId, String languageCode, List<com.ralvavan.dp.connection.model.FeaturedItem> featuredItem) {
        // Stored as JSON in preferences under FEATURED_ITEM_CACHE_FOLDER_NAME, "-", the section
        // id, "_" and the language; for section "home" and language "en" the key is
        // "featured-V2-home_en" with the default folder name.
        Gson gson = new Gson();
        String jsonString = gson.toJson(featuredItem);

        String keyName = sectionId + "_" + languageCode;
        SharedPreferences preferences = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KioskKitController.FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + keyName, jsonString);
        editor.commit();
    }

    /**
     * Get the featured items for the lang and the section id
     *
     * @param sectionId    The section ID
     * @param languageCode The language code
     * @return The featured item list
     */
    @Deprecated
    public List<com.ralvavan.dp.connection.model.FeaturedItem> getFeaturedItemsForKey(String sectionId, String languageCode) {
        // Reads the key built the same way as in saveFeaturedItems and returns an empty list when
        // nothing is stored.
        List<com.ralvavan.dp.connection.model.FeaturedItem> featuredCells = new ArrayList<com.ralvavan.dp.connection.model.FeaturedItem>();
        String keyName = sectionId + "_" + languageCode;

        SharedPreferences preferences = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        String jsonString = preferences.getString(KioskKitController.FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + keyName, null);
        if (!TextUtils.isEmpty(jsonString)) {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<com.ralvavan.dp.connection.model.FeaturedItem>>() {
            }.getType();
            featuredCells = gson.fromJson(jsonString, listType);
        }
        return featuredCells;
    }

    /**
     * Indicate if the prices can be retrieved for the in-app market.
     *
     * @return TRUE if the prices can be retrieved, FALSE otherwise.
     */
    public boolean canRetrievePrices() {
        // False while the in-app manager does not exist.
        boolean canRetrievePrices = false;
        if (_inAppManager != null) {
            canRetrievePrices = _inAppManager.isItemDataSupported();
        }
        return canRetrievePrices;
    }

    /**
     * Indicate if push notifications are supported for the "in-app" market.
     *
     * @return TRUE if push notifications are supported, FALSE otherwise.
     */
    public boolean isPushSupported() {
        // False while the push manager does not exist.
        boolean isPushAvailable = false;
        if (_pushManager != null) {
            isPushAvailable = _pushManager.isPushSupported();
        }
        return isPushAvailable;
    }

    /**
     * Indicate if the "in-app" market can restore transactions.
     *
     * @return TRUE if the transactions can be restored, FALSE otherwise.
     */
    public boolean canRestoreInAppTransactions() {
        // False while the in-app manager does not exist.
        boolean canRestoreInAppTransactions = false;
        if (_inAppManager != null) {
            canRestoreInAppTransactions = _inAppManager.isRestoreTransactionsEnabled();
        }
        return canRestoreInAppTransactions;
    }

    /**
     * Buy an issue from current connected account.
     *
     * @param c                     - Context used to show dialogs.
     * @param issue                 - The issue to buy
     * @param issueFields           - An optional map<String, Object> that contains fields for authentication (for example, a password for a user to login)
     * @param kioskKitPurchaseListener - The callback to be used when request action is finished
     * @return the ConnectionError result when starting to execute the request
     */
    public ConnectionError buyIssue(final Context c, final Issue issue, final Map<String, Object> issueFields,
                                    final KioskKitPurchaseListener kioskKitPurchaseListener) {
        // Chooses the purchase path in this order: no network, free or sku-less issue, issue
        // acquirable through a subscription, tester account, then the in-app store. The returned
        // error only describes starting the request; the outcome reaches the listener.
        ConnectionError result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
        String sku = null;
        // A free issue keeps a null sku, so it takes the path that adds it without a receipt.
        if (!issue.isFree()) {
            sku = issue.getSku();
        }
        // Without network the listener is still called, asynchronously on the UI handler, and the
        // same error is returned.
        if (!Internet.checkInternetConnection(c)) {
            result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
            final ConnectionError resultWhenNoInternetConnection = result;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    kioskKitPurchaseListener.onPurchaseFailed(null, resultWhenNoInternetConnection, true);
                }
            };
            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
            uiHandler.post(task);
        } else if (TextUtils.isEmpty(sku)) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Empty receipt, signature and API version are sent for issues added without
                    // the store.
                    _connectionHelper.addIssueToCurrentAccount(issue.getId(), "", "", "", false,
                            createOnIssueAddedListener(null, kioskKitPurchaseListener, true));
                }
            };

            executeDPConnectionTask(task);
        } else if (issue.isAcquirableViaSubscription()) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    // The issue is added through the user's subscription, with the caller's extra
                    // fields.
                    _connectionHelper.addSelectedIssueToCurrentAccount(issue.getId(), issueFields, createOnIssueAddedListener(null,
                            kioskKitPurchaseListener, true));
                }
            };

            executeDPConnectionTask(task);
        } else if (isTester()) {
            // A tester is asked whether to bypass the store; the dialog answers later, so this
            // branch returns NoError.
            DialogUtils.showSimpleQuestionDial(c, 0,
                    _context.getString(R.string.afdpkk_buy_test_issue),
                    _context.getString(R.string.afdpkk_you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__),
                    _context.getString(R.string.yes), _context.getString(R.string.no),
                    new DialogUtils.SimpleQuestionListener() {

                        @Override
                        public void dialogResponse(boolean response, Object tag) {
                            if (response) {
                                // Accepting adds the issue with null receipt data, sent at once
                                // rather than through the request queue.
                                _connectionHelper.addIssueToCurrentAccount(issue.getId(), null, null, null, false,
                                        createOnIssueAddedListener(null, kioskKitPurchaseListener, true));
                            } else {
                                // Go through the in-app store
                                sendRequestToInAppBillingInterface(issue, kioskKitPurchaseListener);
                            }
                        }

                        @Override
                        public void dialogCancelled(Object tag) {
                            // Dismissing the dialog is reported as UserCancelNoError, with the
                            // error flagged as not yet shown.
                            final ConnectionError userCancelError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    kioskKitPurchaseListener.onPurchaseFailed(null, userCancelError, false);
                                }
                            };
                            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                            uiHandler.post(task);
                        }
                    });
        } else {
            // Only this path returns the store call's own result.
            result = sendRequestToInAppBillingInterface(issue, kioskKitPurchaseListener);
        }
        return result;
    }

    /**
     * Buy an issue from current connected account.
     *
     * @param issue                 - The issue to buy
     * @param kioskKitPurchaseListener - The callback to be used when request action is finished
     * @return the ConnectionError result when starting to execute the request
     */
    public ConnectionError buyIssue(final Context c, final Issue issue, final KioskKitPurchaseListener kioskKitPurchaseListener) {
        return buyIssue(c, issue, null, kioskKitPurchaseListener);
    }

    private ConnectionError sendRequestToInAppBillingInterface(Issue issue, final KioskKitPurchaseListener purchaseListener) {
        ConnectionError result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
        final String sku = issue.getSku();
        final String issueId = issue.getId();
        // Sent to the store with the purchase; the issue must have a title.
        final HashMap<String, String> developerPayload = new HashMap<String, String>();
        developerPayload.put("issueId", issueId);
        developerPayload.put("titleId", issue.getTitle().getId());
        final InnAppIssueValidator validator = new InnAppIssueValidator(issueId, purchaseListener);
        if (_inAppManager != null) {
            final Issue currentIssue = issue;
            // Marks the issue as being bought and saves it before the store request, off the main
            // thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    currentIssue.setBuying(true);
                    saveIssue(currentIssue);
                    _inAppManager.requestPurchase(sku, InAppManager.InAppItemType.inapp, developerPayload, validator);
                    return null;
                }
            }.execute();
        } else {
            // Without an in-app manager the listener is told asynchronously through the UI
            // handler, and the same error is returned.
            result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
            final ConnectionError resultWhenAppManagerNull = result;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    purchaseListener.onPurchaseFailed(null, resultWhenAppManagerNull, true);
                }
            };
            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
            uiHandler.post(task);
        }
        return result;
    }

    /**
     * Subscribe for an product from current connected account.
     *
     * @param product               - The product to subscribe
     * @param kioskKitPurchaseListener - The callback to be used when request action is finished
     * @return the ConnectionError result when starting to execute the request
     */
    public ConnectionError subscribeForProduct(Product product, KioskKitPurchaseListener kioskKitPurchaseListener) {
        return subscribeForProduct(product, null, kioskKitPurchaseListener);
    }

    /**
     * Subscribe for an product from current connected account.
     *
     * @param product               - The product to subscribe
     * @param titleId               - The title id to associate to the given product, the first title is used when null
     * @param kioskKitPurchaseListener - The callback to be used when request action is finished
     * @return the ConnectionError result when starting to execute the request
     */
    public ConnectionError subscribeForProduct(Product product,
                                               String titleId,
                                               KioskKitPurchaseListener kioskKitPurchaseListener) {
        ConnectionError result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
        final String sku = product.getSku();
        final String subscriptionId = product.getId();
        // A null titleId falls back to the first stored title, so at least one title must be
        // stored.
        final String finalTitleId = (titleId == null ? getTitles().get(0).getId() : titleId);
        // A product without a sku is added straight to the account with empty receipt data.
        if (TextUtils.isEmpty(sku)) {
            addSubscription(subscriptionId, finalTitleId, "", "", "", false, kioskKitPurchaseListener);
        } else {
            if (!Internet.checkInternetConnection(_context)) {
                result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
                // Unlike buyIssue, this listener is called synchronously on the caller's thread.
                kioskKitPurchaseListener.onPurchaseFailed(null, result, true);
            } else {
                final HashMap<String, String> developerPayload = new HashMap<String, String>();
                // The payload carries the product's own title, while the validator uses
                // finalTitleId.
                developerPayload.put("subscriptionId", product.getId());
                developerPayload.put("titleId", product.getTitle().getId());
                final InnAppSubscriptionValidator subscribeValidator = new InnAppSubscriptionValidator(subscriptionId,
                        finalTitleId, kioskKitPurchaseListener);
                if (_inAppManager != null) {
                    _inAppManager.requestPurchase(sku, InAppManager.InAppItemType.subs, developerPayload, subscribeValidator);
                } else {
                    result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                    result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
                    // Called synchronously as well.
                    kioskKitPurchaseListener.onPurchaseFailed(null, result, true);
                }
            }
        }
        return result;
    }

    /**
     * @return Indicate if the client is restoring transactions.
     */
    public boolean isTransactionsRestoring() {
        return _isTransactionsRestoring.get();
    }

    /**
     * In-app account will restore transactions received from in-app billing, one after the other.
     *
     * @param restoreTransactionsListener Listener raised while transactions are retrieved and restored
     */
    public void restoreInAppTransactions(final KioskKitRestoreTransactionsListener restoreTransactionsListener) {

        // Set before any branch; every branch clears it before posting the final callback.
        _isTransactionsRestoring.set(true);

        if (_inAppManager != null) {
            if (_inAppManager.isRestoreTransactionsEnabled()) {
                _inAppManager.requestRestoreTransactions(new InAppManager.InAppBillingRestoreListener() {

                    @Override
                    public void onTransactionsRestored(final List<TransactionData> transactions) {
                        // The restore loop blocks while waiting for each server answer, so it runs
                        // in a background task.
                        BaseAsyncTask<Void, Void, Void> restoreAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                            // Asynchrone restore transactions
                            @Override
                            protected Void doInBackground(Void... paramArrayOfParams) {
                                // Reset so an error left from an earlier restore does not stop
                                // this one.
                                _restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError);

                                // Inform all transactions retrieved
                                performAllTransactionsRetrieved(restoreTransactionsListener, transactions, _restoreConnectiontError);

                                // An empty list is reported as NoTransactionsToRestore in the
                                // final callback.
                                if (transactions.size() == 0) {
                                    // no transactions to retore
                                    _restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoTransactionsToRestore);
                                } else {
                                    // Init synchronisation object
                                    OnTransactionRestoredListener restoreSynchronous = new OnTransactionRestoredListener() {

                                        // Each server answer advances the index and records its
                                        // error under the lock, waking the waiting loop.
                                        @Override
                                        public void onTransactionRestored(ConnectionError connectionError, String issueId) {
                                            // Increment transaction restored index with the connectionError provided
                                            incrTransactionRestoredSync(connectionError);
                                        }

                                    };

                                    // Init synchronous objects
                                    initRestoreSync(transactions.size());

                                    // Restore transactions one by one until all are done or an error occurred
                                    while (_restoreTransactionIndex < _restoreTransactionTotal &&
                                            _restoreConnectiontError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                        // For example with three transactions: the first is sent
                                        // and the loop waits until the index moves to 1; if the
                                        // second answer is an error, the index becomes 2, no
                                        // progress is posted for it and the loop stops with that
                                        // error.
                                        final int currentTransactionIndex = _restoreTransactionIndex;
                                        final TransactionData transaction = transactions.get(_restoreTransactionIndex);
                                        // restoreTransaction posts the request to sHandler and
                                        // returns, and the loop then waits for its answer.
                                        restoreTransaction(transaction.getReceipJson(), transaction.getSignature(), transaction.getApiVersion(),
                                                transaction.isSandboxMode(), restoreSynchronous);

                                        // Wait until the current transaction is restored
                                        waitRestoreTransactionSync(currentTransactionIndex);

                                        // If connectionError is NoError, continue restore transaction
                                        if (_restoreConnectiontError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                            // Progress is posted only for transactions restored
                                            // without error.
                                            performTransactionRestoring(restoreTransactionsListener, transaction, currentTransactionIndex, _restoreTransactionTotal);
                                        }
                                    }
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                // Titles are reloaded after a restore, whatever its outcome.
                                requestAllTitles();

                                _isTransactionsRestoring.set(false);
                                performAllTransactionsRestored(restoreTransactionsListener, _restoreConnectiontError);
                            }

                        };
                        restoreAsyncTask.submit();
                    }

                    @Override
                    public void onTransactionsFailed(int ignored, String message) {
                        // The code and message from the store are not passed on; the listener gets
                        // ActionFailedError.
                        ConnectionError transactionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);

                        _isTransactionsRestoring.set(false);
                        performAllTransactionsRestored(restoreTransactionsListener, transactionError);
                    }
                });
            } else {
                // Store can't restore transactions
                ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                // A store that cannot restore is reported as ActionFailedError with this message.
                connectionError.setAditionalMessage("Can't restore transactions from this market place.");

                _isTransactionsRestoring.set(false);
                performAllTransactionsRestored(restoreTransactionsListener, connectionError);
            }
        } else {
            // No store
            ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType
                    .ActionFailedError);
            // No in-app manager is reported as ActionFailedError with the configuration message.
            connectionError.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));

            _isTransactionsRestoring.set(false);
            performAllTransactionsRestored(restoreTransactionsListener, connectionError);
        }

    }

    /**
     * Retrieve prices informations for a set of In-App SKU.
     *
     * @param skus                    - The list of In-App SKU to retrieve prices.
     * @param kioskKitRetrievePriceListener - Listener that will return the list of prices.
     */
    public void retrievePrice(Set<String> skus, final KioskKitRetrievePriceListener kioskKitRetrievePriceListener) {
        // An empty or null set answers NoError with an empty list; no store, or a store without
        // item data, answers ActionFailedError with an empty list, both synchronously. Otherwise
        // the answer comes from the store's callback.
        if (skus != null && !skus.isEmpty()) {
            if (_inAppManager != null && _inAppManager.isItemDataSupported()) {
                _inAppManager.requestItemData(skus, new InAppManager.InAppBillingItemDatasListener() {

                    @Override
                    public void onItemDataReceived(List<ItemData> itemDatas) {

                        if (kioskKitRetrievePriceListener != null) {
                            kioskKitRetrievePriceListener.onPricesRetrieved(itemDatas, ConnectionErrorFactory
                                    .getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError));
                        }
                    }

                });
            } else {
                // No store
                if (kioskKitRetrievePriceListener != null) {
                    kioskKitRetrievePriceListener.onPricesRetrieved(new ArrayList<ItemData>(), ConnectionErrorFactory
                            .getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError));
                }
            }
        } else {
            if (kioskKitRetrievePriceListener != null) {
                kioskKitRetrievePriceListener.onPricesRetrieved(new ArrayList<ItemData>(), ConnectionErrorFactory
                        .getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError));
            }
        }
    }

    /**
     * Transactions restoring management
     */
    public void incrTransactionRestoredSync(ConnectionError connectionError) {
        synchronized (_restoreInProgressLock) {
            // Incremented before notify, so the waiting loop sees the new index when it wakes.
            _restoreTransactionIndex++;

            _restoreConnectiontError = connectionError;

            _restoreInProgressLock.notify();
        }
    }

    public boolean waitRestoreTransactionSync(int transactionIndex) {
        // Returns false only when the wait was interrupted; the restore loop then just carries on.
        boolean success = true;
        try {
            synchronized (_restoreInProgressLock) {
                // The index is checked under the same lock that incrTransactionRestoredSync holds.
                // If the callback of this transaction already ran before this point, the index has
                // moved on and the wait is skipped, so its notify is not lost.
                if (_restoreTransactionIndex == transactionIndex) {
                    _restoreInProgressLock.wait();
                }
            }
        } catch (InterruptedException e) {
            Log.w("KioskKitController", "waitRestoreTransactionSync interrupted : " + e.toString());

            success = false;
        }
        return success;
    }

    private void initRestoreSync(int totalTransactions) {
        synchronized (_restoreInProgressLock) {
            // Resets the counters and error under the lock before the first transaction is sent.
            _restoreTransactionIndex = 0;

            _restoreTransactionTotal = totalTransactions;

            _restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError);
        }
    }

    private void performAllTransactionsRetrieved(
            final KioskKitRestoreTransactionsListener restoreTransactionsListener,
            final List<TransactionData> transactions,
            final ConnectionError connectionError) {
        // Delivered through sHandler; a null listener is ignored there.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (restoreTransactionsListener != null) {
                    restoreTransactionsListener.onAllTransactionsRetrieved(transactions, connectionError);
                }
            }
        });
    }

    private void performAllTransactionsRestored(
            final KioskKitRestoreTransactionsListener restoreTransactionsListener,
            final ConnectionError connectionError) {

        // Delivered through sHandler, after the in-progress flag was cleared.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (restoreTransactionsListener != null) {
                    restoreTransactionsListener.onAllTransactionsRestored(connectionError);
                }
            }
        });
    }

    private void performTransactionRestoring(
            final KioskKitRestoreTransactionsListener restoreTransactionsListener,
            final TransactionData transaction,
            final int currentTransactionIndex,
            final int restoreTransactionTotal) {
        // The index given is the zero-based position of the transaction just restored.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (restoreTransactionsListener != null) {
                    restoreTransactionsListener.onTransactionRestoring(transaction, currentTransactionIndex, restoreTransactionTotal);
                }
            }
        });
    }

    /**
     * Reloads titles and, when push is subscribed, location is allowed and network location is
     * available, sends the device location for push.
     */
    private void refreshSessionData() {
        requestAllTitles();

        if (isSubscribedToNotifications() && isDeviceLocationAllowed() && LocationUtils.isNetworkLocationAccessible(_context)) {

            // Refresh the geocoordinate for push
            requestPushLocationUpdate(new KioskKitPushNotificationsUpdateListener() {

                @Override
                public void onPushNotificationsUpdateFailed(ConnectionError error) {
                    Log.e("KioskKitController", "Update push location failed (" + error.getMessage() + ")");
                }

                @Override
                public void onPushNotificationsUpdateCompleted() {
                    Log.i("KioskKitController", "Update push location sent succesfully");
                }

            });
        }
    }

    /*****************************************************
     * Connection helper listener
     *****************************************************/

    @Override
    public void onConnectionEtablished(ConnectionError errCode) {
        // An existing session counts as success, so listeners hear onLoginCompleted and the
        // session data is refreshed.
        ConnectionError.ConnectionErrorType errorType = errCode.getType();
        if (errorType == ConnectionError.ConnectionErrorType.NoError
                || errorType == ConnectionError.ConnectionErrorType.SessionExistError) {
            performLoginCompleted();
            refreshSessionData();
        } else {
            performLoginFailed(errCode);
        }

        // Only a rejected login on a linked device resets the stored user and connects again.
        if ((errorType == ConnectionError.ConnectionErrorType.BadLoginError)
                && (isLinked())) {
            // Stored login rejected: reset the user data and connect again
            resetUserData();
            this.connect();
        }
    }


    /**
     * Call the {@link KioskKitControllerListener#onLoginFailed(KioskKitController, ConnectionError)} function for all listeners
     *
     * @param connectionError error which occurred
     */
    private void performLoginFailed(final ConnectionError connectionError) {
        // This and the other perform methods post to sHandler and iterate the listener list there,
        // not on the caller's thread.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener kioskKitControllerListener : _kioskKitControllerListeners) {
                    kioskKitControllerListener.onLoginFailed(KioskKitController.this, connectionError);
                }
            }
        });
    }

    /**
     * Call the {@link KioskKitControllerListener#onIssueListUpdated(KioskKitController)} )} function for all listeners
     */
    private void performIssueListUpdated() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener kioskKitControllerListener : _kioskKitControllerListeners) {
                    kioskKitControllerListener.onIssueListUpdated(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Call the {@link KioskKitControllerListener#canRemoveDataForIssue(List)} )} function for all listeners
     */
    private void performRemoveListIssue(final List<Issue> removedIssues) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener kioskKitControllerListener : _kioskKitControllerListeners) {
                    kioskKitControllerListener.canRemoveDataForIssue(removedIssues);
                }
            }
        });
    }

    /**
     * Call the {@link KioskKitControllerListener#onLoginCompleted(KioskKitController)} )} function for all listeners
     */
    private void performLoginCompleted() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener kioskKitControllerListener : _kioskKitControllerListeners) {
                    kioskKitControllerListener.onLoginCompleted(KioskKitController.this);
                }
            }
        });
    }

    private void performAccountCreated(final ConnectionError error) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener kioskKitConnectionListener : _kioskKitConnectionListeners) {
                    kioskKitConnectionListener.onAccountCreated(KioskKitController.this, error);
                }
            }
        });
    }

    private void performAccountFounded(final ConnectionError error) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener kioskKitConnectionListener : _kioskKitConnectionListeners) {
                    // Listeners receive true exactly when the lookup returned NoError.
                    kioskKitConnectionListener.onAccountFounded(KioskKitController.this, error.getType() == ConnectionError.ConnectionErrorType.NoError);
                }
            }
        });
    }

    private void performAccountLinked(final String mail, final ConnectionError error) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener kioskKitConnectionListener : _kioskKitConnectionListeners) {
                    kioskKitConnectionListener.onAccountLinked(KioskKitController.this, mail, error);
                }
            }
        });
    }

    private void performAccountUnlinked(final ConnectionError error) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitConnectionListener kioskKitConnectionListener : _kioskKitConnectionListeners) {
                    kioskKitConnectionListener.onAccountUnlinked(KioskKitController.this, error);
                }
            }
        });
    }

    /**
     * Call the {@link KioskKitControllerListener#onError(KioskKitController, ConnectionError)} )} function for all listeners
     */
    private void performError(final ConnectionError error) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener kioskKitControllerListener : _kioskKitControllerListeners) {
                    kioskKitControllerListener.onError(KioskKitController.this, error);
                }
            }
        });
    }

    /**
     * Call the {@link KioskKitTitlesListener#onTitlesUpdated(KioskKitController)} )} function for all listeners
     */
    private void performTitlesUpdated() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitTitlesListener kioskKitTitlesListener : _kioskKitTitlesListeners) {
                    kioskKitTitlesListener.onTitlesUpdated(KioskKitController.this);
                }
            }
        });
    }

    /**
     * Call the {@link KioskKitSubscriptionsListener#onSubscriptionsUpdated()} )} function for all listeners
     */
    private void performSubscriptionsUpdated() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitSubscriptionsListener kioskKitSubscriptionsListener : _kioskKitSubscriptionsListeners) {
                    kioskKitSubscriptionsListener.onSubscriptionsUpdated();
                }
            }
        });
    }

    /**
     * Answer to issue requests made with this object as listener; an empty successful list is
     * reported as NoIssuesError.
     */
    @Override
    public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            if (allIssues.size() != 0) {
                BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // May be null if the title is not stored.
                        Title title = getTitleWithId(titleId);
                        updateIssuesInDatabase(title, allIssues, true);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        // A month or year update in progress is repeated; the issue-list
                        // notification below is sent in every case.
                        switch (_issueRequest) {
                            case ControllerIssueRequestYear:
                                updateIssueInDate(_issueRequestDate,
                                        Calendar.YEAR);
                                break;

                            case ControllerIssueRequestMonth:
                                updateIssueInDate(_issueRequestDate,
                                        Calendar.MONTH);
                                break;
                            default:
                                break;
                        }

                        performIssueListUpdated();
                    }
                };

                saveIssueAsyncTask.submit();
            } else {
                performError(_connectionErrorFactory
                        .getError(ConnectionError.ConnectionErrorType.NoIssuesError));
            }
        } else {
            performError(error);
        }
    }

    /**
     * Merges the server's library into the database: returned issues that are acquired and in the
     * library are saved, and stored library issues missing from the answer are taken out of the
     * library.
     */
    @Override
    public void onGetUserLibraryIssuesFinished(final List<IssueInfo> userLibraryIssues, final ConnectionError error) {

        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // get the local User Library content
                    final List<Issue> localUserLibraryIssues = getInLibraryIssues();
                    final List<Issue> issuesFinalToSave = new ArrayList<Issue>();

                    final HashMap<String, Title> titles = titleListToHashmap(getTitles());
                    final Gson gson = new Gson();
                    final List<Source> sourcesFinalToSave = new ArrayList<Source>();

                    for (IssueInfo issueInfo : userLibraryIssues) {
                        // Infos that are not both acquired and in the library are ignored.
                        if (issueInfo.isAcquired() && issueInfo.isInLibrary()) {
                            Title title = titles.get(issueInfo.getTitleBundleId());
                            if (title != null) {
                                Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title);
                                if (issue != null) {
                                    issuesFinalToSave.add(issue);
                                    for (SourceInfo sourceInfo : issueInfo.getSourceInfos()) {
                                        sourcesFinalToSave.add(new Source(issue, sourceInfo));
                                    }

                                    // Ids are compared ignoring case; the loop stops right after
                                    // removing, which keeps the for-each iterator from failing on
                                    // the changed list.
                                    for (Issue localIssue : localUserLibraryIssues) {
                                        if (issue.getId().equalsIgnoreCase(localIssue.getId())) {
                                            localUserLibraryIssues.remove(localIssue);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Clear the differences from previous sources
                    clearDifferencesForSources(userLibraryIssues);

                    // Keeps stored read values.
                    saveIssues(issuesFinalToSave);
                    saveSources(sourcesFinalToSave);

                    if (localUserLibraryIssues.size() > 0) {
                        final List<Issue> issuesToRemove = new ArrayList<Issue>();
                        for (final Issue issueToRemoveFromLibrary : localUserLibraryIssues) {
                            // Reloaded from the database before the flag is changed.
                            final Issue issue = getIssue(issueToRemoveFromLibrary.getId());
                            issue.setInLibrary(false);
                            issuesToRemove.add(issue);
                        }

                        saveIssues(issuesToRemove);
                        // Listeners may drop local data for these issues.
                        performRemoveListIssue(issuesToRemove);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // Month and year updates replace the notification here, since
                    // updateIssueInDate sends its own once done.
                    switch (_issueRequest) {
                        case ControllerIssueRequestYear:
                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                            break;
                        case ControllerIssueRequestMonth:
                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                            break;
                        default:
                            performIssueListUpdated();
                            break;
                    }
                }
            };

            saveIssueAsyncTask.submit();
        } else {
            // Any failure is reported as NoIssuesError.
            performError(_connectionErrorFactory
                    .getError(ConnectionError.ConnectionErrorType.NoIssuesError));
        }
    }

    /**
     * The library is fetched again whatever the error.
     */
    @Override
    public void onAddInUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {
        requestUserLibrary();
    }

    @Override
    public void onRemoveFromUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {
        requestUserLibrary();
    }

    /**
     * Thumb, mini-thumb, preview and summary results are not used by this controller.
     */
    @Override
    public void onIssueThumbFinished(HashMap<String, Object> hashMap) {

    }

    @Override
    public void onIssueMiniThumbFinished(HashMap<String, Object> hashMap) {

    }

    @Override
    public void onIssuePreviewFinished(HashMap<String, Object> hashMap) {

    }

    @Override
    public void onIssueSummaryFinished(HashMap<String, Object> hashMap) {

    }

    /**
     * Updates the URL of the issue's first stored source, and only if it is a CONTENT source; the
     * issue must be stored.
     */
    @Override
    public void onIssueSourceFinished(final String issueId, final String url, String hashUBIH, String kind, ConnectionError error, List<ZavePart> parts) {
        Issue issue = getIssue(issueId);
        List<Source> foreignSources = CollectionsUtils.collectionToList(issue.getForeignSources());
        // Only the first foreign source is considered
        Iterator<Source> iterator = foreignSources.iterator();
        if (iterator.hasNext()) {
            Source source = iterator.next();
            if (source.getType() == SourceInfo.SourceType.CONTENT) {
                source.setUrl(url);
                saveSource(source);
            }
        }

    }

    public void onMetadataValueFinished(HashMap<String, Object> stringObjectHashMap, ConnectionError connectionError) {

    }

    @Override
    public void onIssuesMetadataFinished(HashMap<String, Object> stringObjectHashMap, ConnectionError connectionError) {

    }

    /**
     * Replaces the subscribed ids of one title in the user data and the database.
     */
    @Override
    public void onUserSubscriptionsFinished(final String titleId, final List<ProductInfo> newUserSubscriptions, final ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

            BaseAsyncTask<Void, Void, Void> saveSubscriptions = new BaseAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The title must be stored, since its products are read directly.
                    Title currentTitle = getTitleWithId(titleId);
                    List<Product> titleProductsList = currentTitle.getProducts();
                    // For example, a stored set {p1, p2, q1}, title products p1 and p2 and an
                    // answer of [p2] leave {q1, p2}.
                    for (Product titleProduct : titleProductsList) {
                        _connectionHelper.getUserData().getSubscribedProducts().remove(titleProduct.getId());
                    }

                    for (ProductInfo newUserSubscriptiontitleInfo : newUserSubscriptions) {
                        _connectionHelper.getUserData().getSubscribedProducts().add(newUserSubscriptiontitleInfo.getProductId());
                    }
                    // Saved before updateProductsInDatabase, which may add more ids in memory
                    // only.
                    _connectionHelper.getUserData().save(_context);

                    updateProductsInDatabase(newUserSubscriptions, currentTitle);

                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    performSubscriptionsUpdated();
                }

            };

            saveSubscriptions.submit();
        } else {
            // On failure stored subscriptions stay as they were.
            performError(error);
            if (LOG_ENABLE) {
                Log.e("KioskKitController", "AllsubscriptionsDidFinish Error:" + error.getMessage());
            }
        }
    }

    @Override
    public void onNotificationSubscribed(ConnectionError connectionError) {

    }

    @Override
    public void onNotificationUnsubscribed(ConnectionError connectionError) {

    }

    @Override
    public void onLookUpAccountFinished(ConnectionError error) {
        performAccountFounded(error);
    }

    @Override
    public void onAccountCreationFinished(ConnectionError error) {
        performAccountCreated(error);
    }

    @Override
    public void onAccountLinked(ConnectionError error) {

        // Read before the fields are cleared below.
        final String userMail = _userMailTmp;

        // A successful link counts as a login and reloads titles.
        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            performLoginCompleted();
            requestAllTitles();
        }

        // Cleared whatever the outcome.
        _userMailTmp = null;
        _passwordTmp = null;
        _connectionTypeTmp = null;

        performAccountLinked(userMail, error);
    }

    @Override
    public void onAccountUnlinked(ConnectionError error) {
        // After unlinking, subscription-based issue state and subscribed products are cleared
        // before the session data is refreshed.
        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            resetAllAcquiredIssues();
            resetAllSubscribedProducts();
            refreshSessionData();
        }
        performAccountUnlinked(error);
    }

    @Override
    public void onTransactionRestored(ConnectionError connectionError, String payload) {

    }

    /**
     * Sets the three flags to false on the rows selected by the where map and tells listeners only
     * when at least one row changed.
     */
    private void resetAllAcquiredIssues(){
        HashMap<String, Object> reset = new HashMap<>();
        reset.put("acquirableViaSubscription", false);
        reset.put("acquired", false);
        reset.put("inLibrary", false);

        HashMap<String,Object> where = new HashMap<>();
        where.put("acquired", true);
        where.put("acquirableViaSubscription", true);
        where.put("inLibrary", true);

        int itemUpdateCount = _dataController.getIssueDao().updateAll(reset, where);
        if(LOG_ENABLE) {
            Log.i("KioskKitController", itemUpdateCount + " updated issues");
        }
        if(itemUpdateCount > 0){
            performIssueListUpdated();
        }
    }

    private void resetAllSubscribedProducts(){
        // Deletes every subscribed product and tells subscription listeners only when some were
        // deleted.
        int count = _dataController.getProductDao().delete("isSubscribed", Boolean.valueOf(true));
        if(LOG_ENABLE) {
            Log.i("KioskKitController", count + " deleted products");
        }
        if(count > 0){
            performSubscriptionsUpdated();
        }
    }

    public Context getContex() {
        return _context;
    }

    /**
     * Sends a store purchase to the server. No receipt and no signature is treated as a test
     * purchase; otherwise a subscription id with a title id adds a subscription, an issue id with
     * a title id adds an issue, and anything else restores the receipt.
     */
    protected boolean addProductToCurrentAccount(PurchaseData purchaseData, KioskKitPurchaseListener purchaseListener) {
        boolean requestlaunch = false;
        final String requestId = purchaseData.getRequestId();

        // The test path returns false even when it adds an issue.
        if (purchaseData.getReceipJson() == null
                && purchaseData.getSignature() == null) {
            Log.i("KioskKitController", "inapp google test");
            if (purchaseData.getIssueId() != null) {
                this.addIssue(purchaseData.getIssueId(), null, null, purchaseData.getApiVersion(), purchaseData.isSandboxMode(), this.createOnIssueAddedListener(requestId, purchaseListener, true));
            }
        } else if (purchaseData.getSubscriptionId() != null
                && purchaseData.getTitleId() != null) { // add a subscription

            Log.i("KioskKitController", "inapp addsubscripion");
            // addSubscription also stores the subscription as pending until it is confirmed.
            this.addSubscription(purchaseData.getSubscriptionId(), purchaseData.getTitleId(), purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode(), purchaseListener);
            requestlaunch = true;

        } else if (purchaseData.getIssueId() != null
                && purchaseData.getTitleId() != null) { // add an issue
            Log.i("KioskKitController", "inapp addissue");
            this.addIssue(purchaseData.getIssueId(), purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode(), this.createOnIssueAddedListener(requestId, purchaseListener, true));
            requestlaunch = true;
        } else {
            Log.i("KioskKitController", "inapp restore receipt : " + (purchaseData.getReceipJson() != null) + "\nsignature : " + (purchaseData.getSignature() != null));
            // Sending the receipt to the API to restore it
            this.restoreTransaction(purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode());
            requestlaunch = true;
        }

        // True when one of the three server paths was started.
        return requestlaunch;
    }

    /**
     * Add the given issue to the current account
     *
     * @param issueID id of the issue to add
     * @param receipJson purchase receipt, or null
     * @param signature purchase signature, or null
     */
    private void addIssue(final String issueID, final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final OnIssueAddedListener onIssueAddedListener) {

        // Logs only whether receipt data is set, not its content.
        if (LOG_ENABLE) {
            Log.d("KioskKitController", "addIssue =>");
            Log.d("KioskKitController", "issueID = " + issueID);
            Log.d("KioskKitController", "receipJson set = " + (receipJson != null));
            Log.d("KioskKitController", "signature set = " + (signature != null));
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Queued like every other request.
                ConnectionHelper.getInstance(_context).addIssueToCurrentAccount(issueID, receipJson, signature, apiVersion, isSandboxMode, onIssueAddedListener);
            }
        };

        executeDPConnectionTask(task);

    }

    /**
     * Only success is handled: the subscription is marked valid, the title's issues reloaded, the
     * pending entry removed and listeners told. A failure calls no listener.
     */
    private OnSubscriptionAddedListener createOnSubscriptionAddedListener(final KioskKitPurchaseListener purchaseListener){
        return new OnSubscriptionAddedListener() {
            @Override
            public void onSubscriptionAdded(String titleId, String productId,
                                            ConnectionError error, final String requestId) {

                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                    _connectionHelper.getUserData().setSubscriptionValid(productId, true);

                    KioskKitIssuesListener kioskKitIssuesListener = new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                            performIssueListUpdated();
                        }
                    };

                    // Through this overload the global issue-list listeners are told as well.
                    requestIssuesForTitleWithId(titleId, kioskKitIssuesListener);
                    // Removes the confirmed subscription so updateTitlesInDatabase does not send
                    // it again.
                    clearSubscriptionPurchasing(productId);
                    performSubscriptionsUpdated();

                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseCompleted(requestId, productId);
                    }
                }
            }
        };
    }

    /**
     * The requestId given to the callback is the one reported, not the argument of this method.
     */
    private OnIssueAddedListener createOnIssueAddedListener(final String requestId, final KioskKitPurchaseListener purchaseListener, final boolean errorMessageAlreadyShown){
        return new OnIssueAddedListener() {
            @Override
            public void onIssueAdded(final String issueId, final ConnectionError error,
                                     final String requestId) {

                BaseAsyncTask<Void, Void, Issue> issueAddedAsyncTask = new BaseAsyncTask<Void, Void, Issue>() {
                    @Override
                    protected Issue doInBackground(Void... params) {
                        // If the issue is not stored nothing is saved, but the listener is still
                        // told below.
                        Issue issue = getIssue(issueId);
                        if (issue != null) {
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                issue.setAcquired(true);
                            }
                            // The buying flag is cleared on success and failure alike.
                            issue.setBuying(false);

                            saveIssue(issue);
                        }

                        return issue;
                    }

                    @Override
                    protected void onPostExecute(Issue result) {
                        super.onPostExecute(result);

                        // Success tells the purchase listener and the controller listeners;
                        // failure tells only the purchase listener.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseCompleted(requestId, issueId);
                            }
                            performIssueListUpdated();
                        } else {
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseFailed(requestId, error, errorMessageAlreadyShown);
                            }
                        }
                    }
                };

                issueAddedAsyncTask.submit();

            }
        };
    }


    /**
     * Saves the pending subscription and adds it to the current account
     */
    public void addSubscription(final String productID, final String titleId,
                                final String receipJson, final String signature,
                                final String apiVersion, final boolean isSandboxMode,
                                final KioskKitPurchaseListener purchaseRequesterListener) {
        if (LOG_ENABLE) {
            Log.d("KioskKitController", "addSubscription =>");
            Log.d("KioskKitController", "productID = " + productID);
            Log.d("KioskKitController", "titleId = " + titleId);
            Log.d("KioskKitController", "receipJson = " + receipJson);
            Log.d("KioskKitController", "signature = " + signature);
        }

        // Stored before the server call, so updateTitlesInDatabase can resend it if it is never
        // confirmed.
        saveSubscriptionPurchasing(productID, titleId, receipJson, signature, apiVersion, isSandboxMode);

        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.addSubscriptionToCurrentAccount(productID, titleId,
                        receipJson, signature, apiVersion,
                        isSandboxMode, createOnSubscriptionAddedListener(purchaseRequesterListener));
            }
        };

        executeDPConnectionTask(task);
    }

	/**
	 * Replaces any pending entry with the same subscription id, appends the new one, and writes
	 * the list as JSON under the pending map key.
	 */
	public void saveSubscriptionPurchasing(String productID, String titleId, String receipJson, String signature, String apiVersion, boolean isSandboxMode){
		try{
			PurchaseData purchaseData = new PurchaseData();
			purchaseData.setSubscriptionId(productID);
			purchaseData.setTitleId(titleId);
			purchaseData.setReceipJson(receipJson);
			purchaseData.setSignature(signature);
			purchaseData.setApiVersion(apiVersion);
			purchaseData.setIsSandboxMode(isSandboxMode);

			//Remove duplicate suscriptions
			List<PurchaseData> purchasesDatas = new ArrayList<PurchaseData>();
			purchasesDatas.addAll(loadSubscriptionsPurchasing());
			for(Iterator<PurchaseData> iterator = purchasesDatas.iterator();iterator.hasNext();){
				PurchaseData purchaseSaved = iterator.next();
				// A stored entry without a subscription id makes equals throw, and the catch below
				// then drops this save.
				if(purchaseSaved.getSubscriptionId().equals(purchaseData.getSubscriptionId())){
					iterator.remove();
				}
			}

			purchasesDatas.add(purchaseData);

			SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();

			HashMap<String, Object> purchasesHashMap = new HashMap<String, Object>();
			purchasesHashMap.put("SubscriptionsPendingMapKey", purchasesDatas);
			Gson gson = new Gson();

			// loadSubscriptionsPurchasing reads keys such as "_subscriptionId", so the JSON
			// written here must carry PurchaseData's fields under those names.
			String purchasesJSON = gson.toJson(purchasesHashMap);
			subscriptionsEditorPref.putString("SubscriptionsPendingKey", purchasesJSON);

			// Committed synchronously.
			subscriptionsEditorPref.commit();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns the pending purchases; a missing value reads as "{}" and gives an empty list.
	 */
	public List<PurchaseData> loadSubscriptionsPurchasing(){
		List<PurchaseData> purchasesSaved = new ArrayList<PurchaseData>();
		try{
			SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);

			String purchaseJSONSaved = subscriptionsPref.getString("SubscriptionsPendingKey", "{}");
			HashMap<String, Object> purchasesSavedHashMap = JSONUtils.dictionaryWithJSONString(purchaseJSONSaved);

			List<HashMap<String, Object>> subscriptionsData = null;

			if (purchasesSavedHashMap.containsKey("SubscriptionsPendingMapKey")){
				// Each entry comes back from the JSON as a plain map.
				subscriptionsData = (List<HashMap<String, Object>>) purchasesSavedHashMap.get("SubscriptionsPendingMapKey");
			}

			if(subscriptionsData != null){
				for (HashMap<String, Object> subscriptionData : subscriptionsData){
					PurchaseData purchaseData = transformToTransactionData(subscriptionData);
					if (purchaseData != null){
						purchasesSaved.add(purchaseData);
					}
				}
			}
		} catch(Exception e){
			// A parse failure returns whatever was read so far.
			e.printStackTrace();
		}

		return purchasesSaved;
	}

	/**
	 * Null or empty maps give null, which loadSubscriptionsPurchasing skips.
	 */
	public PurchaseData transformToTransactionData(HashMap<String, Object> purchaseDataHashMap) {
		PurchaseData purchaseData = null;
		if (purchaseDataHashMap != null && !purchaseDataHashMap.isEmpty()){
			purchaseData = new PurchaseData();

			purchaseData.setApiVersion((String) purchaseDataHashMap.get("_apiVersion"));
			purchaseData.setIssueId((String) purchaseDataHashMap.get("_issueId"));
			purchaseData.setPayload((String) purchaseDataHashMap.get("_payload"));
			purchaseData.setReceipJson((String) purchaseDataHashMap.get("_receipJson"));
			purchaseData.setRequestId((String) purchaseDataHashMap.get("_requestId"));
			purchaseData.setSignature((String) purchaseDataHashMap.get("_signature"));

			purchaseData.setSubscriptionId((String) purchaseDataHashMap.get("_subscriptionId"));
			purchaseData.setTitleId((String) purchaseDataHashMap.get("_titleId"));
		}

		return purchaseData;
	}

	public void clearSuscriptionsPurchasing(){
		try {
			SharedPreferences subscriptionsPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor subscriptionsEditorPref = subscriptionsPref.edit();
			// Stores an empty string rather than removing the key.
			subscriptionsEditorPref.putString("SubscriptionsPendingKey", "");
			subscriptionsEditorPref.commit();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Loads the list, clears it, then saves every other entry again. Entries with an empty id are
	 * kept, and an empty argument keeps every entry.
	 */
	public void clearSubscriptionPurchasing(String subscriptionId){
		List<PurchaseData> subscriptionsPurchased = loadSubscriptionsPurchasing();
		clearSuscriptionsPurchasing();
		for (PurchaseData subscriptionPurchased : subscriptionsPurchased){
			if (TextUtils.isEmpty(subscriptionPurchased.getSubscriptionId()) || TextUtils.isEmpty(subscriptionId) || (!subscriptionPurchased.getSubscriptionId().equals(subscriptionId))){
				saveSubscriptionPurchasing(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(), subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(),
						subscriptionPurchased.getApiVersion(), subscriptionPurchased.isSandboxMode());
			}
		}
	}

    /**
     * Only logs the outcome; no listener is called.
     */
    @Override
    public void onProductAdded(String receipJson, String signature, ConnectionError error) {

        if (error != null && error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_OK");

        } else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError ||
                error.getType() == ConnectionError.ConnectionErrorType.TimeOutError)) {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");

        } else {
            Log.w("KioskKitController", "addProductToCurrentAccount RESULT_NOT_OK " + (error != null ? error.getMessage() : null));
        }
    }

    /**
     * Restores the transaction through the connection helper
     */
    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final OnTransactionRestoredListener listener) {
        // The payload is the "purchaseToken" field of the receipt JSON, or "" when the receipt
        // cannot be parsed.
        String payloadValue = "";
        try {
            JSONObject purchaseInfo = new JSONObject(receipJson);
            payloadValue = purchaseInfo.getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String payload = payloadValue;

        // Posted to sHandler rather than run on the caller's thread.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.getInstance(_context).restoreTransaction(receipJson, signature, payload, apiVersion, isSandboxMode, new OnTransactionRestoredListener() {
                    @Override
                    public void onTransactionRestored(ConnectionError error, String payload) {
                        // Logs the result before passing it on.
                        logProductRestored(receipJson, signature, error);
                        if (listener != null) {
                            listener.onTransactionRestored(error, payload);
                        }
                    }
                });
            }
        });
    }

    public void restoreTransaction(final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode) {
        // Restores without a listener.
        restoreTransaction(receipJson, signature, apiVersion, isSandboxMode, null);
    }

    /**
     * Log the restoreTransaction result
     */
    public void logProductRestored(String receipJson, String signature, ConnectionError error) {
        if (error != null && error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_OK");

        } else if (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError ||
                error.getType() == ConnectionError.ConnectionErrorType.TimeOutError)) {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE");

        } else {
            Log.w("KioskKitController", "restore ProductToCurrentAccount RESULT_NOT_OK : " + (error != null ? error.getMessage() : null));
        }
    }

    /**
     * Map a push error code to the matching connection error
     *
     * @return the connection error for the code
     */
    private ConnectionError getPushError(int errorCode) {

        // Defaults to PushServiceError; codes 2 to 5 map to their own types and any other code
        // keeps the default.
        ConnectionError.ConnectionErrorType errorType = ConnectionError.ConnectionErrorType.PushServiceError;
        if (errorCode == 1) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceError;
        }
        if (errorCode == 2) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceMissing;
        }
        if (errorCode == 3) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceUpdateRequired;
        }
        if (errorCode == 4) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceDisabled;
        }
        if (errorCode == 5) {
            errorType = ConnectionError.ConnectionErrorType.PushServiceInvalid;
        }

        return ConnectionErrorFactory.getInstance(_context).getError(errorType);
    }

    /**
     * Save the push registration id and the current application version
     *
     * @param registrationId registration id
     */
    private void savePushRegistrationId(String registrationId) {
        final SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        // The version code is stored so a later app version can tell the id came from an earlier
        // one.
        int appVersion = getApplicationVersion(_context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PushRegistrationIdKey", registrationId);
        editor.putInt("PushApplicationIdKey", appVersion);
        editor.commit();
    }

    /**
     * Get the push registration id from preference if the app version is the same
     *
     * @return push registration id
     */
    private String loadPushRegistrationId() {
        final SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        String registrationId = prefs.getString("PushRegistrationIdKey", "");
        // No id stored means not subscribed.
        if (registrationId.length() == 0) {
            return "";
        }

        // MIN_VALUE never equals a version code that getApplicationVersion returns, so a missing
        // version counts as a mismatch. For example an id saved under version 12 reads as "" once
        // the app runs as version 13.
        int registeredVersion = prefs.getInt("PushApplicationIdKey", Integer.MIN_VALUE);
        int currentVersion = getApplicationVersion(_context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }

    /**
     * Copies the server's "moreToLoad" into "MoreToLoad"; {"moreToLoad": true} gives
     * {"MoreToLoad": true}, and a null map or missing key gives an empty map.
     */
    private static HashMap<String, Object> parseRequestInfos(HashMap<String, Object> dataMap) {
        final HashMap<String, Object> res = new HashMap<>();

        if(dataMap != null && dataMap.containsKey("moreToLoad")) {
            res.put("MoreToLoad", CollectionsUtils.optBooleanFromMap(dataMap, "moreToLoad", false));
        }

        return res;
    }

    /**
     * Keyed by id; with duplicate ids the later title wins.
     */
    private static HashMap<String, Title> titleListToHashmap(List<Title> titles) {
        final HashMap<String, Title> res = new HashMap<>();
        for (Title title : titles) {
            res.put(title.getId(), title);
        }
        return res;
    }

    /**
     * Same for issues, keyed by issue id.
     */
    private static HashMap<String, Issue> issuesListToHashMap(List<Issue> issues) {
        final HashMap<String, Issue> res = new HashMap<>();
        for (Issue issue : issues) {
            res.put(issue.getId(), issue);
        }
        return res;
    }

    /**
     * Returns 0 when the package information cannot be read.
     */
    private static int getApplicationVersion(Context context) {
        int applicationVersion = 0;
        try {
            PackageInfo packageInfo;
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersion = packageInfo.versionCode;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return applicationVersion;
    }

    @NonNull
    public String getDefaultFeaturedItemKey() {
        // Only PHONE gives "phone"; every other device type gives "tablet".
        return DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE ? "phone" : "tablet";
    }

    /**
     * Finds the issue's categories through the category-issue link table, sorted by name
     * descending; a null issue or id gives an empty list.
     */
    public List<Category> getCategoriesForIssue(Issue issue) {
        List<Category> categories = new ArrayList<>();
        if (issue != null && issue.getId() != null) {
            List<CategoryIssue> categoryIssueList = _dataController.getCategoryIssueDao().queryEqual("issueId", issue.getId());
            List<Object> categoryIds = new ArrayList<>();
            for (CategoryIssue ci : categoryIssueList) {
                categoryIds.add(ci.getCategory().getId());
            }
            categories = _dataController.getCategoryDao().query("id", categoryIds, "name", false, null);
        }
        return categories;
    }

    /**
     * Same, through the category-title links.
     */
    public List<Category> getCategoriesForTitle(Title title) {
        List<Category> categories = new ArrayList<>();
        if (title != null && title.getId() != null) {
            List<CategoryTitle> categoryTitleList = _dataController.getCategoryTitleDao().queryEqual("titleId", title.getId());
            List<Object> categoryIds = new ArrayList<>();
            for (CategoryTitle ct : categoryTitleList) {
                categoryIds.add(ct.getCategory().getId());
            }
            categories = _dataController.getCategoryDao().query("id", categoryIds, "name", false, null);
        }
        return categories;
    }

    /**
     * Issues of a category through its links, sorted by name descending.
     */
    public List<Issue> getIssuesForCategory(Category category) {
        List<Issue> issues = new ArrayList<>();
        if (category != null && category.getId() != null) {
            List<CategoryIssue> categoryIssueList = _dataController.getCategoryIssueDao().queryEqual("categoryId", category.getId());
            List<Object> issueIds = new ArrayList<>();
            for (CategoryIssue ct : categoryIssueList) {
                issueIds.add(ct.getIssue().getId());
            }
            issues = _dataController.getIssueDao().query("id", issueIds, "name", false, null);
        }
        return issues;

    }

    /**
     * Titles of a category through its links.
     */
    public List<Title> getTitlesForCategory(Category category) {
        List<Title> titles = new ArrayList<>();
        if (category != null && category.getId() != null) {
            List<CategoryTitle> categoryTitleList = _dataController.getCategoryTitleDao().queryEqual("categoryId", category.getId());
            List<Object> titleIds = new ArrayList<>();
            for (CategoryTitle ct : categoryTitleList) {
                titleIds.add(ct.getTitle().getId());
            }
            titles = _dataController.getTitleDao().query("id", titleIds, "name", false, null);
        }
        return titles;

    }

    /**
     * Direct children only, matched by parent id.
     */
    public List<Category> getSubcategoriesForCategory(Category category) {
        List<Category> subcategories = new ArrayList<>();
        if (category != null && category.getId() != null) {
            subcategories = _dataController.getCategoryDao().queryEqual("categoryParentId", category.getId());
        }
        return subcategories;
    }

    public List<Category> getCategories() {
        return _dataController.getCategoryDao().fetchAll();
    }

    /**
     * The category save methods ignore null or empty input and serialize writes on the data
     * controller.
     */
    protected final void saveCategory(@Nullable Category category) {
        if (category != null) {
            synchronized (_dataController) {
                _dataController.getCategoryDao().createOrUpdate(category);
            }
        }
    }

    protected final void saveCategoriesIssues(@Nullable List<CategoryIssue> categoriesIssues) {
        if (categoriesIssues != null && !categoriesIssues.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryIssueDao().createOrUpdate(categoriesIssues);
            }
        }
    }

    protected final void saveCategoriesTitles(@Nullable List<CategoryTitle> categoriesTitles) {
        if (categoriesTitles != null && !categoriesTitles.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryTitleDao().createOrUpdate(categoriesTitles);
            }
        }
    }

    protected final void saveCategories(@Nullable List<Category> categories) {
        if (categories != null && !categories.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getCategoryDao().createOrUpdate(categories);
            }
        }
    }

    /**
     * Null or empty ids return null.
     */
    public Category getCategoryWithId(@NonNull String categoryId) {
        Category category = null;
        if (!TextUtils.isEmpty(categoryId)) {
            List<Category> categories = _dataController.getCategoryDao().queryEqual("id", categoryId);
            if (categories.size() > 0) {
                category = categories.get(0);
            }
        }
        return category;
    }

    /**
     * Sets the stored category with categoryId as parent of each given category and returns it;
     * when it is not stored nothing is assigned and null is returned.
     */
    private Category assignCategoryParentToSubcategories(String categoryId, List<Category> categoriesToSave) {
        Category parentCategory = getCategoryWithId(categoryId);

        if (categoriesToSave != null && !categoriesToSave.isEmpty() && parentCategory != null) {
            for (Category c : categoriesToSave) {
                c.setCategoryParent(parentCategory);
            }
        }
        return parentCategory;
    }

    /**
     * Copies the info's fields, stores its metadata as JSON, and derives the item type.
     */
    protected Category transformCategoryInfoToCategory(CategoryInfo ci) {
        Category c = new Category();
        c.setId(ci.getCategoryId());
        c.setName(ci.getName());
        c.setDescription(ci.getDescription());
        c.setItemsCount(ci.getItemsCount());
        c.setSubcategoriesCount(ci.getSubcategoriesCount());
        c.setHeaderImagesIdsString(ci.getHeaderImagesIds());
        c.setImagesIdsString(ci.getImagesIds());
        c.setHeaderText(ci.getHeaderText());

        Gson gson = new Gson();
        c.setMetaDatasString(gson.toJson(ci.getMetadata()));

        String typeOfItemsString = ci.getTypeOfItems();
        // Subcategories win: a count above zero gives CATEGORY whatever typeOfItems says;
        // otherwise "issue" or "title", ignoring case, give ISSUE or TITLE, and any other value
        // leaves the type unset. typeOfItems must not be null when the count is zero.
        if (ci.getSubcategoriesCount() > 0) {
            c.setTypeOfItems(CategoryTypeOfItems.CATEGORY);
        } else if (typeOfItemsString.equalsIgnoreCase("issue")) {
            c.setTypeOfItems(CategoryTypeOfItems.ISSUE);
        } else if (typeOfItemsString.equalsIgnoreCase("title")) {
            c.setTypeOfItems(CategoryTypeOfItems.TITLE);
        }

        return c;
    }

    /**
     * Null or empty input gives an empty list.
     */
    protected List<Category> transformCategoryInfoToCategory(List<CategoryInfo> ciList) {
        List<Category> cList = new ArrayList<Category>();

        if (ciList != null && !ciList.isEmpty()) {
            for (CategoryInfo ci : ciList) {
                cList.add(transformCategoryInfoToCategory(ci));
            }
        }

        return cList;
    }

    public void requestAllCategories(final int limit, final int offset, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Fetches every category from the server.
                _connectionHelper.getAllCategories(new AllCategoriesListener() {
                    @Override
                    public void onAllCategoriesFinished(final List<CategoryInfo> categoriesInfo, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                                private List<Category> categories;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // The converted categories are posted to the Got callback on
                                    // the UI handler before they are saved; the Persisted callback
                                    // follows in onPostExecute.
                                    categories = transformCategoryInfoToCategory(categoriesInfo);
                                    Runnable task = new Runnable() {
                                        @Override
                                        public void run() {
                                            kioskKitCategoriesListener.onRequestCategoriesGot(categories, error);
                                        }
                                    };

                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    // Old rows and links of the returned categories are removed
                                    // before the save.
                                    clearDifferencesForCategories(categoriesInfo);
                                    saveCategories(categories);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);
                                    kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, error);

                                }
                            };

                            saveCategoriesAsyncTask.submit();
                        } else {
                            // On failure only the Got callback is called, with null.
                            kioskKitCategoriesListener.onRequestCategoriesGot(null, error);
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /*
     * Controller for the KioskKit.
     */

    /**
     * Type of issue request.
     */
    protected static enum ControllerIssueRequestType {
        /**
         * Codes 1 to 4 identify the four request kinds.
         */
        ControllerIssueRequestAll(1),
        ControllerIssueRequestLast(2),
        ControllerIssueRequestMonth(3),
        ControllerIssueRequestYear(4);

        /**
         * The numeric code of the constant.
         */
        private int _issueRequest;

        private ControllerIssueRequestType(final int issueRequest) {
            _issueRequest = issueRequest;
        }

        public int getIssueRequest() {
            return _issueRequest;
        }

        /**
         * Maps the codes 1 to 4 back to their constants. Any other value, including 0, negatives
         * or 5 and above, falls back to ControllerIssueRequestAll. For every constant t,
         * getControllerIssueRequestType(t.getIssueRequest()) returns t.
         */
        public static ControllerIssueRequestType getControllerIssueRequestType(final int issueRequest) {
            ControllerIssueRequestType controllerIssueRequestType;

            switch (issueRequest) {
                case 1:
                    controllerIssueRequestType = ControllerIssueRequestAll;
                    break;
                case 2:
                    controllerIssueRequestType = ControllerIssueRequestLast;
                    break;
                case 3:
                    controllerIssueRequestType = ControllerIssueRequestMonth;
                    break;
                case 4:
                    controllerIssueRequestType = ControllerIssueRequestYear;
                    break;
                default:
                    controllerIssueRequestType = ControllerIssueRequestAll;
                    break;
            }

            return controllerIssueRequestType;
        }
    }

    /**
     * Request a Category.
     * The callback {@link KioskKitCategoriesListener#onRequestCategoryByIdGot(Category, ConnectionError)} will be called at the end of the request.
     * {@link KioskKitCategoriesListener#onRequestCategoryByIdPersisted(Category, ConnectionError)} will be called when data are saved.
     *
     * @param categoryId               The category id.
     * @param kioskKitCategoriesListener the kiosk kit categories listener.
     */
    public void requestCategoryByID(final String categoryId, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // Fetches one category, posts it to the Got callback, replaces its stored row and reports
        // Persisted after saving.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getCategoryById(categoryId, new CategoryByIdListener() {
                    @Override
                    public void onCategoryByIdFinished(final CategoryInfo categoryInfo, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveCategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private Category category;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    category = transformCategoryInfoToCategory(categoryInfo);

                                    Runnable task = new Runnable() {

                                        @Override
                                        public void run() {
                                            kioskKitCategoriesListener.onRequestCategoryByIdGot(category, error);
                                        }
                                    };
                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    // Deletes the stored row and links of this category before the
                                    // save.
                                    clearDifferencesForCategory(categoryInfo);
                                    saveCategory(category);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    kioskKitCategoriesListener.onRequestCategoryByIdPersisted(category, error);
                                }
                            };
                            saveCategoriesAsyncTask.submit();
                        } else {
                            // On failure only the Got callback is called.
                            kioskKitCategoriesListener.onRequestCategoryByIdGot(null, error);
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Request issues, titles and categories for a category.
     *
     * @param categoryId               The category id.
     * @param issueFields              fields to get for an issueInfo.
     * @param offset                   the offset of the first item.
     * @param limit                    the maximum number of items.
     * @param getCategories            the get categories.
     * @param kioskKitCategoriesListener the kiosk kit categories listener.
     */
    public void requestItemsForCategory(final String categoryId, final Map<String, Object> issueFields, final int offset, final int limit, final boolean getCategories, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The server answers through one of four callbacks, depending on whether the
                // category holds issues, titles, both, or subcategories.
                _connectionHelper.getItemsForCategoryWithId(categoryId, issueFields, offset, limit, getCategories, _issueAvailability, new ItemsForCategoryListener() {
                    @Override
                    public void onIssuesForCategoryFinished(final List<IssueInfo> issuesInfo, final List<CategoryInfo> subcategoriesInfo, HashMap<String,Object> info, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Issue> issues;
                                private List<Category> categoriesToSave = new ArrayList<Category>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Subcategories are converted and given the requested category
                                    // as parent.
                                    categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);
                                    Category parentCategory = assignCategoryParentToSubcategories(categoryId, categoriesToSave);

                                    // The transformer gets no title here.
                                    IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
                                    issueInfosToIssuesTransformer.transform();
                                    issues = issueInfosToIssuesTransformer.getIssuesToSave();

                                    // The Got callback receives the converted lists before
                                    // anything is saved.
                                    Runnable task = new Runnable() {

                                        @Override
                                        public void run() {
                                            kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(issues, categoriesToSave, error);
                                        }
                                    };
                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    // Subcategories are saved only when the server returned some.
                                    if (subcategoriesInfo != null && subcategoriesInfo.size() > 0) {
                                        clearDifferencesForCategories(subcategoriesInfo);
                                        saveCategories(categoriesToSave);
                                    }

                                    List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();
                                    Set<String> skusToUpdate = issueInfosToIssuesTransformer.getSkusToUpdate();
                                    // Saved with a full update, clearing sources and issues first
                                    // and fetching prices.
                                    updateIssues(issuesInfo, true, issues, sourcesToSave, skusToUpdate);

                                    List<CategoryIssue> categoryIssueList = new ArrayList<CategoryIssue>();
                                    for (Issue i : issues) {
                                        // Each issue is linked to the requested category, which is
                                        // null if that category is not stored.
                                        CategoryIssue ci = new CategoryIssue(i, parentCategory);
                                        categoryIssueList.add(ci);
                                    }

                                    saveCategoriesIssues(categoryIssueList);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    kioskKitCategoriesListener.onRequestIssuesAndCategoriesPersisted(issues, categoriesToSave, error);
                                }
                            };
                            saveIssuesAsyncTask.submit();
                        } else {
                            // On failure only the Got callback is called, with nulls.
                            kioskKitCategoriesListener.onRequestIssuesAndCategoriesGot(null, null, error);
                        }
                    }

                    @Override
                    public void onTitlesForCategoryFinished(final List<TitleInfo> titlesInfo, final List<CategoryInfo> subcategoriesInfo, HashMap<String,Object> info, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveTitlesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Title> titles;
                                private List<Category> categoriesToSave = new ArrayList<Category>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);
                                    Category parentCategory = assignCategoryParentToSubcategories(categoryId, categoriesToSave);

                                    // Converted without writing, for the Got callback.
                                    titles = transformTitleInfoToTitle(titlesInfo);
                                    final List<Title> transformedTitles = titles;

                                    Runnable task = new Runnable() {

                                        @Override
                                        public void run() {
                                            kioskKitCategoriesListener.onRequestTitlesAndCategoriesGot(transformedTitles, categoriesToSave, error);
                                        }
                                    };
                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    if (subcategoriesInfo != null && subcategoriesInfo.size() > 0) {
                                        clearDifferencesForCategories(subcategoriesInfo);
                                        saveCategories(categoriesToSave);
                                    }

                                    // The runnable posted above got the transformed list;
                                    // the persisted callback gets the list from this line.
                                    titles = updateTitlesInDatabase(titlesInfo);

                                    // updateTitlesInDatabase begins with
                                    // clearDifferencesForTitles, so stored titles missing from
                                    // this list are deleted with their issues and products; it
                                    // also starts per-title issue and subscription requests.
                                    List<CategoryTitle> categoryTitleList = new ArrayList<CategoryTitle>();
                                    for (Title t : titles) {
                                        CategoryTitle ct = new CategoryTitle(t, parentCategory);
                                        categoryTitleList.add(ct);
                                    }

                                    saveCategoriesTitles(categoryTitleList);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    kioskKitCategoriesListener.onRequestTitlesAndCategoriesPersisted(titles, categoriesToSave, error);
                                }
                            };
                            saveTitlesAsyncTask.submit();
                        } else {
                            // On failure only the Persisted callback is called, with nulls.
                            kioskKitCategoriesListener.onRequestTitlesAndCategoriesPersisted(null, null, error);
                        }
                    }

                    @Override
                    public void onTitlesAndIssuesForCategoryFinished(final List<TitleInfo> titlesInfo, final List<IssueInfo> issuesInfo, final List<CategoryInfo> subcategoriesInfo, HashMap<String,Object> info, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveTitlesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Issue> issues;
                                private List<Title> titles;
                                private List<Category> categoriesToSave = new ArrayList<Category>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    categoriesToSave = transformCategoryInfoToCategory(subcategoriesInfo);
                                    Category parentCategory = assignCategoryParentToSubcategories(categoryId, categoriesToSave);

                                    IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(null, issuesInfo);
                                    issueInfosToIssuesTransformer.transform();
                                    issues = issueInfosToIssuesTransformer.getIssuesToSave();

                                    // Converted for the Got callback; the titles are saved later
                                    // through updateTitlesInDatabase.
                                    titles = transformTitleInfoToTitle(titlesInfo);

                                    Runnable task = new Runnable() {

                                        @Override
                                        public void run() {
                                            kioskKitCategoriesListener.onRequestIssuesAndTitlesAndCategoriesGot(titles, issues, categoriesToSave, error);
                                        }
                                    };
                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    if (subcategoriesInfo != null && subcategoriesInfo.size() > 0) {
                                        clearDifferencesForCategories(subcategoriesInfo);
                                        saveCategories(categoriesToSave);
                                    }

                                    List<Source> sourcesToSave = issueInfosToIssuesTransformer.getSourcesToSave();
                                    Set<String> skusToUpdate = issueInfosToIssuesTransformer.getSkusToUpdate();
                                    updateIssues(issuesInfo, true, issues, sourcesToSave, skusToUpdate);

                                    List<CategoryIssue> categoryIssueList = new ArrayList<CategoryIssue>();
                                    for (Issue i : issues) {
                                        CategoryIssue ci = new CategoryIssue(i, parentCategory);
                                        categoryIssueList.add(ci);
                                    }

                                    saveCategoriesIssues(categoryIssueList);

                                    // Replaces the list given to the Persisted callback with the
                                    // saved titles.
                                    titles = updateTitlesInDatabase(titlesInfo);

                                    List<CategoryTitle> categoryTitleList = new ArrayList<CategoryTitle>();
                                    for (Title t : titles) {
                                        CategoryTitle ct = new CategoryTitle(t, parentCategory);
                                        categoryTitleList.add(ct);
                                    }

                                    saveCategoriesTitles(categoryTitleList);

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    kioskKitCategoriesListener.onRequestIssuesAndTitlesAndCategoriesPersisted(titles, issues, categoriesToSave, error);
                                }
                            };
                            saveTitlesAsyncTask.submit();
                        } else {
                            // On failure only the Got callback is called.
                            kioskKitCategoriesListener.onRequestIssuesAndTitlesAndCategoriesGot(null, null, null, error);
                        }
                    }

                    @Override
                    public void onSubcategoriesForCategoryFinished(final List<CategoryInfo> subcategories, HashMap<String,Object> info, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveSubcategoriesAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private List<Category> categoriesToSave = new ArrayList<Category>();
                                @Override
                                protected Void doInBackground(Void... params) {
                                    categoriesToSave = transformCategoryInfoToCategory(subcategories);
                                    assignCategoryParentToSubcategories(categoryId, categoriesToSave);

                                    Runnable task = new Runnable() {

                                        @Override
                                        public void run() {
                                            // Success is reported through onRequestCategoriesGot
                                            // and onRequestCategoriesPersisted, while failure uses
                                            // onRequestSubcategoriesGot.
                                            kioskKitCategoriesListener.onRequestCategoriesGot(categoriesToSave, error);
                                        }
                                    };
                                    Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                                    uiHandler.post(task);

                                    clearDifferencesForCategories(subcategories);
                                    saveCategories(categoriesToSave);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    kioskKitCategoriesListener.onRequestCategoriesPersisted(categoriesToSave, error);
                                }
                            };
                            saveSubcategoriesAsyncTask.submit();
                        } else {
                            kioskKitCategoriesListener.onRequestSubcategoriesGot(null, error);
                        }
                    }
                });
            }
        };
        executeDPConnectionTask(task);
    }

    /**
     * Request issues, titles and categories for a category.
     *
     * @param categoryId               The category id.
     * @param offset                   the offset of the first item.
     * @param limit                    the maximum number of items.
     * @param getCategories            the get categories.
     * @param kioskKitCategoriesListener the kiosk kit categories listener.
     */
    public void requestItemsForCategory(final String categoryId, final int offset, final int limit, final boolean getCategories, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        // Sends no extra issue fields.
        requestItemsForCategory(categoryId, null, offset, limit, getCategories, kioskKitCategoriesListener);

    }

    /**
     * Handles the in-app purchase of a subscription.
     */
    private class InnAppSubscriptionValidator implements InAppManager.InAppBillingPurchaseListener {

        /**
         * Holds the title id and purchase listener given to the constructor, for use in the store
         * callbacks.
         */
        private String _purchaseRequestId;
        private String _title;
        private KioskKitPurchaseListener _purchaseListener;

        /**
         * Constructor.
         *
         * @param id                the id.
         * @param subscriptionTitle the subscription title.
         * @param purchaseListener  the purchase listener.
         */
        public InnAppSubscriptionValidator(String id, String subscriptionTitle, KioskKitPurchaseListener purchaseListener) {
            _title = subscriptionTitle;
            _purchaseListener = purchaseListener;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            boolean result = false;

            // The product is added to the account here; the result is not reported back.
            KioskKitController.this.addProductToCurrentAccount(purchaseData, _purchaseListener);

            // Returns false whatever addProductToCurrentAccount did.
            return result;
        }

        @Override
        public void onInAppPurchaseValidated(String productId, String purchaseRequestId) {
            // A store-validated purchase goes through the same success path as a server-confirmed
            // subscription.
            createOnSubscriptionAddedListener(_purchaseListener)
                    .onSubscriptionAdded(_title, productId, _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError), _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int type, String message, boolean errorMessageAlreadyShown) {
            ConnectionError connectionError;

            // Store error types map as follows: 2 to SubscriptionAlreadyBoughtError, 4 to
            // InAppProductSkuError, 3 to UserCancelNoError, anything else to ActionFailedError;
            // the store's message is attached.
            if (type == 2) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError);
            } else if (type == 4) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (type == 3) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }
            connectionError.setAditionalMessage(message);

            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
        }
    }

    /**
     * Handles the in-app purchase of an issue.
     */
    private class InnAppIssueValidator implements InAppManager.InAppBillingPurchaseListener {

        /**
         * Same role as the subscription validator, keyed by issue id.
         */
        private String _purchaseRequestId;
        private String _issueId;
        private KioskKitPurchaseListener _purchaseListener;

        /**
         * Constructor.
         *
         * @param issueId          the issue id.
         * @param purchaseListener the purchase listener.
         */
        public InnAppIssueValidator(String issueId, KioskKitPurchaseListener purchaseListener) {
            _issueId = issueId;
            _purchaseListener = purchaseListener;
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            boolean result = false;

            // The product is added to the account here; the result is not reported back.
            KioskKitController.this.addProductToCurrentAccount(purchaseData, _purchaseListener);

            // Returns false whatever addProductToCurrentAccount did.
            return result;
        }

        @Override
        public void onInAppPurchaseValidated(String productId, String purchaseRequestId) {
            ConnectionError noError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
            // Runs the issue-added success path directly, with NoError.
            KioskKitController.this.createOnIssueAddedListener(_purchaseRequestId, _purchaseListener, true)
                    .onIssueAdded(_issueId, noError, _purchaseRequestId);
        }

        @Override
        public void onInAppPurchaseError(int type, String message, boolean errorMessageAlreadyShown) {
            ConnectionError connectionError;

            // Like the subscription validator, except that 2 gives IssueAlreadyBoughtError and 5
            // gives ConsumableAlreadyBoughtError.
            if (type == 2) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError);
            } else if (type == 4) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (type == 3) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else if (type == 5) {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError);
            } else {
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }

            connectionError.setAditionalMessage(message);

            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, errorMessageAlreadyShown);
        }
    }
}
