/*
 * Receives a task's error message; TaskStatus names its three possible endings.
 */
package com.ralvavan.tasks;

/**
 * A view of one task's outcome.
 */
public interface ITaskView {

    enum TaskStatus {
        COMPLETED,
        CANCELLED,
        FAILED
    }

    void setErrorMessage(String message);
}
