/*
 * Abstract hook the application subclasses to give, per issue, the details of the notifications
 * shown during its download. PushReceiver holds the instance in a static field.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.tasks.TaskInfo;

/**
 * Gives the texts, icons and targets of the notifications of an issue's download.
 */
public abstract class TaskInfoPushFactory {

    public abstract TaskInfo getTaskInfo(IssueKiosk issue, Context context);
}
