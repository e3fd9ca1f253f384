/*
 * Keeps a static map from each notification id to the lines posted so far, and rebuilds the
 * notification from it on every post. With two or more lines it switches to an inbox style. Before
 * using the stored lines it asks NotificationManager whether that id is still shown; if not, it
 * forgets the lines, so a dismissed notification starts a new stack. The map lasts only as long as
 * the process.
 */
package com.ralvavan.utils.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stacks several events in one notification: each post adds a line, and the notification lists
 * the lines while the user has not dismissed it.
 */
public class NotificationStackWrapper {

    /**
     * Guarded by its own monitor: every read and write in this class holds it.
     */
    private static final HashMap<Integer, List<String>> sLines = new HashMap<Integer, List<String>>();

    /**
     * @return the lines of the stacked notification id still displayed (none once it is gone).
     */
    public static List<String> loadDisplayedNotifications(Context context, int id) {
        synchronized (sLines) {
            if (!isDisplayed(context, id))
                sLines.remove(id);
            List<String> lines = sLines.get(id);
            // Returns a copy, so callers can change the list without touching the map.
            return lines == null ? new ArrayList<String>() : new ArrayList<String>(lines);
        }
    }

    /**
     * Adds the line lineTitle + lineText to the stacked notification id and posts builder as it.
     * With more than one line, the notification shows bigTitle, the lines and the summary, with
     * icon as small icon.
     */
    public static void postStackedNotification(Context context, int id, NotificationCompat.Builder builder, int icon,
                                               String bigTitle, String lineTitle, String lineText, String summary,
                                               Intent contentIntent, PendingIntent deleteIntent) {
        List<String> lines;
        synchronized (sLines) {
            // The lock is re-entrant, so the nested lock in loadDisplayedNotifications is fine.
            // The check, the add and the put happen as one step, and the changed copy is stored
            // back.
            lines = loadDisplayedNotifications(context, id);
            // A null lineText adds the title alone.
            lines.add(lineTitle + (lineText == null ? "" : lineText));
            sLines.put(id, lines);
        }
        // With one line, the caller's builder is posted as given. At the third post, for example,
        // the inbox shows three lines and the number is set to 3.
        if (lines.size() > 1) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(bigTitle);
            for (String line : lines)
                style.addLine(line);
            if (summary != null)
                style.setSummaryText(summary);
            builder.setStyle(style).setNumber(lines.size()).setSmallIcon(icon);
        }
        // The request code is the id, so each stacked notification keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras with those of the newest intent.
        if (contentIntent != null)
            builder.setContentIntent(PendingIntent.getActivity(context, id, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setDeleteIntent(deleteIntent);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, builder.build());
    }

    private static boolean isDisplayed(Context context, int id) {
        // before Android 6 the displayed notifications can't be listed: the lines stay
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        // getActiveNotifications lists only this app's notifications and exists from API 23.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == id)
                return true;
        }
        return false;
    }
}
