/*
 * IssueController subclass bound to a single title id. updateIssues asks the kiosk controller for
 * that title's issues from a fixed start date onward. On success it passes the controller to the
 * base onIssueListUpdated; otherwise it reports the error to the registered listeners. It also
 * supplies the download task info through TaskInfoFactory, opens the reader on an issue's
 * downloaded file, and re-posts purchase failures through SafeHandler. setCurrentTitleId has to be
 * called before updateIssues, because the request uses _currentTitleId.
 */
package ch.nzz.nzzgeschichte.issue.service;

import android.app.Activity;
import android.content.Context;

import ch.nzz.nzzgeschichte.settings.factory.TaskInfoFactory;
import ch.nzz.nzzgeschichte.utils.Utils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssuesService extends IssueController {

    protected String _currentTitleId;

    protected Map<String, Object> _stringObjectMap;

    public Map<String, Object> getStringObjectMap() {
        return _stringObjectMap;
    }

    public void setCurrentTitleId(String currentTitleId) {
        _currentTitleId = currentTitleId;
    }

    public IssuesService(Context context) {
        super(context);
    }

    @Override
    public void updateIssues() {
        // Only year, month and day are set, so the start date keeps the current time of day. Its
        // date part is fixed whatever today's date is.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, 1990);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Date startDate = cal.getTime();

        // The end date is null.
        _kkController.requestIssuesForTitleWithId(_currentTitleId, startDate, null, new KioskKitIssuesListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> list, ConnectionError connectionError) {
                // An empty list counts as a failure even when the error type is NoError. In that
                // case the NoError object itself is passed to performIssuesErrorOccurred. The code
                // expects connectionError to be non-null.
                if (connectionError.getType() != ConnectionError.ConnectionErrorType.NoError || list.size() == 0)
                    performIssuesErrorOccurred(connectionError);
                else
                    onIssueListUpdated(KioskKitController.getInstance(_context));
            }
        }, true, 50, 0);
    }

    @Override
    protected List<Issue> getIssues() {
        // Returns every issue held by the kiosk controller.
        return _kkController.getAllIssues();
    }

    @Override
    protected void onReaderCalled(Activity activity, IssueKiosk issueKiosk, String sourceId, String zaveId, String zavePath, Map<String, Object> objectMap) {

        // Resolves the local file of the downloaded issue from the zave id built from the issue
        // and the source id.
        String path = ZaveDownloadManager.getInstance(_context).getFinalDestPath(getZaveId(issueKiosk, sourceId));

        // Any reader location, such as a starting position, is extracted from objectMap by Utils
        // before the reader starts.
        ReaderLocation readerLocation = Utils.getReaderLocation(objectMap);

        Utils.startReader(activity, "", issueKiosk.getId(), path, issueKiosk.getTitle().getId(), zaveId, readerLocation);
    }

    @Override
    protected TaskInfo getTaskInfoDownloader(IssueKiosk issueKiosk, boolean isPreview) {
        // The same factory call is used whether or not isPreview is set.
        return new TaskInfoFactory().getTaskInfo(issueKiosk, _context);
    }

    @Override
    protected void onPurchaseFailed(final Activity activity, final String productId, final ConnectionError result, final boolean isAWarning, final IssueKiosk issueKiosk) {
        // The base handling is posted to SafeHandler, so it runs later on that handler's thread
        // rather than on the caller's. IssuesService.super reaches the base implementation from
        // inside the anonymous Runnable.
        SafeHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                IssuesService.super.onPurchaseFailed(activity, productId, result, isAWarning, issueKiosk);
            }
        });
    }

    /**
     * This override and the two below only delegate to IssueController, so their behaviour is the
     * base class's.
     */
    @Override
    public void onIssueListUpdated(KioskKitController kioskKitController) {
        super.onIssueListUpdated(kioskKitController);
    }

    @Override
    public void onFirstPartCompleted(String id, HashMap<String, Object> metadatas, boolean hasMultiplePart) {
        super.onFirstPartCompleted(id, metadatas, hasMultiplePart);
    }

    @Override
    public void onCompleted(String id, HashMap<String, Object> metadatas) {
        super.onCompleted(id, metadatas);
    }
}
