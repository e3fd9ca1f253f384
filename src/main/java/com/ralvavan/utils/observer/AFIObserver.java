/*
 * A single-callback observer that receives the new model on every change.
 */
package com.ralvavan.utils.observer;

/**
 * Observes a model: told each time the model changes.
 */
public interface AFIObserver<T> {

    void updateModel(T model);
}
