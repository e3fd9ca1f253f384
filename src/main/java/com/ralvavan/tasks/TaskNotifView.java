/*
 * Posts a stacked success notification when a task reaches COMPLETED, using the TaskInfo found in
 * the task's tag map or an empty default. The constructor resolves the TaskInfo once; setStatus
 * then reads its success strings, icons and completion intent each time. Other statuses and error
 * messages leave the notification untouched.
 */
package com.ralvavan.tasks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ralvavan.utils.R;
import com.ralvavan.utils.notifications.NotificationStackWrapper;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TaskNotifView implements ITaskStatus {

    private Task<?, ?, ?> _task;
    private TaskInfo _taskInfo;
    private Context _context;
    private int _id = 11721614;

    public TaskNotifView(Context context, Task<?, ?, ?> task) {
        _task = task;
        _context = context;
        try {
            // If the tag is not a HashMap the cast throws; the catch keeps construction going and
            // the default TaskInfo below is used.
            HashMap<String, Object> tags = (HashMap<String, Object>) _task.getTag();
            if (tags != null && tags.containsKey(TaskInfo.class.getName())) {
                _taskInfo = (TaskInfo) tags.get(TaskInfo.class.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A default TaskInfo has empty success strings, so a task without one never gets a
        // completion notification.
        if (_taskInfo == null)
            _taskInfo = new TaskInfo();
    }

    @Override
    public void setStatus(ITaskView.TaskStatus status) {
        if (status == ITaskView.TaskStatus.COMPLETED) {
            // Both the success text and title must be non-empty, otherwise completion is ignored.
            if (TextUtils.isEmpty(_taskInfo.getTextForSuccess()) || TextUtils.isEmpty(_taskInfo.getTitleForSuccess()))
                return;
            // The TaskInfo icon resource goes to the stack wrapper, while the builder below gets
            // the separate small icon resource.
            int smallIcon = _taskInfo.getIconResource();
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(_context);
            mBuilder.setSmallIcon(_taskInfo.getSmallIconResource());
            mBuilder.setLargeIcon(_taskInfo.getIconBitmap());
            mBuilder.setAutoCancel(true);
            mBuilder.setContentTitle(_taskInfo.getTitleForSuccess());
            mBuilder.setContentText(_taskInfo.getTextForSuccess());
            mBuilder.setTicker(_taskInfo.getTextForSuccess());

            Intent notifIntent = _taskInfo.getIntentCompleted();
            // add current time to notification
            String notificationTitle = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date()) + _taskInfo.getStackedSeparator();
            String notificationText = _taskInfo.getStackedTextSuccess();

            String notificationSummary = _taskInfo.getStackedSummarySuccess();
            // Counts the notifications already displayed under stack id 11721613 plus this one, so
            // with two shown newSize is 3 and "-number-" becomes "3".
            int newSize = NotificationStackWrapper.loadDisplayedNotifications(_context, 11721613).size() + 1;

            String bigTitle = _context.getString(R.string.downloads_complete).replace("-number-", "" + newSize);

            // A single completion keeps the task's own success title; only from two onward is the
            // count title used.
            if (newSize > 1)
                mBuilder.setContentTitle(bigTitle);

            NotificationStackWrapper.postStackedNotification(_context, 11721613, mBuilder, smallIcon,
                    bigTitle, notificationTitle, notificationText, notificationSummary, notifIntent, null);

        } else if (status == ITaskView.TaskStatus.CANCELLED) {
        }

    }

    /**
     * Error messages are not shown by this view.
     */
    @Override
    public void setErrorMessage(String message) {
    }
}
