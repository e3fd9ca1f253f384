package com.ralvavan.dp.kioskkit;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesMapRetrievedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs data-platform requests through executeDPConnectionTask. Results that succeed are persisted
 * in a BaseAsyncTask's doInBackground, and listeners are told in onPostExecute, only after the
 * database is updated. It also implements the connection listener interfaces so it can receive
 * user library and library add/remove results itself.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {
    private ConnectionErrorFactory _connectionErrorFactory;
    private Date _issueRequestDate;
    private ConnectionHelper _connectionHelper;
    private List<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;

    /**
     * Set to ControllerIssueRequestAll with a null date by the purchased-issues and user-library
     * requests. onPostExecute of requestPurchasedIssues branches on it.
     */
    private ControllerIssueRequestType _issueRequest;

    /**
     * Request issues for the given list of hash matching the given {@param queries} in a simple way.
     * @param queries
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> queries,
                                             final Map<String, Object> issueFields,
                                             @Nullable final OnKioskKitIssuesMapRetrievedListener onIssuesRetrievedListener) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getIssuesWithSimpleQuery(queries, issueFields, new AllIssuesWithSimpleQueryListener() {
                    @Override
                    public void onAllIssuesWithSimpleQueryFinished(final Map<String, ArrayList<IssueInfo>> titleIssuesInfoMap, final ConnectionError error) {
                        // error is dereferenced without a null check. The callback must always
                        // supply a ConnectionError, with type NoError on success.
                        if(error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void,Void,Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private HashMap<String, List<Issue>> _result = new HashMap<>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    HashMap<String, Title> titlesMap = titleListToHashmap(getTitles());

                                    for (String titleId : titleIssuesInfoMap.keySet()) {
                                        // Null when the title is not among the locally stored
                                        // titles. It is passed on as is.
                                        Title currentTitle = titlesMap.get(titleId);
                                        List<IssueInfo> currentIssuesInfo = titleIssuesInfoMap.get(titleId);
                                        boolean shouldCleanupIssuesInTitle = false;

                                        for (TitleQuery query : queries) {
                                            // Cleanup is requested for a title only if at least
                                            // one query targets that title with no issue filter,
                                            // no limit (<= 0) and start index 0. Only then is the
                                            // returned list the complete set of issues for that
                                            // title. Any single matching query is enough.
                                            if (query.getTitleId().contentEquals(titleId) &&
                                                    query.getIssueFilter() == TitleQuery.TitleQueryIssueFilter.TitleQueryIssueFilterNone &&
                                                    query.getLimit() <= 0 &&
                                                    query.getStartIndex() == 0) {
                                                shouldCleanupIssuesInTitle = true;
                                            }
                                        }

                                        List<Issue> updatedIssues = updateIssuesInDatabase(currentTitle, currentIssuesInfo, shouldCleanupIssuesInTitle);
                                        _result.put(titleId, updatedIssues);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute (Void result) {
                                    super.onPostExecute(result);
                                    // Shared listeners and the per-call listener get the same map,
                                    // keyed by title id, with each title's updated issues.
                                    for(KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                        listener.onIssuesWithSimpleQueryRetrieved(_result, error);
                                    }

                                    if (onIssuesRetrievedListener != null) {
                                        // This path never supplies request infos, so the second
                                        // argument is always null.
                                        onIssuesRetrievedListener.onIssuesRetrieved(_result, null, error);
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();
                        }
                        else {
                            for(KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                // On failure, every listener receives a null map with the server
                                // error, and nothing is written to the database.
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
        // A null issueFields is passed through, so the connection helper decides which fields are
        // requested.
        requestIssuesWithSimpleQuery(queries, null, onIssuesRetrievedListener);
    }

    /**
     * Request the current user purchasedIssues.
     *
     * Note : purchased issues that are no longer returned will be marked as not acquired, and the new ones will be saved to the data base.
     */
    @Deprecated
    public void requestPurchasedIssues(Map<String, Object> issueFields) {
        // An empty listener is still non-null, so results from this path never reach
        // performIssueListUpdated.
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
        // A limit of -1 with an offset of 0 makes this a full request, so the not-acquired cleanup
        // applies.
        requestPurchasedIssues(-1, 0, issueFields, new OnKioskKitIssuesListRetrievedListener() {
            @Override
            public void onIssuesRetrieved(List<Issue> issues, HashMap<String, Object> infosDataMap, ConnectionError error) {
                if (kioskKitIssuesListener != null) {
                    // The title argument is always null here, because purchased issues can belong
                    // to several titles.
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
        requestPurchasedIssues(-1, 0, issueFields, onIssuesRetrievedListener);
    }

    /**
     * Request the current user purchasedIssues.
     *
     * @param onIssuesRetrievedListener Notified once the issues are saved.
     */
    public void requestPurchasedIssues(final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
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
        Runnable task = new Runnable() {
            @Override
            public void run() {
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
                _issueRequestDate = null;

                _connectionHelper.getPurchasedIssues(limit, offset, issueFields, new OnIssuesInfoRetrievedListener() {
                    @Override
                    public void onIssuesInfoRetrieved (final List<IssueInfo> issuesInfo, final HashMap<String, Object> infosDataMap, final ConnectionError error) {
                        if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
                            BaseAsyncTask<Void, Void, Void> saveIssueAsyncTask = new BaseAsyncTask<Void, Void, Void>() {
                                private ArrayList<Issue> issuesToSave = new ArrayList<>();

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Snapshot of the issues stored as purchased before this
                                    // response, keyed by issue id.
                                    HashMap<String, Issue> oldPurchasedIssues = issuesListToHashMap(getPurchasedIssues());
                                    HashMap<String, Title> titles = titleListToHashmap(getTitles());

                                    List<Source> sourcesToSave = new ArrayList<>();
                                    new Gson();
                                    for (IssueInfo newPurchasedIssueInfo : issuesInfo) {
                                        // A purchased issue whose title is not stored locally is
                                        // skipped. It is not saved, gets no sources and stays in
                                        // oldPurchasedIssues, so a full request also marks it as
                                        // not acquired.
                                        Title title = titles.get(newPurchasedIssueInfo.getTitleBundleId());
                                        if (title != null) {
                                            Issue issue = Issue.getIssueFromIssueInfo(newPurchasedIssueInfo, title);
                                            issuesToSave.add(issue);
                                            // Removing each returned id leaves oldPurchasedIssues
                                            // holding only the issues the server no longer reports
                                            // as purchased.
                                            oldPurchasedIssues.remove(issue.getId());

                                            for (SourceInfo sourceInfo : newPurchasedIssueInfo.getSourceInfos()) {
                                                sourcesToSave.add(new Source(issue, sourceInfo));
                                            }
                                        }
                                    }

                                    clearDifferencesForSources(issuesInfo);
                                    saveIssues(issuesToSave);
                                    saveSources(sourcesToSave);

                                    // Remove the remaining old issues from acquired issues if requesting all issues, and not a part of them.
                                    if (limit <= 0 && offset == 0 && oldPurchasedIssues.size() > 0) {
                                        List<Issue> issuesToRemove = new ArrayList<>();
                                        for (Iterator<String> iterator = oldPurchasedIssues.keySet().iterator(); iterator.hasNext(); ) {
                                            Issue issueToRemoveFromLibrary = oldPurchasedIssues.get(iterator.next());
                                            // Issues that are no longer purchased stay in the
                                            // database with acquired set to false. They are saved
                                            // before performRemoveListIssue is notified.
                                            issueToRemoveFromLibrary.setAcquired(false);
                                            issuesToRemove.add(issueToRemoveFromLibrary);
                                        }

                                        saveIssues(issuesToRemove);
                                        performRemoveListIssue(issuesToRemove);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute (Void result) {
                                    super.onPostExecute(result);

                                    // The switch reads _issueRequest and _issueRequestDate when
                                    // the save finishes, not when this request started. A later
                                    // request that changes them before then decides which branch
                                    // runs here.
                                    switch (_issueRequest) {
                                        case ControllerIssueRequestYear:
                                            updateIssueInDate(_issueRequestDate, Calendar.YEAR);
                                            break;

                                        case ControllerIssueRequestMonth:
                                            updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                                            break;

                                        default:
                                            if (onIssuesRetrievedListener != null) {
                                                // Only issuesToSave is passed back. Issues skipped
                                                // for lack of a title, and issues just marked not
                                                // acquired, are not in this list.
                                                onIssuesRetrievedListener.onIssuesRetrieved(issuesToSave, parseRequestInfos(infosDataMap), error);
                                            }
                                            else {
                                                // Without a listener, the result is announced
                                                // through performIssueListUpdated instead.
                                                performIssueListUpdated();
                                            }
                                            break;
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();
                        }
                        else {
                            if (onIssuesRetrievedListener != null) {
                                // On failure the server error is replaced by a NoIssuesError, and
                                // the issue list is null.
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
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Credentials and connection type are read when the task runs, not when the
                // request is made, so a user change in between is taken into account.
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
                                    TitleInfo titleInfo = issueInfo.getTitleInfo();
                                    // A title returned with the issue is saved and used, replacing
                                    // the local copy. Otherwise the title is looked up by titleId
                                    // and may be null.
                                    if (titleInfo != null) {
                                        title = Title.getTitleFromTitleInfo(titleInfo);
                                        saveTitle(title);
                                    }
                                    else {
                                        title = getTitleWithId(titleId);
                                    }
                                    clearDifferencesForSources(issueInfo);

                                    // The issue is written with the resolved title. _issue is read
                                    // in onPostExecute, after doInBackground has assigned it.
                                    _issue = updateIssueInDatabase(title, issueInfo);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute (Void result) {
                                    super.onPostExecute(result);

                                    if (onIssueAndSourceListener != null) {
                                        // sourceInfo is the server's SourceInfo, not a stored
                                        // Source.
                                        onIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
                                    }
                                }
                            };
                            saveIssueAsyncTask.submit();
                        }
                        else if (onIssueAndSourceListener != null) {
                            // A failure with no listener is dropped silently, and nothing is
                            // saved.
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
        requestIssueAndSource(issueId, titleId, null, onIssueAndSourceListener);
    }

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

                // Unlike getIssueAndSource, this call takes the connection type before the
                // password.
                _connectionHelper.getIssueAndSourceForTitle(titleId, user, connectionType, password, issueFields, listener);
            }
        };

        executeDPConnectionTask(task);
    }

    public void requestIssueAndSourceForTitle(final String titleId,
                                              final KioskKitIssueAndSourceListener onIssueAndSourceListener) {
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
                        // Metadata is stored on the user data even when error reports a failure.
                        // This happens before the listener is called.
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
        // Both -1 values mean no limit and start from the beginning.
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
                // Results come back to this controller's ConnectionListener methods, so the
                // request type is reset to All with no date first.
                _issueRequest = ControllerIssueRequestType.ControllerIssueRequestAll;
                _issueRequestDate = null;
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
                    // The local flag is changed and saved before the server call and is not
                    // reverted if that call fails.
                    issue.setInLibrary(false);
                    issueToSave.add(issue);

                    // Issues with a null id are still saved locally but are not sent to the
                    // server.
                    if (issue.getId() != null) {
                        issueIds.add(issue.getId());
                    }
                }

                saveIssues(issueToSave);
                // The given listener, not this controller, receives the server result.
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
                // The server result always comes back to this controller as the
                // DisplayInLibraryIssuesListener. There is no overload with a custom listener.
                _connectionHelper.addIssuesToUserLibrary(issueIds, KioskKitController.this);
            }
        };

        executeDPConnectionTask(task);
    }

}
