/*
 * Adds to ITaskView the call that reports how a task ended.
 */
package com.ralvavan.tasks;

/**
 * Told by the tasks manager how a task ended.
 */
public interface ITaskStatus extends ITaskView {

    void setStatus(ITaskView.TaskStatus status);
}
