/*
 * Keeps no state of its own. Every field it reads is static and must be set by the application
 * before the first push arrives. The notification is always posted. The download then needs three
 * things: the issue id extra, an issue the kit returns, and the background-download preference.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;

/**
 * Receives the push messages (action PushManager.ACTION_PUSH_MESSAGE): shows the message's text
 * in a notification that opens NOTIFICATION_ACTIVITY_LAUNCHER_CLASS and, when the message
 * announces an issue the kiosk kit knows and PushController allows it, downloads the issue's
 * source of the type sDownloadParams names through sIssueController. The application sets the
 * static fields at start.
 */
public class PushReceiver extends BroadcastReceiver {

    /**
     * The extras of a push message: its text, and the id of the issue it announces.
     */
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ISSUE_ID = "issueId";

    /**
     * One fixed id, so each new push replaces the previous notification instead of stacking. The
     * same number serves as the pending intent's request code.
     */
    private static final int NOTIFICATION_ID = 11721615;

    public static IssueController sIssueController;
    public static String NOTIFICATION_APP_NAME;
    public static Class<? extends Activity> NOTIFICATION_ACTIVITY_LAUNCHER_CLASS;
    public static int NOTIFICATION_ICON;
    public static int NOTIFICATION_ICON_SMALL;
    public static TaskInfoPushFactory sTaskInfoFactory;
    /**
     * onReceive reads the source type from it to pick which source to download.
     */
    public static PushReceiverDownloadParams sDownloadParams;

    /**
     * What a push downloads: the source type, and the format the application reads.
     */
    public static class PushReceiverDownloadParams {

        /**
         * Private, yet onReceive reads these directly, which the enclosing class is allowed to do.
         */
        private final SourceInfo.SourceType _sourceType;
        private final SourceInfo.SourceFormatType _formatType;

        public PushReceiverDownloadParams(SourceInfo.SourceType sourceType, SourceInfo.SourceFormatType formatType) {
            _sourceType = sourceType;
            _formatType = formatType;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launch = new Intent(context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(NOTIFICATION_ICON_SMALL)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), NOTIFICATION_ICON))
                .setContentTitle(NOTIFICATION_APP_NAME)
                .setContentText(intent.getStringExtra(EXTRA_MESSAGE))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, launch, 0));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());

        // Without the id extra, the push only shows its notification.
        String issueId = intent.getStringExtra(EXTRA_ISSUE_ID);
        // A null issue skips the download.
        Issue issue = issueId == null ? null : KioskKitController.getInstance(context).getIssue(issueId);
        // The issue is checked first, so the preference is read only for an issue that was found.
        if (issue != null && PushController.getInstance(context).isSubscribedToDownloadInBackground(context)) {
            IssueKiosk issueKiosk = sIssueController.getIssueKiosk(issue);
            SourceKiosk source = sIssueController.getBestSource(context, issueKiosk, sDownloadParams._sourceType);
            // A source already downloading is left alone, so repeated pushes for one issue don't
            // ask for a second download. A source whose download is cancelling counts as not
            // downloading, so a new download is requested for it.
            if (source != null && !source.isDownloading()) {
                sIssueController.download(context, issueKiosk, source.getId());
            }
        }
    }
}
