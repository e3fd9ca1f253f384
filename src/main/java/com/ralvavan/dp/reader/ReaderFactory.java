/*
 * Builds the Intent that starts the reader on one issue folder. The constructor fixes the activity
 * and folder, and the put* and register* calls collect extras in one Bundle. start then checks,
 * off the main thread, that the folder holds the magazine document file. Back on the main thread
 * it builds the Intent from the class name, the collected extras and the folder path, or it
 * forwards the failure. Extras should be put before start, because the Bundle is copied into the
 * Intent only when that check ends.
 */
package com.ralvavan.dp.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.ralvavan.dp.reader.engine.DocumentHistoryEntry;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.stats.StatOperationFactory;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.parser.AVEDocumentParser;
import com.ralvavan.utils.BaseAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;

/**
 * Builds the Intent opening a downloaded issue's folder in the reader: only a folder holding a
 * magazine document can be read (by ReaderActivity).
 */
public class ReaderFactory extends IReaderFactory {

    private Activity _activity;
    private String _filePath;
    /**
     * Shared by every put call and copied whole into the Intent. A name put twice keeps only its
     * last value, whatever the type.
     */
    private Bundle _extras = new Bundle();

    public ReaderFactory(Activity activity, String filePath) {
        _activity = activity;
        _filePath = filePath;
    }

    @Override
    public void getReaderForDocumentPath(final Context context, final String filePath, final EventsListener<Reader> callback) {
        // The result and any failure travel as one Object, and onPostExecute tells them apart by
        // type. The check runs in the background and the callback runs on the main thread.
        new BaseAsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return getReaderForDocumentPathSynchronous(context, filePath);
                } catch (Exception e) {
                    // The exception is returned rather than thrown, so it reaches the callback on
                    // the main thread instead of ending the task.
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // Anything other than a Reader can only be the exception caught in doInBackground,
                // so the cast holds.
                if (result instanceof Reader) {
                    callback.onDocTypeDetermined((Reader) result);
                } else {
                    callback.onDocTypeDeterminationException((Exception) result);
                }
            }
        }.submit();
    }

    @Override
    protected Reader getReaderForDocumentPathSynchronous(Context context, String filePath) throws Exception {
        // isFile is false when the path is missing or is a directory. A folder that holds a
        // directory under the document's name therefore fails like an empty folder, and so does a
        // null path.
        if (filePath == null || !new File(filePath, AVEDocumentParser.DOCUMENT_FILE_NAME).isFile()) {
            throw new FileNotFoundException("no magazine document in " + filePath);
        }
        // MAGAZINES is the only reader type this factory yields.
        return Reader.MAGAZINES;
    }

    /**
     * The Intent names ReaderActivity in the app's package, with the document folder and the
     * extras put so far.
     */
    @Override
    public void start(final EventsListener<Intent> callback) {
        // The folder checked is the one given to the constructor, not one passed to start.
        getReaderForDocumentPath(_activity, _filePath, new EventsListener<Reader>() {
            @Override
            public void onDocTypeDetermined(Reader reader) {
                Intent intent = new Intent();
                intent.setClassName(_activity, READER_CLASS_NAME);
                // The collected extras go in first and the folder path after them. An extra put
                // under READER_EXTRA_DOC_PATH is therefore always replaced by the constructor's
                // path.
                intent.putExtras(_extras);
                intent.putExtra(READER_EXTRA_DOC_PATH, _filePath);
                callback.onDocTypeDetermined(intent);
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                // On failure no Intent is built and the exception reaches the caller unchanged.
                callback.onDocTypeDeterminationException(e);
            }
        });
    }

    @Override
    public void putExtraDebug(String path) {
        // Stored as a string under the debug option key.
        _extras.putString(READER_EXTRA_OPTION_DEBUG, path);
    }

    /**
     * The app gives its reference key and the issue's id here: the second value travels as the
     * issue id.
     */
    @Override
    public void putExtraIntegrityInfo(String androidHash, String filePath) {
        _extras.putString(READER_EXTRA_ANDROID_HASH, androidHash);
        _extras.putString(READER_EXTRA_ISSUE_ID, filePath);
    }

    @Override
    public void putExtra(String name, String value) {
        _extras.putString(name, value);
    }

    @Override
    public void putExtra(String name, int value) {
        _extras.putInt(name, value);
    }

    @Override
    public void putExtra(String name, double value) {
        _extras.putDouble(name, value);
    }

    @Override
    public void putExtra(String name, boolean value) {
        _extras.putBoolean(name, value);
    }

    @Override
    public void putExtra(String name, long value) {
        _extras.putLong(name, value);
    }

    @Override
    public void putExtra(String name, Serializable value) {
        // Every overload writes into the same Bundle. Putting a name through this method after
        // another overload replaces that earlier value.
        _extras.putSerializable(name, value);
    }

    @Override
    public void putExtra(String name, Parcelable value) {
        _extras.putParcelable(name, value);
    }

    @Override
    public void putExtraLocation(ReaderLocation value) {
        // Stored serialized, so the location reaches the reader as a copy.
        _extras.putSerializable(READER_EXTRA_GO_TO_LOCATION, value);
    }

    @Override
    public void putExtraHistoryEntry(DocumentHistoryEntry entry) {
        _extras.putSerializable(READER_EXTRA_HISTORY_ENTRY, entry);
    }

    @Override
    public void registerCustomStats(StatOperationFactory factory, StatSettings settings) {
        // Factory and settings go under two separate keys. Calling this again replaces both.
        _extras.putSerializable(READER_EXTRA_OPTION_STATS_FACTORY, factory);
        _extras.putSerializable(READER_EXTRA_OPTION_STATS_SETTINGS, settings);
    }
}
