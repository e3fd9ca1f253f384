/*
 * Narrows the generic IssueController to the purchased issues held by _kkController. updateIssues
 * asks the kiosk controller for purchased issues asynchronously. On success it signals the update
 * through onIssueListUpdated, and getIssues then supplies the purchased list. When an issue is
 * opened, onReaderCalled resolves the downloaded content's local path and starts the reader there.
 * Download task info comes from TaskInfoFactory.
 */
package ch.nzz.nzzgeschichte.library.service;

import android.app.Activity;
import android.content.Context;

import ch.nzz.nzzgeschichte.settings.factory.TaskInfoFactory;
import ch.nzz.nzzgeschichte.utils.Utils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service to manage issues into the library.
 */
public class IssuesLibraryService extends IssueController {

    /**
     * Create a controller to manage purchased issues in the library.
     *
     * @param context the context
     */
    public IssuesLibraryService(Context context) {
        super(context);
    }

    @Override
    public void updateIssues() {
        // Get the list with the purchased issues
        _kkController.requestPurchasedIssues(new OnKioskKitIssuesListRetrievedListener() {

            @Override
            public void onIssuesRetrieved(List<Issue> issues, HashMap<String, Object> informations, ConnectionError error) {

                // An empty result is reported through the error path even when the type is
                // NoError. error is read before issues, so the callback must always pass a
                // ConnectionError.
                if (!(error.getType() == ConnectionError.ConnectionErrorType.NoError) || issues.size() == 0) {
                    performIssuesErrorOccurred(error);

                    // Returning here skips onIssueListUpdated, so no update is signalled for a
                    // failed or empty request.
                    return;
                }

                onIssueListUpdated(_kkController);
            }
        });
    }

    @Override
    protected List<Issue> getIssues() {
        return _kkController.getPurchasedIssues();
    }

    @Override
    protected void onReaderCalled(Activity currentActivity, IssueKiosk issue, String sourceId, String zaveId, String zavePath, Map<String, Object> readerOptions) {
        // Start the reader
        ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(_context);
        // The path is derived from getZaveId(issue, sourceId), not from the zaveId parameter. That
        // parameter is only forwarded to the reader below.
        String bookPath = downloadManager.getFinalDestPath(getZaveId(issue, sourceId));

        ReaderLocation readerLocation = Utils.getReaderLocation(readerOptions);

        Utils.startReader(currentActivity, "", issue.getId(), bookPath, issue.getTitle().getId(), zaveId, readerLocation);
    }


    @Override
    protected TaskInfo getTaskInfoDownloader(IssueKiosk issue, boolean isPreview) {
        // isPreview is not used, so preview and full downloads get the same task info.
        return new TaskInfoFactory().getTaskInfo(issue, _context);
    }
}
