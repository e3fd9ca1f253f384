package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZavePart;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Receives ConnectionHelper callbacks, stores their results through the data controller, and
 * relays them to the kiosk kit listener lists. Every relay goes through sHandler.post, so
 * listeners run on that handler's thread after the caller returns, even when the event is raised
 * inside doInBackground.
 */
public final class KioskKitController implements ConnectionListener, DemoListener,
        OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Indicate if logs will be showed in the application or not
     */
    public static boolean LOG_ENABLE = false;

    /**
     * This handler is shared by all instances and is the only route by which listener callbacks
     * are delivered.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    private Context _context;

    private List<KioskKitControllerListener> _kioskKitControllerListeners;
    private List<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;
    private List<KioskKitConnectionListener> _kioskKitConnectionListeners;

    private KioskKitDataController _dataController;
    private ConnectionHelper _connectionHelper;

    /**
     * These two fields choose the date filter applied after issues are saved: by year, by month,
     * or no filter for any other value.
     */
    private ControllerIssueRequestType _issueRequest;
    private Date _issueRequestDate;


    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * These fields hold the pending account-link data. onAccountLinked clears all three once the
     * link result arrives.
     */
    private ConnectionHelper.AccountConnectionType _connectionTypeTmp;
    private String _userMailTmp;
    private String _passwordTmp;
    private List<KioskKitTitlesListener> _kioskKitTitlesListeners;

    /**
     * Call the {@link KioskKitControllerListener#onLoginFailed(KioskKitController, ConnectionError)} function for all listeners
     *
     * @param connectionError error which occurred
     */
    private void performLoginFailed(final ConnectionError connectionError) {
        // Posting defers the loop. A listener added or removed before the runnable runs will be
        // included in the iteration or left out of it accordingly.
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
        // This is called from doInBackground, so the post is what moves the callback off the
        // background thread.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (KioskKitControllerListener kioskKitControllerListener1 : _kioskKitControllerListeners) {
                    kioskKitControllerListener1.canRemoveDataForIssue(removedIssues);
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
                    // Account lookup listeners see only a found or not-found flag. Any error other
                    // than NoError counts as not found, and its details are dropped.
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

    @Override
    public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            // An empty issue list from a successful call is reported as NoIssuesError. Listeners
            // then get onError and never get onIssueListUpdated.
            if (allIssues.size() != 0) {
                BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        Title title = getTitleWithId(titleId);
                        updateIssuesInDatabase(title, allIssues, true);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        // _issueRequest and _issueRequestDate are read when the save finishes, not
                        // when the reply arrived. A request changed in between decides which
                        // filter is applied.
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
                        // Only issues that are both acquired and in the library, and whose title
                        // is already stored locally, are saved. Any other issue is skipped
                        // silently and does not count as a match against the local library.
                        if (issueInfo.isAcquired() && issueInfo.isInLibrary()) {
                            Title title = titles.get(issueInfo.getTitleBundleId());
                            if (title != null) {
                                Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title);
                                if (issue != null) {
                                    issuesFinalToSave.add(issue);
                                    for (SourceInfo sourceInfo : issueInfo.getSourceInfos()) {
                                        sourcesFinalToSave.add(new Source(issue, sourceInfo));
                                    }

                                    for (Issue localIssue : localUserLibraryIssues) {
                                        if (issue.getId().equalsIgnoreCase(localIssue.getId())) {
                                            // The break is required, not just an early exit:
                                            // removing from the list while the for-each loop is
                                            // still running would throw
                                            // ConcurrentModificationException on the next step.
                                            // Ids are matched ignoring case, and only the first
                                            // matching local issue is removed.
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

                    saveIssues(issuesFinalToSave);
                    saveSources(sourcesFinalToSave);

                    // Whatever is still in localUserLibraryIssues was in the local library but
                    // absent from the server reply. Each one is reloaded by id, flagged as no
                    // longer in the library, saved, and then offered to listeners for data
                    // removal.
                    if (localUserLibraryIssues.size() > 0) {
                        final List<Issue> issuesToRemove = new ArrayList<Issue>();
                        for (final Issue issueToRemoveFromLibrary : localUserLibraryIssues) {
                            final Issue issue = getIssue(issueToRemoveFromLibrary.getId());
                            issue.setInLibrary(false);
                            issuesToRemove.add(issue);
                        }

                        saveIssues(issuesToRemove);
                        performRemoveListIssue(issuesToRemove);
                    }


                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // Unlike onAllIssuesFinished, performIssueListUpdated is called here only in
                    // the default case. For year and month requests, the refresh is left to
                    // updateIssueInDate.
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
            // On failure the server error is not forwarded. Listeners always receive a
            // NoIssuesError instead.
            performError(_connectionErrorFactory
                    .getError(ConnectionError.ConnectionErrorType.NoIssuesError));
        }
    }

    @Override
    public void onAddInUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {
        // The library is requested again whatever the error, so local state follows the server
        // after every add attempt.
        requestUserLibrary();
    }

    @Override
    public void onRemoveFromUserLibraryIssuesFinished(List<String> userLibraryIssueIds, ConnectionError error) {
        // As with adding, the library is reloaded whatever the error.
        requestUserLibrary();
    }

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

    @Override
    public void onUserSubscriptionsFinished(final String titleId, final List<ProductInfo> newUserSubscriptions, final ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {

            BaseAsyncTask<Void, Void, Void> saveSubscriptions = new BaseAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Title currentTitle = getTitleWithId(titleId);
                    // Every product id of this title is removed from the subscribed set before the
                    // new ones are added. A subscription dropped on the server therefore
                    // disappears locally. Products of other titles are left alone.
                    List<Product> titleProductsList = currentTitle.getProducts();
                    for (Product titleProduct : titleProductsList) {
                        _connectionHelper.getUserData().getSubscribedProducts().remove(titleProduct.getId());
                    }

                    for (ProductInfo newUserSubscriptiontitleInfo : newUserSubscriptions) {
                        _connectionHelper.getUserData().getSubscribedProducts().add(newUserSubscriptiontitleInfo.getProductId());
                    }
                    // The user data is saved before the product rows are updated, and both happen
                    // before subscription listeners are notified in onPostExecute.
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

        // The mail is captured before the pending credentials are cleared, so listeners still
        // receive it. The credentials are cleared whether linking succeeded or failed.
        final String userMail = _userMailTmp;

        // On success, login completion is announced and titles are requested before listeners hear
        // about the link itself.
        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
            performLoginCompleted();
            requestAllTitles();
        }

        _userMailTmp = null;
        _passwordTmp = null;
        _connectionTypeTmp = null;

        performAccountLinked(userMail, error);
    }

    @Override
    public void onAccountUnlinked(ConnectionError error) {
        // Local acquired issues and subscribed products are reset only after a successful unlink.
        // Listeners are told the outcome either way.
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
        // Listeners are notified only when at least one row changed. A reset with nothing to
        // change stays silent.
        if(itemUpdateCount > 0){
            performIssueListUpdated();
        }
    }

    private void resetAllSubscribedProducts(){
        int count = _dataController.getProductDao().delete("isSubscribed", Boolean.valueOf(true));
        if(LOG_ENABLE) {
            Log.i("KioskKitController", count + " deleted products");
        }
        // Products flagged as subscribed are deleted, not updated. Subscription listeners are told
        // only when at least one row was removed.
        if(count > 0){
            performSubscriptionsUpdated();
        }
    }

    public Context getContex() {
        return _context;
    }

    protected boolean addProductToCurrentAccount(PurchaseData purchaseData, KioskKitPurchaseListener purchaseListener) {
        boolean requestlaunch = false;
        final String requestId = purchaseData.getRequestId();

        // Having neither receipt nor signature marks a test purchase. The issue is added without
        // proof of purchase, yet the method still returns false.
        if (purchaseData.getReceipJson() == null
                && purchaseData.getSignature() == null) {
            Log.i("KioskKitController", "inapp google test");
            if (purchaseData.getIssueId() != null) {
                this.addIssue(purchaseData.getIssueId(), null, null, purchaseData.getApiVersion(), purchaseData.isSandboxMode(), this.createOnIssueAddedListener(requestId, purchaseListener, true));
            }
        } else if (purchaseData.getSubscriptionId() != null
                && purchaseData.getTitleId() != null) { // add a subscription

            Log.i("KioskKitController", "inapp addsubscripion");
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

        // This is true only when a request carrying a receipt or signature was sent.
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

        if (LOG_ENABLE) {
            Log.d("KioskKitController", "addIssue =>");
            Log.d("KioskKitController", "issueID = " + issueID);
            Log.d("KioskKitController", "receipJson set = " + (receipJson != null));
            Log.d("KioskKitController", "signature set = " + (signature != null));
        }

        // The work is handed to executeDPConnectionTask rather than run inline. It goes through
        // ConnectionHelper.getInstance(_context) instead of the _connectionHelper field.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ConnectionHelper.getInstance(_context).addIssueToCurrentAccount(issueID, receipJson, signature, apiVersion, isSandboxMode, onIssueAddedListener);
            }
        };

        executeDPConnectionTask(task);

    }

    private OnSubscriptionAddedListener createOnSubscriptionAddedListener(final KioskKitPurchaseListener purchaseListener){
        return new OnSubscriptionAddedListener() {
            @Override
            public void onSubscriptionAdded(String titleId, String productId,
                                            ConnectionError error, final String requestId) {

                // Only success has an effect here. On failure, purchaseListener receives neither
                // onPurchaseCompleted nor onPurchaseFailed.
                if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                    // The subscription is marked valid before issues are requested and before
                    // subscription listeners are notified.
                    _connectionHelper.getUserData().setSubscriptionValid(productId, true);

                    KioskKitIssuesListener kioskKitIssuesListener = new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                            performIssueListUpdated();
                        }
                    };


                    // The issue refresh for the title only triggers onIssueListUpdated when it
                    // completes, and that is independent of the purchase callback below.
                    requestIssuesForTitleWithId(titleId, kioskKitIssuesListener);
                    clearSubscriptionPurchasing(productId);
                    performSubscriptionsUpdated();

                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseCompleted(requestId, productId);
                    }
                }
            }
        };
    }

    private OnIssueAddedListener createOnIssueAddedListener(final String requestId, final KioskKitPurchaseListener purchaseListener, final boolean errorMessageAlreadyShown){
        return new OnIssueAddedListener() {
            // Inside this callback, requestId refers to the callback's own parameter. The
            // requestId passed to createOnIssueAddedListener is shadowed and not used here.
            @Override
            public void onIssueAdded(final String issueId, final ConnectionError error,
                                     final String requestId) {

                BaseAsyncTask<Void, Void, Issue> issueAddedAsyncTask = new BaseAsyncTask<Void, Void, Issue>() {
                    @Override
                    protected Issue doInBackground(Void... params) {
                        Issue issue = getIssue(issueId);
                        if (issue != null) {
                            // The buying flag is cleared on both success and failure, but acquired
                            // is set only on success. If the issue is not stored locally, nothing
                            // is saved, yet the listener is still notified.
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                issue.setAcquired(true);
                            }
                            issue.setBuying(false);

                            saveIssue(issue);
                        }

                        return issue;
                    }

                    @Override
                    protected void onPostExecute(Issue result) {
                        super.onPostExecute(result);

                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseCompleted(requestId, issueId);
                            }
                            performIssueListUpdated();
                        } else {
                            if (purchaseListener != null) {
                                // errorMessageAlreadyShown is passed through unchanged, so the
                                // listener can decide whether to show its own message.
                                purchaseListener.onPurchaseFailed(requestId, error, errorMessageAlreadyShown);
                            }
                        }
                    }
                };

                issueAddedAsyncTask.submit();

            }
        };
    }
}
