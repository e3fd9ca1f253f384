package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnStoreModelInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SearchIssuesListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.StoreElementInfo;
import com.ralvavan.dp.connection.model.StoreModelInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSearchIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitStoreModelListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.StoreElement;
import com.ralvavan.dp.kioskkit.model.StoreModel;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.push.PushListenersManager;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.store.push.notification.IPushNotificationListenerCreator;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.LocationUtils;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs connection requests through executeDPConnectionTask, stores what they return and reports
 * results to the kiosk listeners. Push subscription state is tracked with an in-progress flag and
 * a single waiting listener.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Static and mutable, so it switches debug logging for every instance at once.
     */
    public static boolean LOG_ENABLE = false;
    private ControllerIssueRequestType _issueRequest;
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;
    private Context _context;
    private List<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;
    private List<KioskKitSearchIssuesListener> _kioskKitSearchIssuesListeners;
    private PushManager _pushManager;
    /**
     * Set and cleared from callbacks as well as from callers. isPushNotificationRequestProgressing
     * reads it to decide whether to notify its listener now.
     */
    private AtomicBoolean _isPushNotificationSubscribing;
    private ConnectionHelper _connectionHelper;
    private ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Requests for push routine update, subscribes to new notification's channels
     *
     * @param channels new channels to subscribe
     */

    public void requestPushChannelUpdate(final List<String> channels, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                KioskKitController.this._connectionHelper.updateNotificationsChannels(channels, new OnNotificationSubscribedListener() {
                    @Override
                    public void onNotificationSubscribed(ConnectionError error) {
                        // Success is signalled by an error whose type is NoError. Every other type
                        // is passed to the listener as a failure.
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
        // Every branch below ends in performPushNotificationRequestProgressingCompleted, which
        // clears this flag again. It is set first so that isPushNotificationRequestProgressing
        // holds back its listener until the unsubscription has finished, whichever way it ends.
        this._isPushNotificationSubscribing.set(true);
        if (this._pushManager != null) {
            String registerId = loadPushRegistrationId();

            // An empty or null stored registration id is treated as already unsubscribed. The
            // listener gets completed without contacting the push service or the server.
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

                        // The server unsubscription is chained after the device unregistration has
                        // completed. If unregistration fails, the server is never asked.
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                KioskKitController.this._connectionHelper.unsubscribeToNotifications(new OnNotificationUnsubscribedListener() {
                                    @Override
                                    public void onNotificationUnsubscribed(ConnectionError error) {
                                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                            // The stored id is cleared only after the server
                                            // confirms. On a server error it is kept, so a later
                                            // call goes through the full unregister path again.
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
                if (kioskKitPushNotificationsUnsubscriptionListener != null) {
                    kioskKitPushNotificationsUnsubscriptionListener.onPushNotificationsUnsubscriptionCompleted();
                }
                performPushNotificationRequestProgressingCompleted();
            }
        } else {
            // Without a push manager, unsubscription always fails with BadMarketPlaceError.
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
        LocationUtils.getCurrentLocationWithNetwork(this._context, new LocationUtils.GetCurrentLocationListener() {
            @Override
            public void onGetCurrentLocationFailed() {
                // When no location can be obtained, the server is not contacted and the listener
                // gets LocationUnavailable.
                ConnectionError error = ConnectionErrorFactory.getInstance(KioskKitController.this._context).getError(ConnectionError.ConnectionErrorType.LocationUnavailable);
                if (kioskKitPushNotificationsUpdateListener != null) {
                    kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                }
            }

            @Override
            public void onGetCurrentLocation(final Location location) {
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
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A null location is what turns this update into a cancellation of location-based
                // notifications.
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
        // Only one waiting listener is kept, so a second call replaces the first before it is
        // notified. If no request is in flight, the listener is notified at once.
        this._kioskKitPushNotificationsRequestProgressingListener = kioskKitPushNotificationsRequestProgressingListener;
        if (!this._isPushNotificationSubscribing.get()) {
            performPushNotificationRequestProgressingCompleted();
        }
    }


    private void performPushNotificationRequestProgressingCompleted() {
        if (this._kioskKitPushNotificationsRequestProgressingListener != null) {
            this._kioskKitPushNotificationsRequestProgressingListener.onPushNotificationsRequestProgressingCompleted();
            // The listener is dropped after it is called, so each registration is notified at most
            // once.
            this._kioskKitPushNotificationsRequestProgressingListener = null;
        }
        // The flag is cleared even when no listener is waiting, so a later
        // isPushNotificationRequestProgressing call completes immediately.
        this._isPushNotificationSubscribing.set(false);
    }


    /**
     * Adds a new class to a PushNotificationListener list
     */
    public boolean addPushNotificationListenerCreator(Class<? extends IPushNotificationListenerCreator> pushNotificationListenerCreator) {
        boolean isListenerAdded = false;
        // Creators are added only when a push manager exists. Otherwise false is returned and
        // nothing is registered.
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
        boolean isListenerRemoved = false;
        // Without a push manager nothing is removed and false is returned.
        if (this._pushManager != null) {
            isListenerRemoved = PushListenersManager.removePushNotificationListenerCreator(this._context, pushNotificationListenerCreator);
        }
        return isListenerRemoved;
    }


    /**
     * Requests for featured items by key and locale
     */
    public void requestFeaturedItems(@Nullable String key, @Nullable String locale, @Nullable final KioskKitFeaturedItemListener featuredItemListener) {
        // A null or empty key falls back to the default featured item key.
        String finalKey = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;
        final String featuredKey = finalKey;
        // A null or empty locale falls back to the device language code, for example "fr" on a
        // device set to French.
        final String finalLocale = TextUtils.isEmpty(locale) ? Locale.getDefault().getLanguage() : locale;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                KioskKitController.this._connectionHelper.getFeaturedItems(featuredKey, finalLocale, new FeaturedItemInfoListener() {
                    @Override
                    public void onFeaturedItemsRetrieved(@NonNull String key, @NonNull String locale, @NonNull List<FeaturedItemInfo> featuredItemInfoList, @NonNull ConnectionError error) {
                        // The list is created before the error check, so the listener always
                        // receives a non-null list, which is empty on failure.
                        final List<FeaturedItem> featuredItemList = new ArrayList<FeaturedItem>();
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            for (FeaturedItemInfo featuredItemInfo : featuredItemInfoList) {
                                featuredItemList.add(new FeaturedItem(featuredItemInfo));
                            }

                            // Stored items for the key reported by the callback are deleted before
                            // the new ones are saved, so the stored set is replaced rather than
                            // merged. On failure nothing is deleted and the earlier items stay.
                            deleteFeaturedItems(key);
                            saveFeaturedItems(featuredItemList);
                        }

                        if (featuredItemListener != null) {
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
                // With an empty key or locale nothing is requested and no listener is notified.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(locale)) {
                    KioskKitController.this._connectionHelper.getFeaturedItemsWithKey(key, locale, new OnConnectionHelperFeaturedItemsListener() {
                        @Override
                        public void onGetFeaturedItems(List<com.ralvavan.dp.connection.model.FeaturedItem> result, ConnectionError error) {
                            if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                                // An empty result is not saved, so items stored earlier for this
                                // key and locale are kept. Listeners are still notified below.
                                if (result.size() > 0) {
                                    saveFeaturedItems(key, locale, result);
                                }
                            }

                            // Every registered featured items listener is notified, whatever the
                            // outcome.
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
                // With an empty key or locale the request is skipped and the given listener is
                // never called.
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
                // The store model is always requested in the device language; no locale can be
                // passed in.
                KioskKitController.this._connectionHelper.getStoreModel(storeModelKey, Locale.getDefault().getLanguage(), new OnStoreModelInfoRetrievedListener() {
                    @Override
                    public void onStoreModelInfoRetrieved(StoreModelInfo storeModelInfo, HashMap<String, Object> dataInfos, ConnectionError error) {
                        // The listener receives a null model whenever the request failed.
                        StoreModel storeModel = null;
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            storeModel = new StoreModel(storeModelInfo);

                            List<StoreElement> storeElementsToSave = new ArrayList<StoreElement>();
                            for (StoreElementInfo storeElementInfo : storeModelInfo.getElements()) {
                                // Each element is built with the new model it belongs to.
                                storeElementsToSave.add(new StoreElement(storeModel, storeElementInfo));
                            }

                            // This receives the freshly retrieved info and runs before either
                            // save.
                            clearDifferencesForStoreElements(storeModelInfo);

                            saveStoreModel(storeModel);
                            saveStoreElements(storeElementsToSave);

                        }

                        if (storeModelListener != null) {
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
        // A null or empty term does nothing, and no listener is called.
        if (!TextUtils.isEmpty(searchTerm)) {
            // Online, the server is searched and the results are stored. Offline, only stored
            // issues are searched, and listeners are told NoError.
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

                                            // Stored titles are put in a map so each issue's title
                                            // is looked up by its title bundle id.
                                            HashMap<String, Title> titles = titleListToHashmap(KioskKitController.this.getTitles());
                                            Set<String> skus = new HashSet<String>();
                                            List<Source> sourcesToSave = new ArrayList<Source>();
                                            Gson gson = new Gson();
                                            for (IssueInfo issueInfo : searchIssuesInfo) {
                                                // Issues whose title bundle id has no stored title
                                                // are skipped. They are neither saved nor reported
                                                // to listeners.
                                                Title title = titles.get(issueInfo.getTitleBundleId());
                                                if (title != null) {
                                                    Issue issue = Issue.getIssueFromIssueInfo(issueInfo, title);
                                                    if (issue != null) {
                                                        issuesToSave.add(issue);
                                                        for (SourceInfo sourceInfo : issueInfo.getSourceInfos()) {
                                                            sourcesToSave.add(new Source(issue, sourceInfo));
                                                        }
                                                        // Only non-empty SKUs are collected. The set drops
                                                        // duplicates before the price update.
                                                        if (!TextUtils.isEmpty(issue.getSku())) {
                                                            skus.add(issue.getSku());
                                                        }
                                                    }
                                                }
                                            }

                                            // This receives every retrieved issue, including those
                                            // skipped above for lack of a title.
                                            clearDifferencesForSources(searchIssuesInfo);

                                            saveIssues(issuesToSave);
                                            saveSources(sourcesToSave);

                                            // Prices are updated on the background thread, after
                                            // the issues and sources have been saved.
                                            KioskKitProductController.getInstance().updatePricesForIssues(KioskKitController.this._context, skus);

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void result) {
                                            super.onPostExecute(result);
                                            // For year and month requests, successful search
                                            // results are stored but not broadcast. The failure
                                            // branch below notifies listeners whatever the request
                                            // type.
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
                                    for (KioskKitSearchIssuesListener listener : KioskKitController.this._kioskKitSearchIssuesListeners) {
                                        // On a server error listeners receive a null list, not an
                                        // empty one.
                                        listener.onIssuesWithSearchTermRetrieved(null, searchTerm, error);
                                    }
                                }
                            }
                        });
                    }
                };

                executeDPConnectionTask(task);
            } else {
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
                            // The offline search always reports NoError, even when nothing
                            // matches.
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
        // The term must not be null. It is split on spaces only, and repeated spaces produce no
        // empty words: "sea  life" gives "sea" and "life".
        StringTokenizer tokens = new StringTokenizer(searchTerm, " ");
        List<String> stringArray = new ArrayList<String>();
        while (tokens.hasMoreElements()) {
            String resultString = tokens.nextElement().toString();
            if (!TextUtils.isEmpty(resultString)) {
                stringArray.add(resultString);
            }
        }

        // A term made only of spaces yields no words, so every stored issue is returned.
        List<Issue> allIssue = this.getAllIssues();
        for (Issue issue : allIssue) {
            boolean isTrue = true;
            // The words are combined with AND. An issue is dropped when any word fails
            // resultIssue, unless an equal issue is already in the results.
            for (String string : stringArray) {
                if (!resultIssue(issue, string)) {
                    if (!searchResultIssue.contains(issue)) {
                        isTrue = false;
                    }
                }
            }
            if (isTrue) {
                searchResultIssue.add(issue);
            }
        }
        return searchResultIssue;
    }
}
