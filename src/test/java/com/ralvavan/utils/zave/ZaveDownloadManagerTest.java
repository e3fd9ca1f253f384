package com.ralvavan.utils.zave;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import contentserver.ContentServer;

/**
 * Downloads a source of the content server stand-in through ZaveDownloadManager and the tasks manager.
 */
@RunWith(RobolectricTestRunner.class)
// A plain application: the app's own one would open the connection before the test sets the server.
@Config(application = Application.class)
public class ZaveDownloadManagerTest {

    private final Context _context = RuntimeEnvironment.getApplication();
    private final NotificationManager _notifications = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
    private ContentServer _server;
    private ZaveDownloadManager _manager;
    private final List<String> _events = new ArrayList<>();
    private final List<Integer> _progress = new ArrayList<>();
    private final List<String> _progressTitles = new ArrayList<>();
    private final List<Integer> _progressIcons = new ArrayList<>();
    private Task<?, ?, ?> _task;

    @Before
    public void setUp() throws Exception {
        _server = new ContentServer(ContentServer.DEFAULT_DATA, 0);
        ConnectionHelper.SERVER_URL = _server.getUrl();
        _manager = ZaveDownloadManager.getInstance(_context);
        _manager.setZaveDestinationPathBuilder((context, kioskId) -> new File(_context.getFilesDir(), "issues/" + kioskId).getPath());
    }

    @After
    public void tearDown() {
        ConnectionHelper.SERVER_URL = null;
        _server.stop();
    }

    /** The content source of a free issue, as the kiosk kit asks for it. */
    private SourceInfo source() throws InterruptedException {
        AtomicReference<SourceInfo> source = new AtomicReference<>();
        ConnectionHelper.getInstance(_context).getSourceFromZaveId("nzzg-2019-2", "nzzg-2019-2-content",
                (issueId, sourceInfo, error) -> source.set(sourceInfo));
        for (int i = 0; i < 500 && source.get() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return source.get();
    }

    /**
     * Starts the download of the parts with the notifications' texts of an issue, and runs the main
     * looper until it ends; the listener records the callbacks.
     */
    private void download(List<ZavePart> parts, final Runnable onFirstPart) throws InterruptedException {
        TaskInfo info = new TaskInfo(android.R.drawable.stat_sys_download, null, null, null, null, null,
                "Download", "Uhren und Zeit", "Uhren und Zeit", "heruntergeladen", "Uhren und Zeit", "abgebrochen", "Uhren und Zeit", "Fehler");
        download(parts, onFirstPart, new HashMap<>(Collections.singletonMap(TaskInfo.class.getName(), info)));
    }

    private void download(List<ZavePart> parts, final Runnable onFirstPart, final HashMap<String, Object> metadatas) throws InterruptedException {
        _task = _manager.download("z1", parts, metadatas, new ZaveDownloadManager.ZaveDownloadListener() {
            @Override
            public void onProgress(String id, HashMap<String, Object> m, int progress) {
                _progress.add(progress);
                Notification notification = shadowOf(_notifications).getNotification(11721614);
                if (notification != null) {
                    _progressTitles.add(notification.extras.getString(Notification.EXTRA_TITLE));
                    _progressIcons.add(notification.icon);
                }
            }

            @Override
            public void onFirstPartCompleted(String id, HashMap<String, Object> m, boolean hasMultiplePart) {
                _events.add("first part " + id + " " + hasMultiplePart + " " + _manager.isReadable(id));
                if (onFirstPart != null)
                    onFirstPart.run();
            }

            @Override
            public void onCompleted(String id, HashMap<String, Object> m) {
                _events.add("completed " + (m == metadatas));
            }

            @Override
            public void onFailed(String id, HashMap<String, Object> m, boolean cancelled) {
                _events.add(cancelled ? "cancelled" : "failed");
            }
        });
        // past the progress notification's 500 ms between updates
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        for (int i = 0; i < 500 && _manager.getDownload("z1") != null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void sourceDownloadsPartByPartIntoItsFolderWithNotifications() throws Exception {
        download(source().getParts(), null);

        assertEquals("[first part z1 true true, completed true]", _events.toString());
        assertEquals(100, (int) _progress.get(_progress.size() - 1));
        assertEquals("Download Uhren und Zeit...", _progressTitles.get(0));
        File folder = new File(_context.getFilesDir(), "issues/z1");
        assertEquals(folder.getPath(), _manager.getFinalDestPath("z1"));
        assertTrue(new File(folder, "magazine.xml").isFile());
        assertTrue(new File(folder, ".zavePart/images/background.png").isFile());
        assertTrue(_manager.isDownloaded("z1"));
        Notification completed = shadowOf(_notifications).getNotification(11721613);
        assertEquals("Uhren und Zeit", completed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("heruntergeladen", completed.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(_notifications).getNotification(11721614));
        // a second download completed while the first one's notification shows is stacked with it
        download(source().getParts(), null);
        completed = shadowOf(_notifications).getNotification(11721613);
        assertEquals("2 Downloads abgeschlossen", completed.extras.getString(Notification.EXTRA_TITLE));

        assertTrue(_manager.delete("z1"));
        assertFalse(folder.exists());
        assertFalse(_manager.isDownloaded("z1"));
    }

    @Test
    public void progressOfADownloadWithoutTaskInfoShowsTheAppIcon() throws Exception {
        download(source().getParts(), null, new HashMap<>());

        assertEquals("[first part z1 true true, completed true]", _events.toString());
        assertEquals(_context.getApplicationInfo().icon, (int) _progressIcons.get(0));
    }

    @Test
    public void downloadCancelledAfterItsFirstPartIsNotReportedComplete() throws Exception {
        // the second part's server answers only its headers until the download is cancelled
        final ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch cancelled = new CountDownLatch(1);
        new Thread(() -> {
            try (Socket socket = stalled.accept()) {
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n".getBytes());
                cancelled.await();
            } catch (Exception e) {
                // the download ends either way
            }
        }).start();
        HashMap<String, Object> part = new HashMap<>();
        part.put("name", "images");
        part.put("url", "http://127.0.0.1:" + stalled.getLocalPort() + "/images.zip");
        List<ZavePart> parts = ZavePart.createZaveParts(new ArrayList<>(Collections.singletonList(part)));
        parts.add(0, source().getParts().get(0));

        download(parts, () -> {
            _task.cancel(false);
            cancelled.countDown();
        });
        stalled.close();

        assertEquals("[first part z1 true true, cancelled]", _events.toString());
        assertFalse(_manager.isDownloaded("z1"));
        assertTrue(_manager.isReadable("z1"));
        assertNull(shadowOf(_notifications).getNotification(11721613));
    }
}
