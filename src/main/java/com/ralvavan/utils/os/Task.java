/*
 * Wraps AsyncTask so that subclasses get their data from the constructor and override
 * doInBackground and postExecute without parameters. The final overrides route the framework's
 * calls to those methods.
 */
package com.ralvavan.utils.os;

import android.os.AsyncTask;

/**
 * An AsyncTask on one piece of data: doInBackground runs on the executor given to
 * executeOnExecutor, postExecute then on the main thread unless the task was cancelled.
 */
public abstract class Task<P, R> extends AsyncTask<Void, Void, R> {

    protected P _data;

    public Task(P data) {
        _data = data;
    }

    public abstract R doInBackground();

    public void postExecute(R result) {
    }

    public void cancel() {
        // false lets a doInBackground that is already running finish, but postExecute is then
        // skipped.
        cancel(false);
    }

    @Override
    protected final R doInBackground(Void... params) {
        return doInBackground();
    }

    @Override
    protected final void onPostExecute(R result) {
        postExecute(result);
    }
}
