/*
 * Shows one ongoing progress notification, with id 11721614, for a task queue. The constructor
 * builds an initial notification at 0% that getNotification returns; setProgress then rebuilds and
 * reposts it from the current task's TaskInfo, at most once per 500 ms. Each rebuild replaces the
 * stored notification, so getNotification returns the last one posted, and getId returns the same
 * id used with NotificationManager.
 */
package com.ralvavan.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ralvavan.utils.Debug;
import com.ralvavan.utils.R;

import java.util.HashMap;

public class TasksManagerNotifView implements ITasksManagerView {

    private Context _context;
    private Notification _notification;
    private PendingIntent _contentIntent = null;
    private int _iconResource;

    private long _lastTimeNotifUpdated;

    public TasksManagerNotifView(Context context, int icon, String tickerTitle, String notifTitle, Intent activityIntent) {
        super();
        // Keeps the application context rather than the one passed in, since this view outlives
        // the caller.
        _context = context.getApplicationContext();
        _iconResource = icon;
        if (activityIntent != null)
            _contentIntent = PendingIntent.getActivity(context, 11721614, activityIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);
        mBuilder.setContentIntent(_contentIntent);
        mBuilder.setSmallIcon(_iconResource);
        mBuilder.setTicker(tickerTitle);
        mBuilder.setContentTitle(notifTitle);
        mBuilder.setContentText("");
        // Displays the progress bar for the first time.
        mBuilder.setProgress(100, 0, false);
        mBuilder.setOngoing(true);
        mBuilder.setOnlyAlertOnce(true);

        _notification = mBuilder.build();
        // Plain assignment replaces every flag the builder set with exactly these three.
        _notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        // Starts the throttle clock at construction, so a setProgress call within 500 ms of
        // creation is skipped.
        _lastTimeNotifUpdated = SystemClock.uptimeMillis();

    }

    @Override
    public void setPresenter(Object presenter) {

    }

    @Override
    public Notification getNotification() {
        return _notification;
    }

    @Override
    public void setErrorMessage(String string) {

    }

    @Override
    public void setProgress(Task<?, ?, ?> task, int progress, int nbTaskCompleted, int nbTasks, GlobalProgress globalProgress) {
        long currentTime = SystemClock.uptimeMillis();

        // Updates need strictly more than 500 ms since the last one; with calls at 0, 300 and 600
        // ms the 300 call is dropped and the 600 call posts. Dropped progress values are not
        // replayed later.
        if (currentTime - _lastTimeNotifUpdated > 500) {
            _lastTimeNotifUpdated = currentTime;

            updateNotification(task, progress, nbTaskCompleted, nbTasks, globalProgress);

            if (Debug.LOGENABLED) {
                Log.i("TaskNotification", "Update notification at " + currentTime);
            }
        }

    }

    /**
     * Builds a fresh notification from the task's TaskInfo, falling back to the head task's tag,
     * and posts it under the fixed id.
     */
    private void updateNotification(Task<?, ?, ?> task, int progress, int nbTaskCompleted, int nbTasks, GlobalProgress globalProgress) {
        String taskTxt = "";
        String taskTitle = "";
        String taskEllipseTxt = "";
        Bitmap icon = null;
        // These defaults apply when no TaskInfo is found: empty texts and the constructor's icon.
        int smallIcon = _iconResource;
        Intent resultIntent = null;
        if (task != null) {
            try {
                // A tag that is not a HashMap throws here; the catch keeps the empty-text
                // defaults.
                HashMap<String, Object> tags = (HashMap<String, Object>) task.getTag();
                if (tags == null) { // fall back to the head task's tag
                    tags = (HashMap<String, Object>) task.head().getTag();
                }
                if (tags != null && tags.containsKey(TaskInfo.class.getName())) {
                    TaskInfo info = (TaskInfo) tags.get(TaskInfo.class.getName());
                    if (info != null) {
                        taskTitle = info.getTitleForTask();
                        taskTxt = info.getTextForTask();
                        taskEllipseTxt = info.getTextForEllipse();
                        icon = info.getIconBitmap();
                        // The TaskInfo icon resource replaces the constructor's icon as the small
                        // icon, so a default TaskInfo yields -1.
                        smallIcon = info.getIconResource();
                        resultIntent = info.getIntentProgressing();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Pending tasks beside the running one, for example 5 tasks with 2 completed gives 2
        // pending; 0 or less shows no count line.
        int nbrTaskAdded = nbTasks - nbTaskCompleted - 1;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(_context);
        mBuilder.setContentIntent(_contentIntent);
        mBuilder.setLargeIcon(icon);
        mBuilder.setSmallIcon(smallIcon);
        mBuilder.setContentTitle(taskTitle + " " + taskTxt + taskEllipseTxt);
        // The bar has a fixed maximum of 100, so progress is expected as a percentage of the
        // current task.
        mBuilder.setProgress(100, progress, false);
        mBuilder.setOngoing(true);
        mBuilder.setOnlyAlertOnce(true);
        if (nbrTaskAdded > 0) {
            // Chooses the plural string above one pending task and the singular one for exactly
            // one.
            mBuilder.setContentText("" + nbrTaskAdded + " " + _context.getString((nbrTaskAdded > 1) ? R.string.task_notif_pending_downloads : R.string.task_notif_pending_download));
        }
        // A TaskInfo progress intent replaces the constructor's content intent, reusing the same
        // request code.
        if (resultIntent != null)
            mBuilder.setContentIntent(PendingIntent.getActivity(_context, 11721614, resultIntent, 0));
        _notification = mBuilder.build();
        _notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;

        // Send the notification.
        ((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(11721614, _notification);

    }

    @Override
    public int getId() {
        // Matches the id passed to notify, so callers refer to the same notification that updates
        // replace.
        return 11721614;
    }


}
