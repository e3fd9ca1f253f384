/*
 * An immutable percentage built by TasksManagerProxy and passed to ITasksManagerView.setProgress.
 */
package com.ralvavan.tasks;

/**
 * The progress of all the tasks the manager runs at once, 0 to 100 (an ended task counts 100).
 */
public class GlobalProgress {

    private final int _progress;

    GlobalProgress(int progress) {
        _progress = progress;
    }

    public int getProgress() {
        return _progress;
    }
}
