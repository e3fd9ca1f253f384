/*
 * Holds what the notification views show for a task: icons, a title and text for each outcome (in
 * progress, success, cancel, exception), extra success strings for the stacked completion
 * notification, a notification tag and the intents to open for each state. Values come in through
 * one of the constructors and can later be replaced in groups by the setImages, setProgressing,
 * setSuccess, setCancel and setException setters. The notification views look an instance up in
 * the task's tag map under the key TaskInfo.class.getName() and only read it through the getters.
 */
package com.ralvavan.tasks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Class that allows those who use Task to display informations about the
 * current task in Views.
 * It is used by the TaskNotifView for example: it will store
 * the current state of the task
 *
 */
public class TaskInfo {

    /**
     * Set to -1 by the no-argument constructor; the notification views read it as a small icon
     * resource id.
     */
    private int _iconResource;
    private Bitmap _iconBitmap;
    private Uri _iconBitmapUri;

    private String _titleForTask;
    private String _txtForTask;

    private String _titleForSuccess;
    private String _txtForSuccess;

    private String _titleForCancel;
    private String _txtForCancel;

    private String _titleForException;
    private String _txtForException;

    /**
     * Appended directly after the progress text in the manager's notification title; constructors
     * default it to "...".
     */
    private String _txtForEllipse;

    /**
     * The three stacked success strings stay null until setSuccess is called, because no
     * constructor assigns them.
     */
    private String _stackedTextSuccess;
    private String _stackedTitleSuccess;
    private String _stackedSummarySuccess;
    /**
     * Put after the time of day in each stacked success line; defaults to " - ".
     */
    private String _stackedSeparator;

    /**
     * Null unless one of the constructors taking a notifTag was used.
     */
    private String _notifTag;
    /**
     * Only setImages assigns this, so it stays at the int default 0 otherwise.
     */
    private int _smallIconResource;

    private Intent _intentProgressing;
    private Intent _intentCompleted;
    private Intent _intentCancelled;


    /**
     * Delegates with icon -1, null bitmap, uri and intents, and empty strings for every title and
     * text; with empty success strings TaskNotifView posts nothing when the task completes.
     */
    public TaskInfo() {
        this(-1,null,null,null, null,null,"","","","","","","","");
    }

    /**
     * The base constructor every other constructor delegates to; it fixes the ellipsis and
     * separator defaults and leaves the tag, the stacked strings and the small icon unset.
     */
    public TaskInfo(int icon, Bitmap iconBitmap, Uri iconBitmapUri, Intent intentProgressing, Intent intentCompleted, Intent intentCancelled,
                    String titleForTask, String txtForTask,
                    String titleForSuccess, String txtForSuccess,
                    String titleForCancel, String txtForCancel,
                    String titleForException, String txtForException) {

        _intentProgressing = intentProgressing;
        _intentCompleted = intentCompleted;
        _intentCancelled = intentCancelled;
        _iconResource=icon;
        _iconBitmap=iconBitmap;
        _iconBitmapUri=iconBitmapUri;
        _titleForTask = titleForTask;
        _txtForTask = txtForTask;
        _titleForSuccess = titleForSuccess;
        _txtForSuccess = txtForSuccess;
        _titleForCancel = titleForCancel;
        _txtForCancel = txtForCancel;
        _titleForException = titleForException;
        _txtForException = txtForException;

        _txtForEllipse = "...";
        _stackedSeparator = " - ";
    }

    public TaskInfo(String notifTag, int icon, Bitmap iconBitmap, Uri iconBitmapUri, Intent intentProgressing, Intent intentCompleted, Intent intentCancelled,
                    String titleForTask, String txtForTask,
                    String titleForSuccess, String txtForSuccess,
                    String titleForCancel, String txtForCancel,
                    String titleForException, String txtForException) {
        // Delegating first sets all the shared fields and defaults; only the tag is added
        // afterwards.
        this(icon,iconBitmap,iconBitmapUri, intentProgressing, intentCompleted, intentCancelled,
                titleForTask, txtForTask,
                titleForSuccess, txtForSuccess,
                titleForCancel, txtForCancel,
                titleForException, txtForException);

        _notifTag = notifTag;
    }

    /**
     * Same as the tag constructor but also takes a custom ellipsis text.
     */
    public TaskInfo(String notifTag, int icon, Bitmap iconBitmap, Uri iconBitmapUri, Intent intentProgressing, Intent intentCompleted, Intent intentCancelled,
                    String titleForTask, String txtForTask,
                    String titleForSuccess, String txtForSuccess,
                    String titleForCancel, String txtForCancel,
                    String titleForException, String txtForException,String txtEllipse) {
        this(icon,iconBitmap,iconBitmapUri,intentProgressing,intentCompleted,intentCancelled,
                titleForTask, txtForTask,
                titleForSuccess, txtForSuccess,
                titleForCancel, txtForCancel,
                titleForException, txtForException);

        _notifTag = notifTag;
        // Must come after the delegated call, since that call sets the ellipsis to "..." and would
        // otherwise overwrite this value.
        _txtForEllipse = txtEllipse;
    }

    public Intent getIntentProgressing() {
        return _intentProgressing;
    }

    public Intent getIntentCompleted() {
        return _intentCompleted;
    }

    public Intent getIntentCancelled() {
        return _intentCancelled;
    }


    public String getTitleForSuccess() {
        return _titleForSuccess;
    }


    public String getTextForSuccess() {
        return _txtForSuccess;
    }


    public int getIconResource() {
        return _iconResource;
    }


    public String getTitleForCancel() {
        return _titleForCancel;
    }


    public String getTextForCancel() {
        return _txtForCancel;
    }


    public String getTitleForTask() {
        return _titleForTask;
    }


    public String getTextForTask() {
        return _txtForTask;
    }

    public String getTitleForException(){
        return _titleForException;
    }

    public String getTextForException(){
        return _txtForException;
    }


    public Bitmap getIconBitmap() {
        return _iconBitmap;
    }

    public Uri getIconBitmapUri() {
        return _iconBitmapUri;
    }


    public String getNotifTag() {
        return _notifTag;
    }

    /**
     * The only setter that changes the completion intent without also replacing the success texts.
     */
    public void setIntentCompleted(Intent intentCompleted) {
        this._intentCompleted = intentCompleted;
    }

    public String getTextForEllipse() {
        return _txtForEllipse;
    }

    public void setTextForEllipse(String txtForEllipse) {
        this._txtForEllipse = txtForEllipse;
    }

    public String getStackedTitleSuccess() {
        return _stackedTitleSuccess;
    }

    public String getStackedTextSuccess() {
        return _stackedTextSuccess;
    }

    public String getStackedSummarySuccess() {
        return _stackedSummarySuccess;
    }

    public String getStackedSeparator() {
        return _stackedSeparator;
    }

    public void setStackedSeparator(String stackedSeparator) {
        this._stackedSeparator = stackedSeparator;
    }

    public int getSmallIconResource() {
        return _smallIconResource;
    }
    /**
     * Replaces all image fields at once, and is the only way to set the small icon used as the
     * completion notification's small icon.
     */
    public void setImages(int icon, Bitmap iconBitmap, Uri iconBitmapUri, int smallIcon){
        _iconResource = icon;
        _iconBitmap = iconBitmap;
        _iconBitmapUri = iconBitmapUri;
        _smallIconResource = smallIcon;
    }
    public void setProgressing(String title,String text,Intent intentProgressing){
        _titleForTask = title;
        _txtForTask = text;
        _intentProgressing = intentProgressing;
    }
    /**
     * Replaces the success title, text and intent together and is the only place the stacked
     * title, text and summary are assigned; TaskNotifView posts nothing on completion if the title
     * or text is empty.
     */
    public void setSuccess(String title,String text,Intent intentCompleted,String stackedTitle,String stackedText,String stackedSummary){
        _titleForSuccess = title;
        _txtForSuccess = text;
        _intentCompleted = intentCompleted;
        _stackedTitleSuccess = stackedTitle;
        _stackedTextSuccess = stackedText;
        _stackedSummarySuccess = stackedSummary;
    }
    public void setCancel(String title,String text,Intent intentCancel){
        _titleForCancel = title;
        _txtForCancel = text;
        _intentCancelled = intentCancel;
    }
    /**
     * Unlike the other outcome setters there is no intent to set for the exception case.
     */
    public void setException(String title,String text){
        _titleForException = title;
        _txtForException = text;
    }
}
