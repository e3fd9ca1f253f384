/*
 * Sends form-encoded POSTs to the content server's /api/ path and turns the JSON answers into
 * model objects for the kiosk kit's listeners. Nearly every public request goes through call(),
 * which queues it on a single-thread executor. There, request() first opens a session when none is
 * held, then adds the application id and the session, and maps network failures to a locally built
 * status answer. An Answer lambda parses the reply on that same thread, and only the Runnable it
 * returns is posted to the main looper. The session, the tester flag and UserData are shared by
 * both threads; the instance is a per-application singleton configured from an asset in its
 * constructor.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionGlobals.IssueImageType;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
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
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.StoreModelInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.crypto.MD5;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The kiosk kit's access to the content server. Each call is sent on one network thread, in the
 * order of the calls; each answer reaches its listener on the main thread with a non-null
 * {@link ConnectionError}. The protocol is described in README.md.
 */
public class ConnectionHelper {

    /**
     * Name of the asset that holds the application id and the server's address.
     */
    public static String CERTIFICATE_DEFAULT_LOCATION = "certificat.aveapp";

    /**
     * Address of the content server to use instead of the asset's, when set before getInstance
     * (tests and the launcher start the server stand-in on a free port).
     */
    public static String SERVER_URL = null;

    /**
     * When true, request() logs each call's name and returned status at debug level; failures are
     * logged either way.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * Also names the SharedPreferences file that stores the device id, so changing it gives every
     * installation a new id.
     */
    private static final String LOG_TAG = "ConnectionHelper";

    /**
     * Replaced by getInstance whenever it is asked with another application context.
     */
    private static ConnectionHelper sInstance;

    /**
     * Shared by all instances and created lazily by initHandler; every listener callback is posted
     * through it.
     */
    private static Handler sHandler;

    /**
     * Stored in UserData and sent as the "type" parameter by its constant name.
     */
    public enum AccountConnectionType {
        AvePublishingType
    }

    /**
     * Always an application context, since getInstance passes only that; getInstance compares it
     * by identity.
     */
    private final Context _context;
    /**
     * Credentials and account data; read on the network thread when a session opens and written by
     * saveUser from the calling thread.
     */
    private final UserData _userData;
    /**
     * A single worker thread runs requests strictly in queue order. A session opened by one call
     * is therefore seen by the next, and closeSession takes effect only after the calls queued
     * before it.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    /**
     * True only when the asset was read and gave both an application id and a server URL.
     */
    private final boolean _isValid;
    /**
     * Sent as the "app" parameter with every request and passed into the parsed IssueInfo,
     * TitleInfo and SourceInfo objects.
     */
    private String _applicationId = "";
    /**
     * Base of every API and image URL; it stays empty when the asset can't be read.
     */
    private String _serverUrl = "";
    /**
     * Written on the network thread and read from other threads by hasSessionOpen and
     * getAnnotationData, hence volatile; null means the next request opens a session first.
     */
    private volatile String _session;
    /**
     * Set from the "tester" flag of a successful session or link answer, and cleared on unlink and
     * reset.
     */
    private volatile boolean _isTester;
    /**
     * Extra listener told about every connect() result, besides the one passed to connect().
     */
    private ConnectionListener _connectionListener;
    private DemoListener _demoListener;
    private final EducationData _educationData = new EducationData();
    private final AnnotationData _annotationData = new AnnotationData();

    /** Reads an answer on the network thread and gives the callback to run on the main thread. */
    private interface Answer {
        /**
         * Called on the network thread with the raw answer and its error; only the returned
         * Runnable is posted, so parsing never happens on the main thread.
         */
        Runnable read(HashMap<String, Object> answer, ConnectionError error);
    }

    /**
     * @return the helper of the application the context belongs to.
     */
    public static synchronized ConnectionHelper getInstance(Context context) {
        // Because of the identity check, a call with another application context replaces the
        // helper, and the old one's session and queue are left behind.
        if (sInstance == null || sInstance._context != context.getApplicationContext()) {
            sInstance = new ConnectionHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Creates the handler that hands the answers to the main thread.
     */
    public static void initHandler() {
        // Repeated calls keep the first handler.
        if (sHandler == null) {
            // Bound to the main looper whatever thread calls this, so callbacks always land on the
            // main thread.
            sHandler = new Handler(Looper.getMainLooper());
        }
    }

    private ConnectionHelper(Context context) {
        // Runs first so the handler exists even when nobody called initHandler before the first
        // getInstance.
        initHandler();
        _context = context;
        _userData = new UserData(context);
        Properties settings = new Properties();
        boolean read;
        // The asset is read as a Properties file; try-with-resources closes it even when load
        // fails.
        try (InputStream in = context.getAssets().open(CERTIFICATE_DEFAULT_LOCATION)) {
            settings.load(in);
            _applicationId = settings.getProperty("applicationId", "");
            // SERVER_URL, when set before the first getInstance, overrides the asset's address; a
            // later change affects only helpers built afterwards.
            _serverUrl = SERVER_URL != null ? SERVER_URL : settings.getProperty("serverUrl", "");
            read = true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Can't read the settings asset " + CERTIFICATE_DEFAULT_LOCATION, e);
            // A missing or unreadable asset leaves the id and URL empty rather than failing
            // construction.
            read = false;
        }
        // Example: an asset with applicationId but no serverUrl gives false. isInitialized reports
        // this value; the request methods do not check it.
        _isValid = read && !_applicationId.isEmpty() && !_serverUrl.isEmpty();
    }

    /**
     * The listener hears once, on the main thread, whether the settings are valid.
     */
    public void setOnConnectionHelperInitializedListener(final OnConnectionHelperInitializedListener listener) {
        // A null listener is ignored.
        if (listener != null) {
            // Posted rather than called directly, so the result always arrives on a later
            // main-thread turn, even when set from the main thread.
            sHandler.post(() -> listener.onConnectionHelperInitialized(_isValid));
        }
    }

    /**
     * Replaces any previous listener; null stops the extra notification.
     */
    public void setOnConnectionEstablishedListener(ConnectionListener listener) {
        _connectionListener = listener;
    }

    public void setDemoListener(DemoListener listener) {
        _demoListener = listener;
    }

    public ConnectionErrorFactory getErrorFactory() {
        return ConnectionErrorFactory.getInstance(_context);
    }

    public boolean isInitialized() {
        return _isValid;
    }

    /**
     * Reflects only the client's view: the server may already have dropped the session, which
     * request() learns from a ConnectionCouldNotBeEstablishedError status.
     */
    public boolean hasSessionOpen() {
        return _session != null;
    }

    /**
     * Opens a session, for the linked account or else for this device. The result goes to the
     * given listener and to the one set with setOnConnectionEstablishedListener.
     */
    public void connect(final ConnectionListener listener) {
        // Runs on the network thread, so it is ordered with the other calls; an already open
        // session is reported as SessionExistError without a request.
        _executor.execute(() -> {
            final ConnectionError error = _session != null ? getErrorFactory().getError(ConnectionErrorType.SessionExistError)
                    : error(openSession());
            // Both listeners are called in one posted runnable, the given one first.
            sHandler.post(() -> {
                if (listener != null) {
                    listener.onConnectionEtablished(error);
                }
                // The stored listener is skipped when it is the same object, so a listener both
                // passed and registered hears the result once.
                if (_connectionListener != null && _connectionListener != listener) {
                    _connectionListener.onConnectionEtablished(error);
                }
            });
        });
    }

    public void closeSession() {
        // Queued rather than set directly, so calls already waiting still use the current session
        // and only later ones open a new one.
        _executor.execute(() -> _session = null);
    }

    public UserData getUserData() {
        return _userData;
    }

    /**
     * Persists at once; null values clear the stored account.
     */
    public void saveUser(String email, String password, AccountConnectionType type) {
        _userData.setUserMail(email);
        _userData.setPassword(password);
        _userData.setAccountConnectionType(type);
        _userData.save(_context);
    }

    /**
     * Forgets the linked account; the next call opens a session for this device.
     */
    public void resetUserData() {
        // Metadata and subscribed products are cleared in memory. saveUser(null, ...) then stores
        // empty credentials, so the next session request carries only the device id.
        _userData.setMetadatas(null);
        _userData.getSubscribedProducts().clear();
        saveUser(null, null, null);
        _isTester = false;
        // Runs last, so the credentials and tester flag are already cleared when the queued
        // session reset runs.
        closeSession();
    }

    public boolean isLinked() {
        // A null mail and an empty mail both count as unlinked.
        return !TextUtils.isEmpty(_userData.getUserMail());
    }

    public boolean isTester() {
        return _isTester;
    }

    public String getLinkedLogin() {
        return _userData.getUserMail();
    }

    public String getMD5LinkedLogin() {
        // Checked first so MD5 is never given a null mail.
        return isLinked() ? MD5.getHashString(_userData.getUserMail()) : null;
    }

    public String getLinkedPassword() {
        return _userData.getPassword();
    }

    public AccountConnectionType getLinkedAccountConnectionType() {
        return _userData.getAccountConnectionType();
    }

    public EducationData getEducationData() {
        return _educationData;
    }

    /**
     * @return the server, the application and the session open now
     */
    public AnnotationData getAnnotationData() {
        // Refreshed on every call into one shared object, so earlier holders of it also see the
        // latest session.
        _annotationData.set(_serverUrl, _applicationId, _session);
        return _annotationData;
    }

    public void linkDeviceWithUser(final String user, final String password, final AccountConnectionType type, final ConnectionListener listener) {
        // The credentials are saved only after the server accepts them; the saving runs on the
        // network thread before the listener is posted.
        call("account/link", params("user", user, "password", password, "type", type), (answer, error) -> {
            if (error.getType() == ConnectionErrorType.NoError) {
                // Defaults to false when the answer omits the flag.
                _isTester = CollectionsUtils.optBooleanFromMap(answer, "tester", false);
                saveUser(user, password, type);
            }
            return () -> listener.onAccountLinked(error);
        });
    }

    public void unlinkDeviceWithUser(String user, String password, AccountConnectionType type, final ConnectionListener listener) {
        call("account/unlink", params("user", user, "password", password, "type", type), (answer, error) -> {
            if (error.getType() == ConnectionErrorType.NoError) {
                // On success the stored credentials are wiped, but the current session is kept
                // until the server rejects it or closeSession runs.
                saveUser(null, null, null);
                _isTester = false;
            }
            return () -> listener.onAccountUnlinked(error);
        });
    }

    public void lookupUser(String user, AccountConnectionType type, final ConnectionListener listener) {
        // Only the result error is reported; nothing else is read from the answer.
        call("account/lookup", params("user", user, "type", type), (answer, error) -> () -> listener.onLookUpAccountFinished(error));
    }

    public void createAccountWithUser(String user, String password, AccountConnectionType type, Map<String, Object> metadatas, boolean checkMailFormat, final ConnectionListener listener) {
        // Metadatas go as one JSON string parameter, and null metadatas omit it; checkMail is
        // always sent as "true" or "false".
        call("account/create", params("user", user, "password", password, "type", type, "checkMail", checkMailFormat,
                "metadatas", metadatas == null ? null : new JSONObject(metadatas).toString()),
                (answer, error) -> () -> listener.onAccountCreationFinished(error));
    }

    public void getAccountMetadatas(final AccountMetadatasListener listener) {
        call("account/metadatas", params(), (answer, error) -> {
            // Null when the answer has no string under "metadatas", as on an error answer.
            String metadatas = CollectionsUtils.optStringFromMap(answer, "metadatas", null);
            return () -> listener.onAccountMetadatasRetrieved(error, metadatas);
        });
    }

    public void getAllTitles(final AllTitlesListener listener) {
        call("titles", params(), (answer, error) -> {
            List<TitleInfo> titles = titles(answer);
            return () -> listener.onAllTitlesFinished(titles, error);
        });
    }

    public void getIssuesWithSimpleQuery(final List<TitleQuery> queries, Map<String, Object> issueFields, final AllIssuesWithSimpleQueryListener listener) {
        // Runs directly on the executor instead of through call(), because it makes one request
        // per query and reports them all together.
        _executor.execute(() -> {
            Map<String, ArrayList<IssueInfo>> issues = new HashMap<String, ArrayList<IssueInfo>>();
            ConnectionError error = getErrorFactory().getError(ConnectionErrorType.NoError);
            for (TitleQuery query : queries) {
                // Each query is a separate request on this thread, one after another.
                HashMap<String, Object> answer = request("issues", params("titleId", query.getTitleId(),
                        "offset", query.getStartIndex(), "limit", query.getLimit()));
                ConnectionError answered = error(answer);
                // Only a failure replaces the error, so the listener gets the last failing query's
                // error, or NoError when all succeed or the list is empty.
                if (answered.getType() != ConnectionErrorType.NoError) {
                    error = answered;
                }
                // A failing query still gets an entry holding an empty list; two queries for the
                // same title keep only the later one's issues.
                issues.put(query.getTitleId(), issues(answer));
            }
            // Copied to a final local because the lambda can't capture the reassigned variable.
            final ConnectionError result = error;
            sHandler.post(() -> listener.onAllIssuesWithSimpleQueryFinished(issues, result));
        });
    }

    public void getPurchasedIssues(int limit, int offset, Map<String, Object> issueFields, final OnIssuesInfoRetrievedListener listener) {
        // Booleans and ints are sent in their string form, e.g. purchased=true and limit=20.
        call("issues", params("purchased", true, "limit", limit, "offset", offset), (answer, error) -> {
            HashMap<String, Object> infos = new HashMap<String, Object>();
            // False when absent, so a failed call reports no further page.
            infos.put("moreToLoad", CollectionsUtils.optBooleanFromMap(answer, "moreToLoad", false));
            List<IssueInfo> issues = issues(answer);
            return () -> listener.onIssuesInfoRetrieved(issues, infos, error);
        });
    }

    /**
     * The issue with its title, and its content source when the issue is free or acquired, else
     * its preview.
     */
    public void getIssueAndSource(String issueId, String user, String password, AccountConnectionType type, Map<String, Object> issueFields, IssueAndSourceListener listener) {
        issueAndSource(params("id", issueId), listener);
    }

    public void getIssueAndSourceForTitle(String titleId, String user, AccountConnectionType type, String password, Map<String, Object> issueFields, IssueAndSourceListener listener) {
        issueAndSource(params("titleId", titleId), listener);
    }

    private void issueAndSource(Map<String, String> params, final IssueAndSourceListener listener) {
        call("issue", params, (answer, error) -> {
            // Both are parsed from the same answer; the source is null whenever the issue is,
            // since it needs the issue's id.
            IssueInfo issue = issue(answer);
            SourceInfo source = source(answer, issue);
            return () -> listener.onIssueAndSourceFinished(issue, source, error);
        });
    }

    public void getLatestIssueForTitle(final String titleId, Date date, IssueAvailability availability, final AllIssuesListener listener) {
        // A null date drops the "from" parameter, and the limit of 1 asks for a single issue.
        call("issues", params("titleId", titleId, "from", seconds(date), "availability", availability, "limit", 1), (answer, error) -> {
            List<IssueInfo> issues = issues(answer);
            return () -> listener.onAllIssuesFinished(titleId, issues, error);
        });
    }

    /**
     * The issues of a title published since fromDate, newest first, a page of them.
     */
    public void getIssuesForTitle(final String titleId, Date fromDate, IssueAvailability availability, Map<String, Object> issueFields, final AllIssuesPaginatedListener listener, int limit, int offset) {
        // Dates go as whole Unix seconds and the availability as its constant name, e.g.
        // ReadyForSale; null values are left out.
        call("issues", params("titleId", titleId, "from", seconds(fromDate), "availability", availability, "limit", limit, "offset", offset),
                (answer, error) -> {
                    List<IssueInfo> issues = issues(answer);
                    boolean moreToLoad = CollectionsUtils.optBooleanFromMap(answer, "moreToLoad", false);
                    return () -> listener.onAllIssuesFinished(titleId, issues, moreToLoad, error);
                });
    }

    /**
     * The issues of every title published from fromDate up to, not including, toDate, newest first.
     */
    public void getIssuesBetweenDates(Date fromDate, Date toDate, IssueAvailability availability, final OnIssuesInfoRetrievedListener listener) {
        call("issues", params("from", seconds(fromDate), "to", seconds(toDate), "availability", availability), (answer, error) -> {
            List<IssueInfo> issues = issues(answer);
            // Gets a fresh empty info map, since this call reports no paging.
            return () -> listener.onIssuesInfoRetrieved(issues, new HashMap<String, Object>(), error);
        });
    }

    public void getIssuesById(List<String> issueIds, Map<String, Object> issueFields, final IssuesByIdListener listener) {
        // The ids go as one comma-joined value, e.g. [a, b] becomes ids=a,b; an empty list still
        // sends ids with an empty value.
        call("issues", params("ids", issueIds), (answer, error) -> {
            List<IssueInfo> issues = issues(answer);
            return () -> listener.onIssuesByIdFinished(issues, error);
        });
    }

    public void searchIssuesWithTerm(String term, Map<String, Object> issueFields, final SearchIssuesListener listener) {
        call("issues", params("term", term), (answer, error) -> {
            List<IssueInfo> issues = issues(answer);
            return () -> listener.onSearchIssuesFinished(issues, error);
        });
    }

    public void getUserLibrary(int limit, int offset, Map<String, Object> issueFields, final DisplayInLibraryIssuesListener listener) {
        // The library=true flag asks for the account's library page rather than its purchases.
        call("issues", params("library", true, "limit", limit, "offset", offset), (answer, error) -> {
            List<IssueInfo> issues = issues(answer);
            return () -> listener.onGetUserLibraryIssuesFinished(issues, error);
        });
    }

    public void addIssuesToUserLibrary(final List<String> issueIds, final DisplayInLibraryIssuesListener listener) {
        // The listener gets back the ids it passed, whatever the answer holds.
        call("library/add", params("ids", issueIds), (answer, error) -> () -> listener.onAddInUserLibraryIssuesFinished(issueIds, error));
    }

    public void removeIssuesFromUserLibrary(final List<String> issueIds, final DisplayInLibraryIssuesListener listener) {
        call("library/remove", params("ids", issueIds), (answer, error) -> () -> listener.onRemoveFromUserLibraryIssuesFinished(issueIds, error));
    }

    public void resetPurchases(final ResetPurchasesListener listener) {
        // Resets on the server only; the local UserData is left as it is.
        call("purchases/reset", params(), (answer, error) -> () -> listener.onResetPurchasesWithError(error));
    }

    /**
     * Adds an issue to the account: a free one on request, a paid one with a verified store
     * receipt.
     */
    public void addIssueToCurrentAccount(final String issueId, String receiptJson, String signature, String apiVersion, boolean sandbox, final OnIssueAddedListener listener) {
        // Null receipt and signature are left out, so a free issue goes as issueId, sandbox and
        // any apiVersion only.
        call("purchases/issue", params("issueId", issueId, "receipt", receiptJson, "signature", signature, "apiVersion", apiVersion, "sandbox", sandbox),
                (answer, error) -> issueAdded(issueId, answer, error, listener));
    }

    /**
     * Adds an issue that the account's subscription gives.
     */
    public void addSelectedIssueToCurrentAccount(final String issueId, Map<String, Object> issueFields, final OnIssueAddedListener listener) {
        // Uses the same endpoint as a store purchase, marked by viaSubscription=true instead of a
        // receipt.
        call("purchases/issue", params("issueId", issueId, "viaSubscription", true), (answer, error) -> issueAdded(issueId, answer, error, listener));
    }

    /**
     * Static and run on the network thread: it reads the request id there, so the posted Runnable
     * only calls the listener; the id is null when the answer has none.
     */
    private static Runnable issueAdded(final String issueId, HashMap<String, Object> answer, final ConnectionError error, final OnIssueAddedListener listener) {
        final String requestId = CollectionsUtils.optStringFromMap(answer, "requestId", null);
        return () -> listener.onIssueAdded(issueId, error, requestId);
    }

    public void addSubscriptionToCurrentAccount(final String productId, final String titleId, String receiptJson, String signature, String apiVersion, boolean sandbox, final OnSubscriptionAddedListener listener) {
        // Null receipt parts are left out, as for issues.
        call("purchases/subscription", params("productId", productId, "titleId", titleId, "receipt", receiptJson, "signature", signature,
                "apiVersion", apiVersion, "sandbox", sandbox), (answer, error) -> {
                    String requestId = CollectionsUtils.optStringFromMap(answer, "requestId", null);
                    return () -> listener.onSubscriptionAdded(titleId, productId, error, requestId);
                });
    }

    public void restoreTransaction(String receiptJson, String signature, final String payload, String apiVersion, boolean sandbox, final OnTransactionRestoredListener listener) {
        // The payload is both sent and handed back to the listener, so the caller can match the
        // result to its transaction.
        call("purchases/restore", params("receipt", receiptJson, "signature", signature, "payload", payload, "apiVersion", apiVersion, "sandbox", sandbox),
                (answer, error) -> () -> listener.onTransactionRestored(error, payload));
    }

    /**
     * Redeems a voucher code; the listener gets the issue it grants.
     */
    public void useVouncherCode(String code, String[] issueIds, final VoucherListener listener) {
        call("voucher", params("code", code), (answer, error) -> {
            // Null when the answer names no issue, including every failed call.
            String issueId = CollectionsUtils.optStringFromMap(answer, "issueId", null);
            return () -> listener.onVoucherFinished(issueId, error);
        });
    }

    public void getUserSubscriptionsForTitle(final String titleId, final ConnectionListener listener) {
        // Products are parsed from "products"; a failed answer gives an empty list.
        call("subscriptions", params("titleId", titleId), (answer, error) -> {
            List<ProductInfo> products = products(answer);
            return () -> listener.onUserSubscriptionsFinished(titleId, products, error);
        });
    }

    public void getApplicationUserSubscriptions(final OnApplicationUserSubscriptionsFinishedListener listener) {
        call("subscriptions", params(), (answer, error) -> {
            List<ProductInfo> products = products(answer);
            return () -> listener.onApplicationUserSubscriptionsFinished(products, error);
        });
    }

    /**
     * The source of the issue the account may read: its content when free or acquired, else its
     * preview.
     */
    public void getSourceForIssue(final String issueId, String kind, HashMap<String, Object> alternativeMedia, final SourceIssueListener listener) {
        // Makes the same request as issueAndSource, but only the source is kept.
        call("issue", params("id", issueId), (answer, error) -> {
            SourceInfo source = source(answer, issue(answer));
            return () -> {
                // A null listener is allowed here; the answer is then dropped.
                if (listener != null) {
                    listener.onSourceIssueFinished(issueId, source, error);
                }
            };
        });
    }

    public void getSourceFromZaveId(final String issueId, final String sourceId, final SourceListener listener) {
        call("issue", params("id", issueId), (answer, error) -> {
            SourceInfo found = null;
            IssueInfo issue = issue(answer);
            // An answer without an issue is treated as having no sources.
            for (SourceInfo source : issue == null ? new ArrayList<SourceInfo>() : issue.getSourceInfos()) {
                // There is no break, so when two sources share the id, the last one wins.
                if (source.getId().equals(sourceId)) {
                    found = source;
                }
            }
            SourceInfo source = found;
            // A failed call keeps its own error. A successful answer without the source becomes
            // BadParameterError, and a found source keeps NoError.
            ConnectionError result = source != null || error.getType() != ConnectionErrorType.NoError ? error
                    : getErrorFactory().getError(ConnectionErrorType.BadParameterError);
            return () -> listener.onSourceInfoRetrieved(issueId, source, result);
        });
    }

    public String getImageUrlForIssue(IssueImageType type, String issueId) {
        return getImageUrlForIssue(type, issueId, null);
    }

    public String getImageUrlForIssue(IssueImageType type, String issueId, Point size) {
        // Built locally without a request, so no session is needed.
        return imageUrl("issues/" + issueId, size);
    }

    public String getImageUrl(String imageId) {
        return getImageUrl(imageId, null);
    }

    public String getImageUrl(String imageId, Point size) {
        // The image id is used as the path itself, without a prefix.
        return imageUrl(imageId, size);
    }

    public String getImageUrlForTitle(String titleId) {
        return getImageUrlForTitle(titleId, null);
    }

    public String getImageUrlForTitle(String titleId, Point size) {
        return imageUrl("titles/" + titleId, size);
    }

    private String imageUrl(String path, Point size) {
        // Example: the path titles/7 with a 200 by 300 size gives _serverUrl +
        // /images/titles/7?width=200&height=300; a null size adds no query.
        return _serverUrl + "/images/" + path + (size == null ? "" : "?width=" + size.x + "&height=" + size.y);
    }

    public void subscribeToNotifications(String registrationId, List<String> titleIds, final OnNotificationSubscribedListener listener) {
        // The title ids go comma-joined in one parameter.
        call("push/subscribe", params("registrationId", registrationId, "titleIds", titleIds), (answer, error) -> () -> listener.onNotificationSubscribed(error));
    }

    public void updateNotificationsChannels(List<String> channels, final OnNotificationSubscribedListener listener) {
        call("push/channels", params("channels", channels), (answer, error) -> () -> listener.onNotificationSubscribed(error));
    }

    public void unsubscribeToNotifications(final OnNotificationUnsubscribedListener listener) {
        call("push/unsubscribe", params(), (answer, error) -> () -> listener.onNotificationUnsubscribed(error));
    }

    /**
     * Sends the device's location for local notifications; a null location cancels it.
     */
    public void updateNotificationsLocation(Location location, final OnNotificationUpdateListener listener) {
        // The coordinates go in their decimal string form via String.valueOf.
        call("push/location", location == null ? params() : params("latitude", location.getLatitude(), "longitude", location.getLongitude()),
                (answer, error) -> () -> listener.onNotificationUpdate(error));
    }

    public void getFeaturedItems(String key, String locale, final FeaturedItemInfoListener listener) {
        // Null key and locale are reported to the listener as empty strings, while the request
        // simply omits them.
        final String itemsKey = key == null ? "" : key;
        final String itemsLocale = locale == null ? "" : locale;
        call("featured", params("key", key, "locale", locale), (answer, error) -> {
            List<FeaturedItemInfo> items = new ArrayList<FeaturedItemInfo>();
            // Each map under "items" becomes one item; a missing list gives none.
            for (HashMap<String, Object> item : maps(answer, "items")) {
                items.add(new FeaturedItemInfo(item));
            }
            return () -> listener.onFeaturedItemsRetrieved(itemsKey, itemsLocale, items, error);
        });
    }

    public void getFeaturedItemsWithKey(String key, String locale, final OnConnectionHelperFeaturedItemsListener listener) {
        // Makes the same request as getFeaturedItems, but parses the items into FeaturedItem
        // objects.
        call("featured", params("key", key, "locale", locale), (answer, error) -> {
            List<FeaturedItem> items = new ArrayList<FeaturedItem>();
            for (HashMap<String, Object> item : maps(answer, "items")) {
                items.add(new FeaturedItem(item));
            }
            return () -> listener.onGetFeaturedItems(items, error);
        });
    }

    public void getStoreModel(String key, String locale, final OnStoreModelInfoRetrievedListener listener) {
        call("storemodel", params("key", key, "locale", locale), (answer, error) -> {
            HashMap<String, Object> model = CollectionsUtils.optHashMapFromMap(answer, "storeModel", null);
            // The listener also gets the raw answer, for fields beyond the store model.
            StoreModelInfo storeModel = model == null ? null : new StoreModelInfo(model);
            return () -> listener.onStoreModelInfoRetrieved(storeModel, answer, error);
        });
    }

    public void getAllCategories(final AllCategoriesListener listener) {
        call("categories", params(), (answer, error) -> {
            List<CategoryInfo> categories = categories(answer, "categories");
            return () -> listener.onAllCategoriesFinished(categories, error);
        });
    }

    public void getCategoryById(String categoryId, final CategoryByIdListener listener) {
        call("categories", params("id", categoryId), (answer, error) -> {
            List<CategoryInfo> categories = categories(answer, "categories");
            // Only the first category is kept; an empty or failed answer gives null.
            CategoryInfo category = categories.isEmpty() ? null : categories.get(0);
            return () -> listener.onCategoryByIdFinished(category, error);
        });
    }

    /**
     * The items of a category: its issues, its titles, both, or else its subcategories only.
     */
    public void getItemsForCategoryWithId(String categoryId, Map<String, Object> issueFields, int offset, int limit, boolean getCategories, IssueAvailability availability, final ItemsForCategoryListener listener) {
        call("categories/items", params("id", categoryId, "offset", offset, "limit", limit, "getCategories", getCategories, "availability", availability),
                (answer, error) -> {
                    // All lists are parsed before the callback is chosen; missing keys give empty
                    // lists.
                    List<CategoryInfo> subcategories = categories(answer, "subcategories");
                    HashMap<String, Object> info = new HashMap<String, Object>();
                    info.put("moreToLoad", CollectionsUtils.optBooleanFromMap(answer, "moreToLoad", false));
                    List<IssueInfo> issues = issues(answer);
                    List<TitleInfo> titles = titles(answer);
                    // The callback is chosen by which keys are present, not by their contents, so
                    // an empty "issues" list still selects an issue callback.
                    if (answer.containsKey("issues") && answer.containsKey("titles")) {
                        return () -> listener.onTitlesAndIssuesForCategoryFinished(titles, issues, subcategories, info, error);
                    } else if (answer.containsKey("issues")) {
                        return () -> listener.onIssuesForCategoryFinished(issues, subcategories, info, error);
                    } else if (answer.containsKey("titles")) {
                        return () -> listener.onTitlesForCategoryFinished(titles, subcategories, info, error);
                    }
                    // Reached when the answer has neither key, including locally built failure
                    // answers, which hold only a status.
                    return () -> listener.onSubcategoriesForCategoryFinished(subcategories, info, error);
                });
    }

    /**
     * Sends a call on the network thread and posts what the answer gives to the main thread.
     */
    private void call(final String call, final Map<String, String> params, final Answer answer) {
        // The request and the parse both run on the network thread; only the Runnable from read()
        // reaches the main thread.
        _executor.execute(() -> {
            HashMap<String, Object> data = request(call, params);
            // error(data) is computed before read() runs, so the parsers get the error alongside
            // the raw answer.
            sHandler.post(answer.read(data, error(data)));
        });
    }

    /**
     * Runs on the network thread: posts the call's parameters to the server (opening a session
     * first when there is none) and returns its JSON answer, whose "status" names a
     * {@link ConnectionErrorType}.
     */
    private HashMap<String, Object> request(String call, Map<String, String> params) {
        // The session call itself is excluded, which keeps openSession from recursing into
        // request.
        if (_session == null && !call.equals("session")) {
            openSession();
        }
        // Mutates the caller's map, which params() always creates fresh; app and session come last
        // in its order.
        params.put("app", _applicationId);
        // When opening the session failed, the call goes out without one and the server's status
        // decides.
        if (_session != null) {
            params.put("session", _session);
        }
        HashMap<String, Object> answer;
        try {
            answer = JSONUtils.dictionaryWithJSONString(post(_serverUrl + "/api/" + call, params));
        } catch (ConnectException e) {
            // A refused connection becomes NoConnectionError; these specific catches must come
            // before IOException, which they extend.
            answer = status(ConnectionErrorType.NoConnectionError);
        } catch (SocketTimeoutException e) {
            answer = status(ConnectionErrorType.TimeOutError);
        } catch (IOException | JSONException e) {
            Log.e(LOG_TAG, call + " failed", e);
            // Any other I/O failure, including an HTTP error status that makes getInputStream
            // throw, or JSON that can't be parsed, is reported as ActionFailedError.
            answer = status(ConnectionErrorType.ActionFailedError);
        }
        // Compared by name because the status is a string in the parsed JSON.
        if (ConnectionErrorType.ConnectionCouldNotBeEstablishedError.name().equals(answer.get("status"))) {
            // The server no longer knows the session: the next call opens a new one.
            _session = null;
        }
        if (LOG_ENABLE) {
            Log.d(LOG_TAG, call + ": " + answer.get("status"));
        }
        return answer;
    }

    /**
     * Posts the parameters as a form to the server's URL and returns its answer. Runs on the
     * calling thread.
     */
    public static String post(String url, Map<String, String> params) throws IOException {
        // Example: {limit=1, ids=a,b} becomes limit=1&ids=a%2Cb, and URLEncoder turns spaces into
        // +. Every value must be non-null, which params() ensures.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // Must not run on the main thread, where Android rejects network access.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Waits 10 s to connect and 30 s for data; either timeout raises SocketTimeoutException,
        // which request reports as TimeOutError.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // Enabling output makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is written and closed before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        // Read as UTF-8 text, whatever charset the response declares.
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, "UTF-8");
        }
    }

    /**
     * Runs on the network thread: opens a session for the linked account, or else for this device.
     */
    private HashMap<String, Object> openSession() {
        // Goes through request() under the "session" name, which skips the session check. For an
        // unlinked user the null user, password and type are dropped, leaving only the device id.
        HashMap<String, Object> answer = request("session", params("device", deviceId(),
                "user", _userData.getUserMail(), "password", _userData.getPassword(), "type", _userData.getAccountConnectionType()));
        if (error(answer).getType() == ConnectionErrorType.NoError) {
            // A successful answer without a session string leaves _session null, so the next call
            // tries again.
            _session = CollectionsUtils.optStringFromMap(answer, "session", null);
            _isTester = CollectionsUtils.optBooleanFromMap(answer, "tester", false);
        }
        return answer;
    }

    private String deviceId() {
        SharedPreferences preferences = _context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        // Generated once and kept in the app's private preferences, so the device keeps its id
        // across launches.
        if (!preferences.contains("deviceId")) {
            // commit() writes synchronously, so the id is stored before it is read back below.
            preferences.edit().putString("deviceId", UUID.randomUUID().toString()).commit();
        }
        return preferences.getString("deviceId", null);
    }

    private static HashMap<String, Object> status(ConnectionErrorType type) {
        // Local failures are shaped like server answers that hold only a status, so error() and
        // the parsers handle both alike; the parsers then return empty lists.
        HashMap<String, Object> answer = new HashMap<String, Object>();
        answer.put("status", type.name());
        return answer;
    }

    private ConnectionError error(HashMap<String, Object> answer) {
        // The status string must be the name of a ConnectionErrorType constant.
        ConnectionError error = getErrorFactory().getError(ConnectionErrorType.valueOf((String) answer.get("status")));
        // A server message, when present as a string, is attached to the error.
        if (answer.get("message") instanceof String) {
            error.setAditionalMessage((String) answer.get("message"));
        }
        return error;
    }

    /**
     * @return the parameters given as names and values, without the null values; lists are
     * joined with commas.
     */
    private static Map<String, String> params(Object... namesAndValues) {
        // LinkedHashMap keeps the argument order, which is also the order of the form.
        Map<String, String> params = new LinkedHashMap<String, String>();
        // Arguments come in name, value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException. Example: params("limit", 1, "from", null, "ids", [a, b])
        // gives {limit=1, ids=a,b}.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            if (value != null) {
                params.put((String) namesAndValues[i], value instanceof Collection ? TextUtils.join(",", (Collection<?>) value) : String.valueOf(value));
            }
        }
        return params;
    }

    private static Long seconds(Date date) {
        // Example: 1234567 ms gives 1234, since integer division drops the sub-second part; null
        // stays null, so params() drops it.
        return date == null ? null : date.getTime() / 1000L;
    }

    private static List<HashMap<String, Object>> maps(HashMap<String, Object> answer, String key) {
        // A missing key gives an empty list, so the parsing loops run zero times on failed
        // answers.
        return CollectionsUtils.optHashMapListFromMap(answer, key, new ArrayList<HashMap<String, Object>>());
    }

    private ArrayList<IssueInfo> issues(HashMap<String, Object> answer) {
        ArrayList<IssueInfo> issues = new ArrayList<IssueInfo>();
        for (HashMap<String, Object> issue : maps(answer, "issues")) {
            // Each issue carries the application id.
            issues.add(new IssueInfo(issue, _applicationId));
        }
        return issues;
    }

    private List<TitleInfo> titles(HashMap<String, Object> answer) {
        List<TitleInfo> titles = new ArrayList<TitleInfo>();
        for (HashMap<String, Object> title : maps(answer, "titles")) {
            titles.add(new TitleInfo(title, _applicationId));
        }
        return titles;
    }

    private IssueInfo issue(HashMap<String, Object> answer) {
        HashMap<String, Object> issue = CollectionsUtils.optHashMapFromMap(answer, "issue", null);
        return issue == null ? null : new IssueInfo(issue, _applicationId);
    }

    private SourceInfo source(HashMap<String, Object> answer, IssueInfo issue) {
        HashMap<String, Object> source = CollectionsUtils.optHashMapFromMap(answer, "source", null);
        // Both maps are needed, because the source is tied to the issue's id.
        return source == null || issue == null ? null : new SourceInfo(source, _applicationId, issue.getId());
    }

    private static List<ProductInfo> products(HashMap<String, Object> answer) {
        List<ProductInfo> products = new ArrayList<ProductInfo>();
        for (HashMap<String, Object> product : maps(answer, "products")) {
            products.add(new ProductInfo(product));
        }
        return products;
    }

    private static List<CategoryInfo> categories(HashMap<String, Object> answer, String key) {
        List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
        // The key differs by caller: "categories" for category lookups, "subcategories" for
        // category items.
        for (HashMap<String, Object> category : maps(answer, key)) {
            categories.add(new CategoryInfo(category));
        }
        return categories;
    }
}
