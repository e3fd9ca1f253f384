/*
 * Builds the TaskInfo that describes the system notification for one issue's background task. It
 * sets the icons, the screen opened while the task runs and once it completes, and the title and
 * text for progress, success, cancellation and failure. Titles and texts come from string
 * resources or the issue name. All values are passed by position to the TaskInfo constructor, so
 * their order must match its parameters.
 */
package ch.nzz.nzzgeschichte.settings.factory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import ch.nzz.nzzgeschichte.R;
import ch.nzz.nzzgeschichte.ui.activities.CustomSplashScreenActivity;
import ch.nzz.nzzgeschichte.ui.activities.StoreActivity;
import ch.nzz.nzzgeschichte.utils.Utils;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.tasks.TaskInfo;

public class TaskInfoFactory extends TaskInfoPushFactory {

	public TaskInfoFactory() {
	}

	@Override
	public TaskInfo getTaskInfo(IssueKiosk issue, Context context) {

		int smallIcon = R.mipmap.ic_launcher;
		int iconId = R.mipmap.ic_launcher;


		// Both icons are the launcher mipmap, and the large one is decoded into a new Bitmap on
		// every call.
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				iconId);

		Intent intentProgressing = new Intent(context, StoreActivity.class);
		intentProgressing.putExtra("com.nzz.geschichte", issue.getTitle().getId());

		// Tapping a completed notification goes through the splash screen, carrying the issue id,
		// its local file path from Utils.buildIssueFilePath and the title id as extras; the launch
		// flag is the string "true", not a boolean.
		Intent intentCompleted = new Intent(context, CustomSplashScreenActivity.class);
		intentCompleted.putExtra("launchFromNotif", "true");
		intentCompleted.putExtra("id", issue.getId());
		intentCompleted.putExtra("path",Utils.buildIssueFilePath(context, issue.getId()));
		intentCompleted.putExtra("titleId",issue.getTitle().getId());

		// No detail URI and no cancel intent are given, and the cancellation and exception
		// notifications share the same failed text.
		Uri intentDetail = null;
		Intent intentCancelled = null;
		String titleForTask = context.getString(R.string.notif_title);
		String txtForTask = issue.getName();
		String titleForSuccess = issue.getName();
		String txtForSuccess = context.getString(R.string.notif_success);
		String titleForCancel = issue.getName();
		String txtForCancel = context.getString(R.string.notif_failed);
		String titleForException = issue.getName();
		String txtForException = context.getString(R.string.notif_failed);

		return new TaskInfo(smallIcon, largeIcon, intentDetail, intentProgressing,
				intentCompleted, intentCancelled, titleForTask, txtForTask,
				titleForSuccess, txtForSuccess, titleForCancel, txtForCancel,
				titleForException, txtForException);
	}
}
