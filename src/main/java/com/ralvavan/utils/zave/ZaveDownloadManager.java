/*
 * Fetches a zave's zip parts over HTTP on a background task and unpacks them, keeping one task per
 * zave id in a map that the task leaves when it finishes. The first part is unpacked into a
 * sibling folder ending in .tmp and then renamed into place, so the zave's folder exists only once
 * that part is whole; isReadable checks exactly this. A marker file written after the last part is
 * what isDownloaded checks, and delete removes the folder together with the marker. Listener calls
 * carry the id and metadatas given to download, and onFirstPartCompleted is posted through
 * SafeHandler.
 */
package com.ralvavan.utils.zave;

import android.content.Context;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.tasks.ITaskView;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.SafeHandler;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.CountingInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the zave of a source, part by part, as a task of the tasks manager. The first part is
 * unpacked into the zave's folder (getFinalDestPath), each other part into the folder
 * .zavePart/&lt;part name&gt; inside it, where the reader looks for page resources.
 */
public class ZaveDownloadManager {

    public interface ZaveDestinationPathBuilder {
        String buildPathFromId(Context context, String kioskId);
    }

    /**
     * Called on the main thread, with the zave id and the metadatas given to download.
     */
    public interface ZaveDownloadListener {
        void onProgress(String id, HashMap<String, Object> metadatas, int progress);

        /**
         * The first part is in the zave's folder: it can be read.
         */
        void onFirstPartCompleted(String id, HashMap<String, Object> metadatas, boolean hasMultiplePart);

        void onCompleted(String id, HashMap<String, Object> metadatas);

        /**
         * The download stopped before completion; the first part stays if it was complete.
         */
        void onFailed(String id, HashMap<String, Object> metadatas, boolean cancelled);
    }

    private static final String COMPLETED_FILE = ".zaveCompleted";

    /**
     * Replaced whenever a different application context asks for it. The new instance starts with
     * an empty map, so getDownload on it does not see tasks started through the old one.
     */
    private static ZaveDownloadManager sInstance;

    private final Context _context;
    private ZaveDestinationPathBuilder _pathBuilder;
    /**
     * Keyed by zave id. A second download of the same id replaces the entry, and onFinished
     * removes an entry only while it is still that same task.
     */
    private final HashMap<String, Task<?, ?, ?>> _downloads = new HashMap<String, Task<?, ?, ?>>();

    private ZaveDownloadManager(Context context) {
        // Only the application context is kept, so the singleton holds on to no activity.
        _context = context.getApplicationContext();
    }

    public static synchronized ZaveDownloadManager getInstance(Context context) {
        // The contexts are compared by reference, so any other application context object yields a
        // new instance.
        if (sInstance == null || sInstance._context != context.getApplicationContext()) {
            sInstance = new ZaveDownloadManager(context);
        }
        return sInstance;
    }

    public void setZaveDestinationPathBuilder(ZaveDestinationPathBuilder pathBuilder) {
        _pathBuilder = pathBuilder;
    }

    /**
     * @return the zave's folder: the path builder's path, or zaves/&lt;zaveId&gt; in the app's files.
     */
    public String getFinalDestPath(String zaveId) {
        // Without a builder the folder is under the app's files dir; for example, id "42" gives
        // <filesDir>/zaves/42.
        if (_pathBuilder != null)
            return _pathBuilder.buildPathFromId(_context, zaveId);
        return new File(_context.getFilesDir(), "zaves" + File.separator + zaveId).getPath();
    }

    /**
     * Queues the download of the parts (a source's parts, the first part first) into the zave's
     * folder, replacing what it held.
     *
     * @param metadatas the task's tag, handed back to the listener: it holds the TaskInfo of the
     *                  notifications under TaskInfo.class.getName().
     * @return the task: getProgress() is the download's progress, cancel(false) stops it.
     */
    public synchronized Task<?, ?, ?> download(String zaveId, List<ZavePart> parts, HashMap<String, Object> metadatas,
                                               ZaveDownloadListener listener) {
        // The task is put in the map before it is queued, so getDownload finds it at once. A
        // previous task for the same id is not cancelled here; it only loses its map entry.
        DownloadTask task = new DownloadTask(zaveId, parts, metadatas, listener);
        _downloads.put(zaveId, task);
        TasksManagerProxy.getInstance(_context).add(task);
        return task;
    }

    /**
     * @return the task of the zave's download waiting or running, or null.
     */
    public synchronized Task<?, ?, ?> getDownload(String zaveId) {
        return _downloads.get(zaveId);
    }

    /**
     * @return true when the first part is in the zave's folder.
     */
    public boolean isReadable(String zaveId) {
        // Only checks for a directory. During a download the folder is deleted first and is absent
        // until part 0 is renamed into it.
        return new File(getFinalDestPath(zaveId)).isDirectory();
    }

    /**
     * @return true when all the parts are in the zave's folder.
     */
    public boolean isDownloaded(String zaveId) {
        // The marker is created only after every part has been unpacked and the task was not
        // cancelled.
        return new File(getFinalDestPath(zaveId), COMPLETED_FILE).exists();
    }

    public boolean delete(String zaveId) {
        // Removes the folder with its parts and marker. It returns false when nothing was deleted,
        // for instance when the folder was missing, and it does not stop a running download.
        return FileUtils.deleteQuietly(new File(getFinalDestPath(zaveId)));
    }

    /**
     * One download: it goes through the parts in order, reports progress as a percentage of the
     * whole, and on finishing clears its map entry and tells the listener how it ended.
     */
    private class DownloadTask extends Task<List<ZavePart>, Integer, Void> {

        private final String _zaveId;
        private final HashMap<String, Object> _metadatas;
        private final ZaveDownloadListener _listener;

        DownloadTask(String zaveId, List<ZavePart> parts, HashMap<String, Object> metadatas, ZaveDownloadListener listener) {
            super(parts, metadatas);
            _zaveId = zaveId;
            _metadatas = metadatas;
            _listener = listener;
        }

        @Override
        protected Void doInBackground(List<ZavePart> parts) throws Exception {
            File dest = new File(getFinalDestPath(_zaveId));
            // the first part is unpacked beside the folder, which appears once the part is whole
            File firstPartDir = new File(dest.getPath() + ".tmp");
            // Deleting first means that, once a new download of an existing zave starts, neither
            // isReadable nor isDownloaded is true until the new first part is whole.
            FileUtils.deleteDirectory(dest);
            try {
                for (int i = 0; i < parts.size(); i++) {
                    // Part 0 goes to the .tmp folder. Any part i > 0 goes to
                    // <dest>/<ZAVE_PART_FOLDER>/<its name>, inside dest, which exists from part
                    // 0's rename on.
                    File dir = i == 0 ? firstPartDir
                            : new File(dest, ReaderEngineConstants.ZAVE_PART_FOLDER + File.separator + parts.get(i).getName());
                    // Clears what an earlier attempt left behind. Two parts with the same name
                    // share a folder, so the later one wipes what the earlier one unpacked.
                    FileUtils.deleteDirectory(dir);
                    unzip(parts.get(i).getUrl(), dir, i, parts.size());
                    if (i == 0) {
                        // If the rename fails, the IOException ends the task before any other part
                        // is fetched, and the finally removes the .tmp folder.
                        if (!firstPartDir.renameTo(dest))
                            throw new IOException("cannot move " + firstPartDir + " to " + dest);
                        // Computed outside the Runnable because the posted code runs later. The
                        // listener hears of the first part while the remaining parts keep
                        // downloading.
                        final boolean hasMultiplePart = parts.size() > 1;
                        SafeHandler.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                _listener.onFirstPartCompleted(_zaveId, _metadatas, hasMultiplePart);
                            }
                        });
                    }
                }
                // A cancel that arrives after the last byte was read still fails the task here, so
                // a cancelled download never gets the marker.
                checkCancelled();
                new File(dest, COMPLETED_FILE).createNewFile();
            } finally {
                // This also runs on success, when the .tmp path no longer exists after the rename.
                // On failure or cancel it removes a half-unpacked first part.
                FileUtils.deleteQuietly(firstPartDir);
            }
            return null;
        }

        private void unzip(String url, File dir, int index, int count) throws IOException {
            // Checked before connecting, so no further part's connection is opened once the task
            // is cancelled.
            checkCancelled();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 fails the whole task, including other 2xx codes.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                // getContentLength returns -1 when the length is unknown. Progress within the part
                // is then 0, so the overall progress only moves from one part to the next.
                long length = connection.getContentLength();
                // Counts the compressed bytes read from the network, which is what the content
                // length measures. Because of the buffering, the count can run ahead of the bytes
                // unpacked so far.
                CountingInputStream counted = new CountingInputStream(new BufferedInputStream(connection.getInputStream()));
                ZipInputStream zip = new ZipInputStream(counted);
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // Each entry is placed under dir by its name. A directory entry only creates a
                    // folder.
                    File file = new File(dir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // Parent folders are made for each file, since an archive need not list its
                    // directory entries before its files.
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int read;
                        // Cancellation is checked for every buffer of up to 8192 bytes, so a
                        // cancel stops a file midway. The finally still closes the file, and the
                        // exception then ends the task.
                        while ((read = zip.read(buffer)) > 0) {
                            checkCancelled();
                            out.write(buffer, 0, read);
                            // For example, with the second of four parts (index 1, count 4) and
                            // 3000 of 6000 bytes read: partProgress is 50, and progress is (100 +
                            // 50) / 4 = 37. min caps the value at 100 when more bytes arrive than
                            // the stated length.
                            long partProgress = length > 0 ? Math.min(100, counted.getByteCount() * 100 / length) : 0;
                            int progress = (int) ((index * 100 + partProgress) / count);
                            // Progress is published only when the integer percentage changes, not
                            // once per buffer.
                            if (progress != getProgress())
                                publishProgress(progress);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                // Disconnects whether the part succeeded or failed.
                connection.disconnect();
            }
        }

        /**
         * Unwinds the download from any depth in one step, passing through the finally blocks that
         * close the file, disconnect and remove the .tmp folder.
         */
        private void checkCancelled() {
            if (isCancelled())
                throw new CancellationException(_zaveId);
        }

        @Override
        protected void onProgressUpdate(int progress) {
            _listener.onProgress(_zaveId, _metadatas, progress);
        }

        @Override
        protected void onFinished(ITaskView.TaskStatus status, Void result) {
            // Synchronized on the manager, as download and getDownload are. Only this task's own
            // entry is removed, because if download was called again for the id, the newer task
            // must stay findable.
            synchronized (ZaveDownloadManager.this) {
                if (_downloads.get(_zaveId) == this)
                    _downloads.remove(_zaveId);
            }
            // Every status other than COMPLETED is a failure. cancelled is true only for
            // CANCELLED, so an error is reported with false.
            if (status == ITaskView.TaskStatus.COMPLETED)
                _listener.onCompleted(_zaveId, _metadatas);
            else
                _listener.onFailed(_zaveId, _metadatas, status == ITaskView.TaskStatus.CANCELLED);
        }
    }
}
