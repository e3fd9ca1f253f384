/*
 * Holds one job's params, tag, cancel flag and last progress, and maps the outcome of
 * doInBackground to a TaskStatus. TasksManagerProxy.add sets _manager, calls run on the worker
 * thread and later calls finish on the main thread. publishProgress reports through the manager,
 * which calls onProgressUpdate back on the main thread.
 */
package com.ralvavan.tasks;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A piece of background work run by the tasks manager (see TasksManagerProxy.add): doInBackground
 * runs on the manager's worker thread, onProgressUpdate and onFinished on the main thread.
 * The tag is read by the task views: a HashMap&lt;String, Object&gt; holding the task's TaskInfo
 * under TaskInfo.class.getName().
 */
public abstract class Task<Params, Progress extends Number, Result> {

    /**
     * Shared by all tasks so that ids are unique within the process; the first task gets "1".
     */
    private static final AtomicLong sNextId = new AtomicLong();

    private final String _id = String.valueOf(sNextId.incrementAndGet());
    private final Params _params;
    private final Object _tag;
    /**
     * Volatile because cancel may be called on a different thread from the one running run and
     * publishProgress.
     */
    private volatile boolean _cancelled;
    private volatile int _progress;
    private Result _result;

    /**
     * Set by TasksManagerProxy.add; until then publishProgress only stores the value.
     */
    TasksManagerProxy _manager;

    public Task(Params params, Object tag) {
        _params = params;
        _tag = tag;
    }

    public String getId() {
        return _id;
    }

    public Object getTag() {
        return _tag;
    }

    /**
     * The task this one is part of; a task run on its own is its own head.
     */
    public Task<?, ?, ?> head() {
        return this;
    }

    /**
     * A task not started yet never runs and ends CANCELLED; a running one ends CANCELLED when its
     * doInBackground sees isCancelled() and throws.
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Only sets a flag: a running doInBackground must check isCancelled itself to stop early.
        _cancelled = true;
        return true;
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    /**
     * @return the last progress published, 0 to 100.
     */
    public int getProgress() {
        return _progress;
    }

    /**
     * Returning ends the task COMPLETED, throwing ends it FAILED (CANCELLED once cancelled).
     */
    protected abstract Result doInBackground(Params params) throws Exception;

    /**
     * Called from doInBackground; the manager shows it and hands it to onProgressUpdate.
     */
    protected void publishProgress(Progress progress) {
        // intValue truncates, so a Float of 42.7 is stored and reported as 42.
        _progress = progress.intValue();
        if (_manager != null)
            _manager.onTaskProgress(this, _progress);
    }

    protected void onProgressUpdate(int progress) {
    }

    /**
     * @param result what doInBackground returned, null unless COMPLETED.
     */
    protected void onFinished(ITaskView.TaskStatus status, Result result) {
    }

    ITaskView.TaskStatus run() {
        // Checked on the worker thread before doInBackground, so a task cancelled while still
        // queued never starts.
        if (_cancelled)
            return ITaskView.TaskStatus.CANCELLED;
        try {
            _result = doInBackground(_params);
        } catch (Exception e) {
            // An exception thrown after cancel counts as CANCELLED rather than FAILED.
            if (_cancelled)
                return ITaskView.TaskStatus.CANCELLED;
            e.printStackTrace();
            return ITaskView.TaskStatus.FAILED;
        }
        return ITaskView.TaskStatus.COMPLETED;
    }

    void finish(ITaskView.TaskStatus status) {
        // The result is passed on only for COMPLETED, even when doInBackground returned a value
        // before a later cancel.
        onFinished(status, status == ITaskView.TaskStatus.COMPLETED ? _result : null);
    }
}
