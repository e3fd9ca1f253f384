package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The controller receives connection, demo, initialization and library-issue callbacks. It routes
 * purchases, subscriptions, price lookups and transaction restores between the in-app store and
 * the connection helper.
 */
public final class KioskKitController
        implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    // The folder name where featured items are cached
    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";

    /**
     * This handler is static, so every controller instance posts its restore callbacks to the same
     * handler.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();


    // Handle restore transation synchronization
    private Object _restoreInProgressLock = new Object();
    private AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;
    private ConnectionError _restoreConnectiontError = null;

    private Context _context;
    private KioskKitDataController _dataController;
    private InAppManager _inAppManager;
    private PushManager _pushManager;

    private ConnectionErrorFactory _connectionErrorFactory;
    private ConnectionHelper _connectionHelper;

    /**
     * Get featured items associated to the current app
     *
     * @param key the featured item key, the default key is used when null or empty
     * @return non null list of Featured Item
     */
    @NonNull
    public List<FeaturedItem> getFeaturedItems(@Nullable String key) {
        // A null or empty key falls back to the default featured item key, and the results are
        // ordered by the "index" field.
        key = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;
        final HashMap<String, Object> equalsCond = new HashMap<>();
        equalsCond.put("key", key);
        // Synchronized on the datacontroller.
        synchronized (_dataController) {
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
            return _dataController.getFeaturedItemDao().query(null, "id", true, -1L, -1L);
        }
    }

    private void deleteFeaturedItems(@Nullable String key) {
        key = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;
        ArrayList<Object> orCond = new ArrayList<>();
        orCond.add(key);
        // Synchronized on the datacontroller.
        synchronized (_dataController) {
            // This removes every featured item row whose key equals the given or default key.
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
        Gson gson = new Gson();
        String jsonString = gson.toJson(featuredItem);

        String keyName = sectionId + "_" + languageCode;
        SharedPreferences preferences = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The preference key combines the cache name, section and language. For example, section
        // "s1" with language "en" is stored under "featured-V2-s1_en". getFeaturedItemsForKey must
        // build the same key. FEATURED_ITEM_CACHE_FOLDER_NAME is public and not final, so changing
        // it at runtime hides previously saved lists.
        editor.putString(KioskKitController.FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + keyName, jsonString);
        // commit writes synchronously, so the list can be read back as soon as this returns.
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
        List<com.ralvavan.dp.connection.model.FeaturedItem> featuredCells = new ArrayList<com.ralvavan.dp.connection.model.FeaturedItem>();
        String keyName = sectionId + "_" + languageCode;

        SharedPreferences preferences = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        String jsonString = preferences.getString(KioskKitController.FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + keyName, null);
        // When nothing has been saved for the key, an empty list is returned rather than null.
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
        boolean canRetrievePrices = false;
        // A missing in-app manager means prices are reported as unavailable.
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
        ConnectionError result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoError);
        String sku = null;
        // A free issue keeps a null sku. That sends it down the direct add-to-account branch and
        // never through the in-app store.
        if (!issue.isFree()) {
            sku = issue.getSku();
        }
        // Connectivity is checked before anything else, so even free issues fail offline. The
        // failure is posted to the UI handler, which means the listener fires after this method
        // has already returned NoConnectionError.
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
                    _connectionHelper.addIssueToCurrentAccount(issue.getId(), "", "", "", false,
                            createOnIssueAddedListener(null, kioskKitPurchaseListener, true));
                }
            };

            executeDPConnectionTask(task);
        } else if (issue.isAcquirableViaSubscription()) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    _connectionHelper.addSelectedIssueToCurrentAccount(issue.getId(), issueFields, createOnIssueAddedListener(null,
                            kioskKitPurchaseListener, true));
                }
            };

            executeDPConnectionTask(task);
        } else if (isTester()) {
            DialogUtils.showSimpleQuestionDial(c, 0,
                    _context.getString(R.string.afdpkk_buy_test_issue),
                    _context.getString(R.string.afdpkk_you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__),
                    _context.getString(R.string.yes), _context.getString(R.string.no),
                    new DialogUtils.SimpleQuestionListener() {

                        @Override
                        public void dialogResponse(boolean response, Object tag) {
                            if (response) {
                                _connectionHelper.addIssueToCurrentAccount(issue.getId(), null, null, null, false,
                                        createOnIssueAddedListener(null, kioskKitPurchaseListener, true));
                            } else {
                                // Go through the in-app store
                                sendRequestToInAppBillingInterface(issue, kioskKitPurchaseListener);
                            }
                        }

                        @Override
                        public void dialogCancelled(Object tag) {
                            final ConnectionError userCancelError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    // A cancelled dialog reports UserCancelNoError with false as
                                    // the last argument. The other failure paths here pass true.
                                    kioskKitPurchaseListener.onPurchaseFailed(null, userCancelError, false);
                                }
                            };
                            Handler uiHandler = SafeHandler.getInstance().createUIHandler();
                            uiHandler.post(task);
                        }
                    });
        } else {
            // Only this path returns the store request's own result, ActionFailedError when no
            // in-app manager exists. The tester path returns NoError whatever the user chooses.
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
        final HashMap<String, String> developerPayload = new HashMap<String, String>();
        // The payload ties the purchase to the issue and its title, so issue.getTitle() must not
        // be null here.
        developerPayload.put("issueId", issueId);
        developerPayload.put("titleId", issue.getTitle().getId());
        final InnAppIssueValidator validator = new InnAppIssueValidator(issueId, purchaseListener);
        if (_inAppManager != null) {
            final Issue currentIssue = issue;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The issue is marked as buying and saved on a background thread before the
                    // purchase request is sent.
                    currentIssue.setBuying(true);
                    saveIssue(currentIssue);
                    _inAppManager.requestPurchase(sku, InAppManager.InAppItemType.inapp, developerPayload, validator);
                    return null;
                }
            }.execute();
        } else {
            // Without an in-app manager the failure is both returned and posted to the UI handler,
            // so the listener still hears about it asynchronously.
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
        // A null titleId falls back to the first title, which requires getTitles() to be
        // non-empty.
        final String finalTitleId = (titleId == null ? getTitles().get(0).getId() : titleId);
        if (TextUtils.isEmpty(sku)) {
            // An empty sku means the subscription is added directly to the account. No
            // connectivity check or store request happens on this path.
            addSubscription(subscriptionId, finalTitleId, "", "", "", false, kioskKitPurchaseListener);
        } else {
            if (!Internet.checkInternetConnection(_context)) {
                result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
                // Unlike buyIssue, failures here call the listener synchronously on the caller's
                // thread before the method returns.
                kioskKitPurchaseListener.onPurchaseFailed(null, result, true);
            } else {
                final HashMap<String, String> developerPayload = new HashMap<String, String>();
                developerPayload.put("subscriptionId", product.getId());
                developerPayload.put("titleId", product.getTitle().getId());
                // The validator receives finalTitleId, while the payload above records the
                // product's own title id.
                final InnAppSubscriptionValidator subscribeValidator = new InnAppSubscriptionValidator(subscriptionId,
                        finalTitleId, kioskKitPurchaseListener);
                if (_inAppManager != null) {
                    _inAppManager.requestPurchase(sku, InAppManager.InAppItemType.subs, developerPayload, subscribeValidator);
                } else {
                    result = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                    result.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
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

        // The flag is set before any branch runs. Every branch, including the missing-store and
        // unsupported-store paths, clears it before reporting onAllTransactionsRestored.
        _isTransactionsRestoring.set(true);

        if (_inAppManager != null) {
            if (_inAppManager.isRestoreTransactionsEnabled()) {
                _inAppManager.requestRestoreTransactions(new InAppManager.InAppBillingRestoreListener() {

                    @Override
                    public void onTransactionsRestored(final List<TransactionData> transactions) {
                        BaseAsyncTask<Void, Void, Void> restoreAsyncTask = new BaseAsyncTask<Void, Void, Void>() {

                            // Asynchrone restore transactions
                            @Override
                            protected Void doInBackground(Void... paramArrayOfParams) {
                                // This is set to NoError before the retrieved notification so the
                                // listener sees success. initRestoreSync sets it to NoError again
                                // for the loop.
                                _restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError);

                                // Inform all transactions retrieved
                                performAllTransactionsRetrieved(restoreTransactionsListener, transactions, _restoreConnectiontError);

                                // An empty list is not restored. It ends with
                                // NoTransactionsToRestore, which onPostExecute passes to the
                                // listener as the final result.
                                if (transactions.size() == 0) {
                                    // no transactions to retore
                                    _restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoTransactionsToRestore);
                                } else {
                                    // Init synchronisation object
                                    OnTransactionRestoredListener restoreSynchronous = new OnTransactionRestoredListener() {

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
                                        // The index is captured before the restore call because
                                        // the restored callback increments
                                        // _restoreTransactionIndex. The progress callback must
                                        // report the position of this transaction, not the next
                                        // one.
                                        final int currentTransactionIndex = _restoreTransactionIndex;
                                        final TransactionData transaction = transactions.get(_restoreTransactionIndex);
                                        restoreTransaction(transaction.getReceipJson(), transaction.getSignature(), transaction.getApiVersion(),
                                                transaction.isSandboxMode(), restoreSynchronous);


                                        // Wait until the current transaction is restored
                                        waitRestoreTransactionSync();

                                        // If connectionError is NoError, continue restore transaction
                                        if (_restoreConnectiontError.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                            // Progress is reported only after a successful
                                            // restore. A failed transaction stops the loop, and
                                            // its error reaches the listener through
                                            // onPostExecute.
                                            performTransactionRestoring(restoreTransactionsListener, transaction, currentTransactionIndex, _restoreTransactionTotal);
                                        }
                                    }
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                // Titles are requested again after restoring, and only then is the
                                // restoring flag cleared and the final result reported. The result
                                // is whatever error stopped the loop, or NoError.
                                requestAllTitles();

                                _isTransactionsRestoring.set(false);
                                performAllTransactionsRestored(restoreTransactionsListener, _restoreConnectiontError);
                            }

                        };
                        restoreAsyncTask.submit();
                    }


                    @Override
                    public void onTransactionsFailed(int ignored, String message) {
                        // The store's code and message are dropped. The listener always receives a
                        // plain ActionFailedError.
                        ConnectionError transactionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);

                        _isTransactionsRestoring.set(false);
                        performAllTransactionsRestored(restoreTransactionsListener, transactionError);
                    }
                });
            } else {
                // Store can't restore transactions
                ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                connectionError.setAditionalMessage("Can't restore transactions from this market place.");

                _isTransactionsRestoring.set(false);
                performAllTransactionsRestored(restoreTransactionsListener, connectionError);
            }
        } else {
            // No store
            ConnectionError connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType
                    .ActionFailedError);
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
        // A null or empty sku set is answered at once with an empty list and NoError. A missing or
        // price-less store returns an empty list with ActionFailedError. A null listener is
        // allowed on every path.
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
            // The restore loop advances only here, never in the loop itself. Each restored
            // callback moves to the next transaction and records that transaction's outcome. Any
            // error other than NoError ends the loop.
            _restoreTransactionIndex++;

            _restoreConnectiontError = connectionError;

            _restoreInProgressLock.notify();
        }
    }

    public boolean waitRestoreTransactionSync() {
        boolean success = true;
        try {
            synchronized (_restoreInProgressLock) {
                // The index is checked under the same lock that incrTransactionRestoredSync holds.
                // If the callback already ran before this point, the wait is skipped, so its
                // notify is not lost.
                if (_restoreTransactionIndex < _restoreTransactionTotal) {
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
            // This resets the counters for a new run. For example, three transactions start at
            // index 0 with total 3, and the loop ends once three callbacks have incremented the
            // index to 3.
            _restoreTransactionIndex = 0;

            _restoreTransactionTotal = totalTransactions;

            _restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError);
        }
    }

    private void performAllTransactionsRetrieved(
            final KioskKitRestoreTransactionsListener restoreTransactionsListener,
            final List<TransactionData> transactions,
            final ConnectionError connectionError) {
        // Listener callbacks are posted to the shared static handler, not run on the background
        // task's thread. A null listener is tolerated and checked when the runnable runs.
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
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (restoreTransactionsListener != null) {
                    restoreTransactionsListener.onTransactionRestoring(transaction, currentTransactionIndex, restoreTransactionTotal);
                }
            }
        });
    }

    private void refreshSessionData() {
        requestAllTitles();

        // The push location is refreshed only when notifications are subscribed, location use is
        // allowed, and network location is reachable. Its outcome is only logged.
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
        ConnectionError.ConnectionErrorType errorType = errCode.getType();
        // SessionExistError counts as a successful login, so session data is refreshed as for
        // NoError.
        if (errorType == ConnectionError.ConnectionErrorType.NoError
                || errorType == ConnectionError.ConnectionErrorType.SessionExistError) {
            performLoginCompleted();
            refreshSessionData();
        } else {
            performLoginFailed(errCode);
        }

        // The failure has already been reported above. A rejected stored login on a linked account
        // then resets the user data and connects again, which raises this callback once more.
        if ((errorType == ConnectionError.ConnectionErrorType.BadLoginError)
                && (isLinked())) {
            // Stored login rejected: reset the user data and connect again
            resetUserData();
            this.connect();
        }
    }
}
