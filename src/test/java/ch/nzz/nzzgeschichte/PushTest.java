/*
 * Delivers a push message that names an issue and checks both of its effects: the issue's content
 * is downloaded in the background, and a notification carries the message text. Background
 * downloads are allowed on the PushController first, and the store is started with the sample cell
 * loaded before the message is delivered.
 */
package ch.nzz.nzzgeschichte;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.ralvavan.dp.kioskwidgets.push.PushController;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Test;

import storestandin.PushService;

/**
 * A push message reaches the receiver the application configures at start.
 */
public class PushTest extends AppTest {

    @Test
    public void aPushAnnouncingAnIssueIsNotifiedAndDownloadedInTheBackground() throws Exception {
        PushController.getInstance(_app).allowDownloadInBackground(true);
        cell(startStore(), "Januar 2021");
        Bundle message = new Bundle();
        message.putString(PushReceiver.EXTRA_MESSAGE, "Die neue Ausgabe ist da.");
        message.putString(PushReceiver.EXTRA_ISSUE_ID, "nzzg-sample");

        // The issue id in the bundle leads to the download awaited below, whose key joins that
        // issue id with its content source id.
        PushService.deliver(_app, message);

        await(() -> ZaveDownloadManager.getInstance(_app).isDownloaded("nzzg-sample_sample-content"));
        NotificationManager notifications = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is found among all notifications the shadow recorded, matched by both
        // its title and its text extras.
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(notification ->
                "NZZ Geschichte".equals(notification.extras.getString(Notification.EXTRA_TITLE))
                        && "Die neue Ausgabe ist da.".equals(notification.extras.getString(Notification.EXTRA_TEXT))));
    }
}
