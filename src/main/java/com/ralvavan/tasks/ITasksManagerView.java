/*
 * The display of the tasks manager's progress. TasksManagerProxy creates one when a task is added
 * to an idle queue, feeds it with setProgress, and cancels its notification through getId once the
 * queue empties.
 */
package com.ralvavan.tasks;

import android.app.Notification;

/**
 * Shows the progress of the tasks manager's running task; getId and getNotification give the
 * ongoing notification.
 */
public interface ITasksManagerView {

    void setPresenter(Object presenter);

    Notification getNotification();

    void setErrorMessage(String message);

    /**
     * @param progress        the running task's progress, 0 to 100.
     * @param nbTaskCompleted tasks ended since the manager started running.
     * @param nbTasks         tasks added since the manager started running, the running one included.
     */
    void setProgress(Task<?, ?, ?> task, int progress, int nbTaskCompleted, int nbTasks, GlobalProgress globalProgress);

    /**
     * The notification id that is cancelled when the last queued task ends.
     */
    int getId();
}
