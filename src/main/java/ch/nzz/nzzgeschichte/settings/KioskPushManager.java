package ch.nzz.nzzgeschichte.settings;

import android.content.Context;

import ch.nzz.nzzgeschichte.R;
import ch.nzz.nzzgeschichte.RootApplication;
import ch.nzz.nzzgeschichte.settings.factory.TaskInfoFactory;
import ch.nzz.nzzgeschichte.ui.activities.StoreActivity;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;

import java.util.List;

/**
 * class kiosk push manager
 */
public class KioskPushManager {
    /**
     * google cloud messaging sender id
     */
    private static final String GOOGLE_CLOUD_MESSAGING_ID = "YOUR_GCM_SENDER_ID";

    /**
     * get PushController for specific context
     *
     * @param context
     * @return PushController
     */
    private PushController getPushController(Context context) {
        return PushController.getInstance(context);
    }

    /**
     * initialize push with the cloud messaging sender id
     *
     * @param context
     */
    public void initPushController(Context context) {
        // The push controller is initialized with the sender id before the receiver fields are
        // set.
        PushController.getInstance(context).initialize(GOOGLE_CLOUD_MESSAGING_ID);
        // Receiver fields are set only through this method, so push receipt depends on
        // initPushController having run.
        initializePush(context);
    }

    /**
     * test if push is supported and notifications are subscribed for the specific context
     *
     * @param context
     * @return boolean
     */
    public boolean isSubscribedToNotifications(Context context) {
        // Short-circuits: when push is unsupported, the push controller is never asked and the
        // result is false.
        return KioskKitController.getInstance(context).isPushSupported() && getPushController(context).isSubscribedToNotifications(context);
    }

    /**
     * subscribe  to notification,  by title.
     *
     * @param titleList list of titles
     * @param context
     */
    public void subscribeToNotifs(Context context, List<String> titleList) {
        // Does nothing when push is unsupported; the caller gets no signal.
        if (KioskKitController.getInstance(context).isPushSupported())
            getPushController(context).subscribeToNotifications(titleList);
    }

    /**
     * subscribe to notification globally
     *
     * @param context
     */
    public void subscribeToNotifs(Context context) {
        if (KioskKitController.getInstance(context).isPushSupported())
            getPushController(context).subscribeToNotification();
    }

    /**
     * un-subscribe to notification
     *
     * @param context
     */
    public void unsubscribeToNotifs(Context context) {
        if (KioskKitController.getInstance(context).isPushSupported())
            getPushController(context).unsubscribeToNotification();
    }

    /**
     * allow download content in background, when push notifications are trigger
     *
     * @param context
     * @param activate activate download in background
     */

    public void allowDownloadInBackground(Context context, boolean activate) {
        // Same guard: the setting is ignored when push is unsupported.
        if (KioskKitController.getInstance(context).isPushSupported())
            getPushController(context).allowDownloadInBackground(activate);
    }

    /**
     * test if download in background is active
     *
     * @param context
     * @return returnValue
     */

    public boolean isSubscribedToDownloadInBackground(Context context) {
        // False when push is unsupported, whatever the push controller has stored.
        return KioskKitController.getInstance(context).isPushSupported() && getPushController(context).isSubscribedToDownloadInBackground(context);

    }

    /**
     * Initialize Push Receiver properties
     *
     * @param context the context.
     */
    private void initializePush(Context context) {
        // These are static fields of PushReceiver, shared by the whole process; each call
        // overwrites them.
        PushReceiver.sIssueController = RootApplication.getIssuesService();
        PushReceiver.NOTIFICATION_APP_NAME = context.getString(R.string.app_name);
        // A tapped notification opens StoreActivity.
        PushReceiver.NOTIFICATION_ACTIVITY_LAUNCHER_CLASS = StoreActivity.class;
        // The launcher icon serves as both the large and the small notification icon.
        PushReceiver.NOTIFICATION_ICON = R.mipmap.ic_launcher;
        PushReceiver.NOTIFICATION_ICON_SMALL = R.mipmap.ic_launcher;
        PushReceiver.sTaskInfoFactory = new TaskInfoFactory();

        // Downloads started by a push treat the source as content of unknown format.
        PushReceiver.sDownloadParams = new PushReceiver.PushReceiverDownloadParams(SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.UNKNOW);
    }
}
