package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.store.push.PushManager;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.FileUtils;
import com.google.gson.Gson;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller for kiosk requests. Each request runs as a Runnable through executeDPConnectionTask,
 * and results are written to the database inside a BaseAsyncTask's doInBackground. Listeners are
 * called from onPostExecute, so they only see data that has already been saved.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener
{
    /**
     * Static and shared by all instances. It gates only the Log calls in this class.
     */
    public static boolean LOG_ENABLE = false;

    public static boolean MULTI_PART_ACCESS = false;

    private ConnectionHelper _connectionHelper;

    private PushManager _pushManager;

    private Context _context;

    private ConnectionErrorFactory _connectionErrorFactory;

    private AtomicBoolean _isPushNotificationSubscribing;

    /**
     * Passed to both the latest-issue and the paginated issue queries.
     */
    private ConnectionGlobals.IssueAvailability _issueAvailability;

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

                        // Local issue data is rewritten only when the reset succeeded. On failure
                        // the listener gets the error and titles are requested again, while stored
                        // issues keep their acquired flag and read date.
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                        {
                            BaseAsyncTask<Void, Void, Void> saveIssuesAsyncTask = new BaseAsyncTask<Void, Void, Void>()
                            {
                                ArrayList<Issue> _allIssues;

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    // Issues are copied into this task's own list, which is then
                                    // changed in place and handed to both saveIssues and
                                    // performRemoveListIssue.
                                    _allIssues = new ArrayList<>();
                                    _allIssues.addAll(getAllIssues());

                                    // With no stored issues, nothing is saved or removed, but the
                                    // listener is still called and the session is still restarted.
                                    if (_allIssues.size() != 0)
                                    {
                                        for (Issue issue : _allIssues)
                                        {
                                            issue.setAcquired(false);
                                            issue.setReadDate(null);
                                        }
                                        // Every issue is saved with acquired false and no read
                                        // date before the same list is passed to
                                        // performRemoveListIssue.
                                        saveIssues(_allIssues, false);
                                        performRemoveListIssue(_allIssues);
                                    }

                                    return null;

                                }

                                @Override
                                protected void onPostExecute(Void result)
                                {
                                    super.onPostExecute(result);

                                    if (listener != null)
                                        listener.onPurchasesReset(error);

                                    // The order matters: the listener hears of the reset first,
                                    // and only then is the session closed and a new connection
                                    // opened. The reconnect happens only on the success path.
                                    _connectionHelper.closeSession();
                                    connect();
                                }
                            };

                            saveIssuesAsyncTask.submit();
                        }
                        else
                        {
                            if (listener != null)
                                listener.onPurchasesReset(error);
                            // On failure, only the titles are refreshed and the session stays
                            // open.
                            requestAllTitles();
                        }
                    }
                });
            }
        };

        executeDPConnectionTask(task);
    }

    /**
     * Uses the same static MULTI_PART_ACCESS switch as the current source request. The
     * SourceIssueListener is passed straight through, and nothing is saved locally.
     */
    @Deprecated
    public void requestSourceForIssue(@NonNull final String issueId, @Nullable final HashMap<String, Object> alternativeMedia, @Nullable final SourceIssueListener listener)
    {
        Runnable task = new Runnable()
        {
            public void run()
            {
                // MULTI_PART_ACCESS is static and read when the task runs, not when this method is
                // called. It selects "MULTI_PART" or "DEFAULT" for every controller instance.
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
                // The issue id is taken from the Issue object when the task runs.
                _connectionHelper.getSourceFromZaveId(issue.getId(), sourceId, new SourceListener()
                {
                    @Override
                    public void onSourceInfoRetrieved(String issueId, final SourceInfo sourceInfo, final ConnectionError error)
                    {
                        new BaseAsyncTask<Void, Void, Void>()
                        {
                            Source _source;

                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                // On error nothing is saved and _source stays null. The listener
                                // then receives a null source together with that error.
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                                {
                                    _source = new Source(issue, sourceInfo);
                                    saveSource(_source);

                                    try 
                                    {
                                        // The issue's foreign collection is reloaded so that it
                                        // includes the source just saved. A SQLException here is
                                        // only printed. The listener still receives the source
                                        // with a NoError error, and the issue list update still
                                        // fires.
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
                                // The global issue-list update runs only on success and before the
                                // specific listener is called.
                                if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                                {
                                    performIssueListUpdated();
                                }

                                if (sourceListener != null)
                                {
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

    @Deprecated
    public String getThumbUrlForIssue(final String issueId, Point screenSize)
    {
        return _connectionHelper.getImageUrlForIssue(ConnectionGlobals.IssueImageType.AFDPConnectionIssueImageThumb, issueId, screenSize);
    }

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

    public String getUrlForImageTitleWithId(final String zaveImageId, Point screenSize)
    {
        return _connectionHelper.getImageUrlForTitle(zaveImageId, screenSize);
    }

    public String getUrlForImageTitleWithId(final String zaveImageId)
    {
        return _connectionHelper.getImageUrlForTitle(zaveImageId);
    }


    public void requestUserSubscriptionsForTitleId(final String titleId)
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                // A null or empty titleId skips the request, so no callback follows. Results go to
                // this controller as the listener.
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
        Runnable task = new Runnable()
        {
            public void run()
            {
                _connectionHelper.getApplicationUserSubscriptions(new OnApplicationUserSubscriptionsFinishedListener()
                {
                    @Override
                    public void onApplicationUserSubscriptionsFinished(final List<ProductInfo> newUserSubscriptions, final ConnectionError error)
                    {
                        new BaseAsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                /*
                                    Save subscribed product ids in ConnectionHelper UserData
                                 */
                                _connectionHelper.getUserData().getSubscribedProducts().clear();
                                for (ProductInfo newUserSubscriptiontitleInfo : newUserSubscriptions)
                                {
                                    _connectionHelper.getUserData().getSubscribedProducts().add(newUserSubscriptiontitleInfo.getProductId());
                                }
                                // The user data is persisted before the database update, so both
                                // reflect the same list by the time performSubscriptionsUpdated
                                // runs.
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
        // fromDate it is the moment of the call, not the moment the request runs. With a fromDate
        // at 14:30 on some day, the time fields are zeroed and one day is added, giving midnight
        // at the start of the next day. An issue from that same day is therefore excluded.
        final Date nextDay = c.getTime();

        Runnable task = new Runnable()
        {
            public void run()
            {
                // With a null or empty titleId no request is made, and kioskKitIssuesListener is
                // never called.
                if (!TextUtils.isEmpty(titleId))
                {
                    _connectionHelper.getLatestIssueForTitle(titleId, nextDay, _issueAvailability, new AllIssuesListener()
                    {
                        @Override
                        public void onAllIssuesFinished(final String titleId, final List<IssueInfo> allIssues, final ConnectionError error)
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
                                    // The title is read from the database before the error is
                                    // checked, so the listener gets it even on failure.
                                    _currentTitle = getTitleWithId(titleId);

                                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                                    {
                                        // A successful response with no issues is turned into
                                        // NoIssuesError. The listener never sees NoError together
                                        // with an empty list from this path.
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

                                    // When callGlobalListener is true, the global update runs
                                    // before kioskKitIssuesListener.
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
        Runnable task = new Runnable()
        {
            public void run()
            {
                if (!TextUtils.isEmpty(titleId))
                {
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
                                    // Same rule as the latest-issue request: the title is always
                                    // looked up, and an empty successful page becomes
                                    // NoIssuesError.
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

                                    // The instanceof test is false for null, so a null listener
                                    // falls through to the second branch and is skipped. Only a
                                    // paginated listener receives moreToLoad.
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


                        // This three-argument callback has an empty body. Anything delivered here
                        // is neither saved nor passed to kioskKitIssuesListener. Results reach the
                        // caller only through the four-argument overload above.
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
        // new Date(0) is the start of the epoch, the earliest date a Date can hold here, with no
        // extra fields, a limit of 0 and an offset of 0.
        requestIssuesForTitleWithId(titleId, new Date(0),null, kioskKitIssuesListener, callGlobalListener, 0, 0);
    }

    @Deprecated
    public void requestIssuesForTitleWithId(final String titleId, final KioskKitIssuesListener kioskKitIssuesListener)
    {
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
                // An empty issueIds list skips the request, and kioskKitIssuesListener is not
                // called.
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
                                    // Sources are collected first and saved after the issues, so
                                    // every Source refers to an Issue that was saved in the same
                                    // pass.
                                    List<Source> sourcesToSave = new ArrayList<>();

                                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                                    {
                                        if (issues.size() != 0)
                                        {
                                            new Gson();
                                            for (IssueInfo issueInfo : issues)
                                            {
                                                // An IssueInfo that yields a null Issue is skipped
                                                // along with its sources and SKU. Such an issue is
                                                // neither returned nor saved.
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

                                            // If every IssueInfo was skipped, nothing is written.
                                            // The listener still gets NoError with an empty list,
                                            // because NoIssuesError is set only when the response
                                            // itself is empty.
                                            if(! _issuesRetrieved.isEmpty())
                                            {
                                                // clearDifferencesForSources is given the raw
                                                // response, including skipped entries, and runs
                                                // before the new issues and sources are saved.
                                                clearDifferencesForSources(issues);

                                                saveIssues(_issuesRetrieved);
                                                saveSources(sourcesToSave);

                                                // Prices are refreshed only for issues with a
                                                // non-empty SKU. The Set keeps each SKU once even
                                                // when several issues share it.
                                                KioskKitProductController.getInstance().updatePricesForIssues(_context, skus);
                                            }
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
                                    if (kioskKitIssuesListener != null)
                                    {
                                        // currentTitle is the caller's object and is returned
                                        // unchanged. It is not reloaded from the database.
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
        requestPushSubscribe(senderId, null, kioskKitPushNotificationSubscriptionListener);
    }

    /**
     * Registers the app for push notifications with the given {@code senderId}, then subscribes the
     * obtained registration id to the notifications of the titles in {@code titlesIds}. The result
     * is reported through {@code kioskKitPushNotificationSubscriptionListener}.
     */
    public void requestPushSubscribe(@NonNull final String senderId, @Nullable final List<String> titlesIds, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener)
    {
        // The flag is set before any branch. Every path below ends in
        // performPushNotificationRequestProgressingCompleted, including the one where no
        // PushManager exists.
        _isPushNotificationSubscribing.set(true);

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

                    // In tester mode the token file in the external cache directory is deleted on
                    // failure. It is written on success, so the file holds only a token from a
                    // successful registration.
                    if (isTester())
                    {
                        File file = new File(_context.getExternalCacheDir() + File.separator + "push_token.txt");
                        file.delete();
                    }

                    if (kioskKitPushNotificationSubscriptionListener != null)
                    {
                        // The numeric register failure code is mapped to a ConnectionError before
                        // it reaches the listener.
                        ConnectionError error = getPushError(codeError);
                        kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                    }

                    // Reached after the listener has been told of the failure, so the completion
                    // signal always follows the listener call.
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
                        // The file holds the senderId and the registration token in plain text, in
                        // the external cache directory.
                        FileUtils.createSimpleLogFile(_context, _context.getExternalCacheDir() + File.separator + "push_token.txt", "SenderId : " + senderId + "\nToken : " + registerId);
                    }

                    // The server subscription is queued through executeDPConnectionTask rather
                    // than run inside the register callback. It runs the same way as every other
                    // connection request.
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
                                    // The registration id is stored only after the server accepted
                                    // the subscription. A failed subscription leaves any
                                    // previously saved id untouched.
                                    if (error.getType() == ConnectionError.ConnectionErrorType.NoError)
                                    {
                                        savePushRegistrationId(registerId);

                                        if (kioskKitPushNotificationSubscriptionListener != null)
                                        {
                                            kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
                                        }
                                    } else if (kioskKitPushNotificationSubscriptionListener != null)
                                    {
                                        kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                                    }

                                    // This completion call runs on both success and failure of the
                                    // subscription.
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
            // Without a PushManager no registration is attempted. The listener gets
            // BadMarketPlaceError, built from ConnectionErrorFactory.getInstance(_context) and not
            // from the _connectionErrorFactory field.
            if (kioskKitPushNotificationSubscriptionListener != null)
            {
                // The listener is optional here as well. Without one, only the completion signal
                // is sent.
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadMarketPlaceError);
                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
            }

            performPushNotificationRequestProgressingCompleted();          
        }
    }

}
