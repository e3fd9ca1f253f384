/*
 * Snapshot of one source of an issue and its download. The flags and the task are fixed at
 * construction, so seeing later downloaded or readable changes needs a new instance. Only the
 * cancellation and the progress are read live from the task.
 */
package com.ralvavan.dp.kioskwidgets.model;

import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.tasks.Task;

/**
 * A source of an issue with the state of its download at the time it was made.
 */
public class SourceKiosk {

    private final Source _source;
    private final Task<?, ?, ?> _download;
    private final boolean _readable;
    private final boolean _downloaded;

    /**
     * @param download   the task of its download waiting or running, or null.
     * @param readable   true when its first part is downloaded.
     * @param downloaded true when all its parts are downloaded.
     */
    public SourceKiosk(Source source, Task<?, ?, ?> download, boolean readable, boolean downloaded) {
        _source = source;
        _download = download;
        _readable = readable;
        _downloaded = downloaded;
    }

    public String getId() {
        return _source.getId();
    }

    public boolean isDownloading() {
        // A cancelled task counts as cancelling, not downloading, so this and isDownloadCancelling
        // are never both true.
        return _download != null && !_download.isCancelled();
    }

    /**
     * @return true from the cancel of its download until the download stops.
     */
    public boolean isDownloadCancelling() {
        return _download != null && _download.isCancelled();
    }

    public boolean isDownloaded() {
        return _downloaded;
    }

    public boolean isReadable() {
        return _readable;
    }

    /**
     * @return the progress of its download, 0 to 100.
     */
    public int getGlobalDownloadProgress() {
        // With no task the progress reads 0, even for a source that is fully downloaded. Check
        // isDownloaded first.
        return _download == null ? 0 : _download.getProgress();
    }
}
