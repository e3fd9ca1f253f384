/*
 * Base for screens that list issues; it receives the kiosk kit's callbacks between onStart and
 * onStop. When the kit reports an updated list, it wraps each issue from getIssues in an
 * IssueKiosk shared by all controllers, hands the list to its listeners and has each IssueKiosk
 * notify its observers. Buying locks the listeners' user interface until the purchase ends.
 * Downloads run through ZaveDownloadManager with the IssueKiosk stored in the download metadata,
 * so every progress callback can redraw that issue. Source-request errors reach listeners through
 * onIssuesErrorOccurred, and purchase errors through an info dialog.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import android.app.Activity;
import android.content.Context;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists issues for the screens that listen to it, and buys, downloads, opens and deletes them.
 * Subclasses say which issues (getIssues, fetched by updateIssues) and how an issue opens
 * (onReaderCalled). Each source of an issue is downloaded as the zave getZaveId names.
 */
public abstract class IssueController extends KioskController implements KioskKitControllerListener,
        ZaveDownloadManager.ZaveDownloadListener {

    public interface IssueControllerListener {

        void onIssuesUpdated(List<IssueKiosk> issues);

        void onIssuesErrorOccurred(ConnectionError error);

        void onLockUserInterface(boolean lock);
    }

    /**
     * One IssueKiosk per issue id for all the controllers of the application: a screen's cells may
     * act through another controller than the one that listed them.
     */
    private static final HashMap<String, IssueKiosk> sIssueKiosks = new HashMap<String, IssueKiosk>();
    /**
     * The application context the shared map belongs to; a controller built with a different
     * application context empties the map.
     */
    private static Context sIssueKiosksContext;

    protected final List<IssueControllerListener> _listeners = new ArrayList<IssueControllerListener>();

    public IssueController(Context context) {
        super(context);
        synchronized (sIssueKiosks) {
            // When the application context changes, the old wrappers are dropped, so the map only
            // ever holds IssueKiosks made under one context.
            if (sIssueKiosksContext != context.getApplicationContext()) {
                sIssueKiosks.clear();
                sIssueKiosksContext = context.getApplicationContext();
            }
        }
    }

    /**
     * Asks the kiosk kit for the issues; onIssueListUpdated or performIssuesErrorOccurred follows.
     */
    public abstract void updateIssues();

    /**
     * @return the issues of this controller as the kiosk kit stores them.
     */
    protected abstract List<Issue> getIssues();

    /**
     * Opens the downloaded source of the issue.
     *
     * @param sourceId the source, which getZaveId turns into its zave id.
     * @param zaveId   the zave id of the source.
     * @param zavePath the folder of the zave.
     * @param options  the reader's options, or null.
     */
    protected abstract void onReaderCalled(Activity activity, IssueKiosk issue, String sourceId, String zaveId,
                                           String zavePath, Map<String, Object> options);

    /**
     * @return the texts and targets of the download's notifications.
     */
    protected abstract TaskInfo getTaskInfoDownloader(IssueKiosk issue, boolean isPreview);

    @Override
    public void onStart() {
        // Only while registered does onIssueListUpdated arrive, so without onStart the result of
        // updateIssues never reaches the listeners.
        _kkController.addKioskKitControllerListener(this);
    }

    @Override
    public void onStop() {
        _kkController.removeKioskKitControllerListener(this);
    }

    /**
     * Adds the listener, whose screen shows the dialogs, and asks for the issues.
     */
    public void initialize(Context context, IssueControllerListener listener, KioskDialogListener dialogListener) {
        // The contains check keeps a listener from being added twice when a screen initialises
        // again; updateIssues runs on every call regardless.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
        setKioskDialogListener(dialogListener);
        updateIssues();
    }

    public void removeListeners(IssueControllerListener listener) {
        _listeners.remove(listener);
        // Clears the dialog listener only when it is the very object being removed, that is, one
        // screen implementing both interfaces; a different dialog listener is kept.
        if (_kioskDialogListener == listener) {
            _kioskDialogListener = null;
        }
    }

    /**
     * Hands the listeners the issues of getIssues, then has each issue's observers redraw it.
     */
    @Override
    public void onIssueListUpdated(KioskKitController kioskKitController) {
        // The list comes from getIssues rather than from the kit argument, so each subclass
        // chooses its own subset of issues.
        List<IssueKiosk> issueKiosks = new ArrayList<IssueKiosk>();
        for (Issue issue : getIssues()) {
            issueKiosks.add(getIssueKiosk(issue));
        }
        // Iterates a copy, so a listener that removes itself in onIssuesUpdated does not break the
        // loop.
        for (IssueControllerListener listener : new ArrayList<IssueControllerListener>(_listeners)) {
            listener.onIssuesUpdated(issueKiosks);
        }
        // Observers are told after the listeners, so views bound to an IssueKiosk redraw once the
        // list has been handed out.
        for (IssueKiosk issueKiosk : issueKiosks) {
            issueKiosk.notifyObservers();
        }
    }

    /**
     * @return the application's IssueKiosk of the issue, updated from it.
     */
    public IssueKiosk getIssueKiosk(Issue issue) {
        // Lookup and insert happen under the map's lock, so two controllers asking for the same
        // new id get the same IssueKiosk.
        synchronized (sIssueKiosks) {
            IssueKiosk issueKiosk = sIssueKiosks.get(issue.getId());
            if (issueKiosk == null) {
                issueKiosk = new IssueKiosk(issue);
                sIssueKiosks.put(issue.getId(), issueKiosk);
            } else {
                // An existing wrapper is updated in place rather than replaced, so views observing
                // it keep receiving notifications.
                issueKiosk.update(issue);
            }
            return issueKiosk;
        }
    }

    protected void performIssuesErrorOccurred(ConnectionError error) {
        for (IssueControllerListener listener : new ArrayList<IssueControllerListener>(_listeners)) {
            listener.onIssuesErrorOccurred(error);
        }
    }

    private void performLockUserInterface(boolean lock) {
        for (IssueControllerListener listener : new ArrayList<IssueControllerListener>(_listeners)) {
            listener.onLockUserInterface(lock);
        }
    }

    protected String getZaveId(IssueKiosk issue, String sourceId) {
        // For example, issue "12" and source "pdf" give zave id "12_pdf"; read, download,
        // cancelDownload, deleteZaves and getBestSource all build their ids here, so an override
        // changes where every one of them looks.
        return issue.getId() + "_" + sourceId;
    }

    /**
     * @return the issue's source of that type with the state of its download, or null.
     */
    public SourceKiosk getBestSource(Context context, IssueKiosk issue, SourceInfo.SourceType type) {
        Source best = null;
        for (Source source : issue.getForeignSources()) {
            // The best == null test keeps the first source of the type in iteration order: sources
            // [preview A, full B, preview C] asked for PREVIEW give A.
            if (best == null && source.getType() == type) {
                best = source;
            }
        }
        if (best == null) {
            // When no source has that type, the result is null.
            return null;
        }
        ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(context);
        String zaveId = getZaveId(issue, best.getId());
        // The SourceKiosk captures the running download task, readability and downloaded state,
        // all looked up by the same zave id.
        return new SourceKiosk(best, downloadManager.getDownload(zaveId), downloadManager.isReadable(zaveId),
                downloadManager.isDownloaded(zaveId));
    }

    public void read(Activity activity, IssueKiosk issue, String sourceId, Map<String, Object> options) {
        String zaveId = getZaveId(issue, sourceId);
        // No download check is made here before onReaderCalled.
        onReaderCalled(activity, issue, sourceId, zaveId, ZaveDownloadManager.getInstance(_context).getFinalDestPath(zaveId), options);
    }

    /**
     * Asks the kiosk kit for the source's parts, then downloads them with notifications.
     */
    public void download(Context context, final IssueKiosk issue, final String sourceId) {
        _kkController.requestSourceForIssue(issue, sourceId, new KioskKitSourceListener() {
            @Override
            public void onSourceRetrieved(Issue retrieved, Source source, ConnectionError error) {
                // A null source means the request failed; the listeners get the error and no
                // download starts.
                if (source == null) {
                    performIssuesErrorOccurred(error);
                    return;
                }
                HashMap<String, Object> metadatas = new HashMap<String, Object>();
                // The metadata carries the notification texts (the preview variant when the
                // retrieved source is PREVIEW) and the IssueKiosk under its class name, which
                // notifyIssueObservers reads back on every callback.
                metadatas.put(TaskInfo.class.getName(), getTaskInfoDownloader(issue, source.getType() == SourceInfo.SourceType.PREVIEW));
                metadatas.put(IssueKiosk.class.getName(), issue);
                // The zave id uses the requested sourceId rather than source.getId(), so read and
                // cancelDownload find the download with that same sourceId.
                ZaveDownloadManager.getInstance(_context).download(getZaveId(issue, sourceId), source.getParts(), metadatas,
                        IssueController.this);
                // Observers redraw at once, so the new download state shows before the first
                // progress callback.
                issue.notifyObservers();
            }
        });
    }

    public void cancelDownload(Context context, IssueKiosk issue, String sourceId) {
        Task<?, ?, ?> download = ZaveDownloadManager.getInstance(context).getDownload(getZaveId(issue, sourceId));
        // Nothing is cancelled when getDownload returns null; observers are notified either way.
        if (download != null) {
            download.cancel(false);
        }
        issue.notifyObservers();
    }

    /**
     * Deletes the downloaded sources of the issue.
     */
    public void deleteZaves(IssueKiosk issue) {
        for (Source source : issue.getForeignSources()) {
            // One delete per stored source of the issue, each by its own zave id.
            ZaveDownloadManager.getInstance(_context).delete(getZaveId(issue, source.getId()));
        }
        issue.notifyObservers();
    }

    /**
     * Buys the issue through the kiosk kit (a free issue is just taken); the user interface is
     * locked meanwhile. On success the kit updates the issue lists.
     */
    public void buy(final Activity activity, final IssueKiosk issue) {
        // Locked before the purchase starts; completion unlocks it directly, and failure through
        // onPurchaseFailed.
        performLockUserInterface(true);
        _kkController.buyIssue(activity, issue, new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseCompleted(String requestId, String productId) {
                performLockUserInterface(false);
            }

            @Override
            public void onPurchaseFailed(String requestId, ConnectionError error, boolean errorMessageAlreadyShown) {
                // The issue's sku is passed as the productId argument.
                IssueController.this.onPurchaseFailed(activity, issue.getSku(), error, errorMessageAlreadyShown, issue);
            }
        });
    }

    /**
     * Unlocks the user interface and, unless the store already showed it, shows the error.
     */
    protected void onPurchaseFailed(Activity activity, String productId, ConnectionError error, boolean errorMessageAlreadyShown,
                                    IssueKiosk issue) {
        performLockUserInterface(false);
        if (!errorMessageAlreadyShown) {
            // Dialog id 0 with listeners that do nothing, so the dialog only informs.
            performShowInfoDialog(0, _context.getString(R.string.afdpkw_purchase_failed), error.getMessage(),
                    new DialogUtils.SimpleQuestionListener() {
                        @Override
                        public void dialogResponse(boolean response, Object tag) {
                        }

                        @Override
                        public void dialogCancelled(Object tag) {
                        }
                    });
        }
    }

    /**
     * Depends on download having put the IssueKiosk under IssueKiosk's class name in the metadata;
     * all four download callbacks below go through here.
     */
    private void notifyIssueObservers(HashMap<String, Object> metadatas) {
        ((IssueKiosk) metadatas.get(IssueKiosk.class.getName())).notifyObservers();
    }

    @Override
    public void onProgress(String id, HashMap<String, Object> metadatas, int progress) {
        notifyIssueObservers(metadatas);
    }

    @Override
    public void onFirstPartCompleted(String id, HashMap<String, Object> metadatas, boolean hasMultiplePart) {
        notifyIssueObservers(metadatas);
    }

    @Override
    public void onCompleted(String id, HashMap<String, Object> metadatas) {
        notifyIssueObservers(metadatas);
    }

    @Override
    public void onFailed(String id, HashMap<String, Object> metadatas, boolean cancelled) {
        notifyIssueObservers(metadatas);
    }

    /**
     * The kit's remaining callbacks do nothing here; subclasses can override them.
     */
    @Override
    public void onLoginCompleted(KioskKitController controller) {
    }

    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError error) {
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
