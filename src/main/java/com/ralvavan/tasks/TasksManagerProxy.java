/*
 * A singleton queue per application context. add records the task, creates the progress view if
 * none exists, and submits the task to a single-thread executor, so tasks run strictly one after
 * the other. Each ending is posted back to the main thread, where onTaskFinished removes the task
 * and notifies. _nbTasks and _nbTaskCompleted grow over one busy period and are reset, with the
 * view, when the queue empties. Shared state is guarded by the instance lock, and listener and
 * task callbacks run outside it.
 */
package com.ralvavan.tasks;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.ralvavan.utils.SafeHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tasks manager: runs the tasks added to it one after the other on a worker thread, shows the
 * running task's progress in a TasksManagerNotifView while tasks run, and the end of each task in
 * a TaskNotifView.
 */
public class TasksManagerProxy {

    public interface SearchTaskRequestListener {
        /**
         * @param foundTask the task, or null when the manager does not hold it.
         */
        void onTaskRequestReturned(Task<?, ?, ?> foundTask);
    }

    private static TasksManagerProxy sInstance;

    private final Context _context;
    /**
     * A single worker thread keeps tasks sequential.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    private final List<Task<?, ?, ?>> _tasks = new ArrayList<Task<?, ?, ?>>();
    /**
     * Tasks added since the queue was last empty, used as the divisor of the global progress.
     */
    private int _nbTasks;
    private int _nbTaskCompleted;
    private ITasksManagerView _view;

    private TasksManagerProxy(Context context) {
        _context = context.getApplicationContext();
    }

    public static synchronized TasksManagerProxy getInstance(Context context) {
        // A different application context gets a fresh manager with its own executor and an empty
        // queue.
        if (sInstance == null || sInstance._context != context.getApplicationContext()) {
            sInstance = new TasksManagerProxy(context);
        }
        return sInstance;
    }

    /**
     * Queues the task; it runs when the tasks added before it have ended.
     */
    public synchronized void add(final Task<?, ?, ?> task) {
        task._manager = this;
        _tasks.add(task);
        _nbTasks++;
        // The view exists only while tasks are queued; the first add after an idle period builds
        // it with the app's icon, label and launch intent.
        if (_view == null) {
            ApplicationInfo info = _context.getApplicationInfo();
            String label = String.valueOf(_context.getPackageManager().getApplicationLabel(info));
            _view = new TasksManagerNotifView(_context, info.icon, label, label,
                    _context.getPackageManager().getLaunchIntentForPackage(_context.getPackageName()));
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, and the resulting status is then posted to the main
                // thread.
                final ITaskView.TaskStatus status = task.run();
                SafeHandler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        onTaskFinished(task, status);
                    }
                });
            }
        });
    }

    /**
     * @return the tasks waiting or running, in their order.
     */
    public synchronized Iterator<Task<?, ?, ?>> getTasks() {
        // A copy, so iteration is not affected by later adds or removals.
        return new ArrayList<Task<?, ?, ?>>(_tasks).iterator();
    }

    public void find(String id, SearchTaskRequestListener listener) {
        Task<?, ?, ?> found = null;
        synchronized (this) {
            // Ids are unique, so at most one task matches; the listener is called on the caller's
            // thread after the lock is released.
            for (Task<?, ?, ?> task : _tasks) {
                if (task.getId().equals(id))
                    found = task;
            }
        }
        listener.onTaskRequestReturned(found);
    }

    void onTaskProgress(final Task<?, ?, ?> task, final int progress) {
        SafeHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                synchronized (TasksManagerProxy.this) {
                    // Progress for a task that has already finished, or that arrives after the
                    // view was reset, is not shown; this check also keeps _nbTasks non-zero in the
                    // division below.
                    if (_view != null && _tasks.contains(task)) {
                        // Each finished task counts as 100: with 1 of 3 tasks done and the running
                        // one at 50, (100 + 50) / 3 = 50.
                        int global = (_nbTaskCompleted * 100 + progress) / _nbTasks;
                        _view.setProgress(task, progress, _nbTaskCompleted, _nbTasks, new GlobalProgress(global));
                    }
                }
                // Called on the main thread even when the view update was skipped.
                task.onProgressUpdate(progress);
            }
        });
    }

    private void onTaskFinished(Task<?, ?, ?> task, ITaskView.TaskStatus status) {
        synchronized (this) {
            _tasks.remove(task);
            // Counted whatever the status, so cancelled and failed tasks also advance the global
            // progress.
            _nbTaskCompleted++;
            if (_tasks.isEmpty()) {
                // nothing runs any more: the progress notification goes away
                ((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(_view.getId());
                _view = null;
                _nbTasks = 0;
                _nbTaskCompleted = 0;
            }
        }
        // Runs after the lock is released, so task code cannot hold up the manager; a
        // TaskNotifView then shows how the task ended.
        task.finish(status);
        new TaskNotifView(_context, task).setStatus(status);
    }
}
