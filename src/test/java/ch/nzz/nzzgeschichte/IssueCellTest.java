/*
 * Drives the store's issue cells through their button states with Robolectric. Each test starts
 * the store through AppTest, picks a cell by its issue label, clicks views by id and then polls
 * with await until the cell shows the expected buttons or a new dialog appears. Download speed is
 * steered through _server.setDownloadRate: a nonzero rate keeps a download running long enough to
 * cancel it or scroll its cell away, and the rate is set back to 0 before the test awaits the
 * finished state. Dialogs are read as the latest one Robolectric recorded, so checks compare
 * against a dialog captured before the click to tell a new dialog from the old one.
 */
package ch.nzz.nzzgeschichte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import ch.nzz.nzzgeschichte.issue.view.ItemIssueView;
import ch.nzz.nzzgeschichte.ui.activities.StoreActivity;

import com.ralvavan.utils.zave.ZaveDownloadManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Issue 10: the buttons of the store's issue cells.
 */
public class IssueCellTest extends AppTest {

    /**
     * Returns whichever dialog was created last, so callers compare it with an earlier capture to
     * see whether a click produced a new one.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the cell's price and accepts the terms shown before the first purchase. */
    private static void takeAfterTheTerms(ItemIssueView cell) {
        // The first price tap shows the terms instead of acting. They are recognised by the asset
        // URL their WebView loaded, and the positive button accepts them so the take or purchase
        // goes on.
        cell.findViewById(R.id.price).performClick();
        assertEquals("file:///android_asset/AGBAcceptanceAndroid.html", shadowOf((WebView) shadowOf(dialog()).getView()).getLastLoadedUrl());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void termsComeBeforeTheFirstPurchaseWhichEndsNotPaid() throws Exception {
        // The cell labelled September 2020 is the one this test buys, and the purchase ends in a
        // not-paid failure.
        ItemIssueView paid = cell(startStore(), "September 2020");

        takeAfterTheTerms(paid);

        // The terms dialog is kept so the await waits for the failure dialog that follows it,
        // rather than passing at once on the terms.
        AlertDialog terms = dialog();
        await(() -> dialog() != terms);
        assertEquals("Kauf fehlgeschlagen", shadowOf(dialog()).getTitle());
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("was not paid"));
        // After the failed purchase the cell falls back to showing its price, not a download
        // button.
        assertTrue(shows(paid, R.id.price));
        // the terms once accepted, the price buys at once
        AlertDialog failed = dialog();
        // The await compares against the first failure dialog, so it passes only once this second
        // attempt has produced a dialog of its own.
        paid.findViewById(R.id.price).performClick();
        await(() -> dialog() != failed);
        assertEquals("Kauf fehlgeschlagen", shadowOf(dialog()).getTitle());
    }

    @Test
    public void aFreeIssueIsTakenDownloadedCancelledDownloadedAgainReadAndDeleted() throws Exception {
        StoreActivity store = startStore();
        ItemIssueView sample = cell(store, "Januar 2021");
        ProgressBar progress = sample.findViewById(R.id.download_progress_bar);
        // A slow rate keeps the download running, so the cancel button and partial progress can be
        // seen before it completes.
        _server.setDownloadRate(1000);

        takeAfterTheTerms(sample);
        // For this issue, accepting the terms is enough to take it, and the cell moves from its
        // price to its download button.
        await(() -> shows(sample, R.id.download));
        sample.findViewById(R.id.download).performClick();
        // Requiring progress above zero makes sure the cancel interrupts a download that has
        // actually started transferring.
        await(() -> shows(sample, R.id.cancel) && progress.getProgress() > 0);
        sample.findViewById(R.id.cancel).performClick();
        // After cancelling, the cell must go back to the download button and drop cancel, not stay
        // half downloaded.
        await(() -> shows(sample, R.id.download) && !shows(sample, R.id.cancel));
        // The rate goes back to 0 before the second download, so this one runs to the end and the
        // cell reaches read and delete.
        _server.setDownloadRate(0);
        sample.findViewById(R.id.download).performClick();
        await(() -> shows(sample, R.id.read) && shows(sample, R.id.delete));

        sample.findViewById(R.id.read).performClick();
        // The extras the reader is given are checked below: the unique id is the issue id and the
        // source id joined by an underscore, the document path is the download manager's final
        // path for that id, and the title id comes last.
        Intent reader = awaitStarted();
        assertEquals("com.ralvavan.dp.reader.ReaderPrivateActivity", reader.getComponent().getClassName());
        assertEquals("nzzg-sample_sample-content", reader.getStringExtra("ExtraUniqueZaveID"));
        assertEquals(ZaveDownloadManager.getInstance(_app).getFinalDestPath("nzzg-sample_sample-content"), reader.getStringExtra("ExtraDocumentPath"));
        assertEquals("com.nzz.geschichte", reader.getStringExtra("ExtraTitleID"));

        sample.findViewById(R.id.delete).performClick();
        // Delete asks for confirmation first, and only the positive button removes the issue.
        assertEquals("Diese Ausgabe löshen", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shows(sample, R.id.download));
        // Besides the cell returning to download, the download manager must no longer report the
        // content as readable.
        assertFalse(ZaveDownloadManager.getInstance(_app).isReadable("nzzg-sample_sample-content"));
    }

    @Test
    public void aCellScrolledAwayAndBackDuringItsDownloadShowsItsEnd() throws Exception {
        StoreActivity store = startStore();
        ItemIssueView sample = cell(store, "Januar 2021");
        // The grid is found in the window's view tree so the test can scroll the cell out of it
        // and back.
        RecyclerView grid = find(store.getWindow().getDecorView(), RecyclerView.class);
        takeAfterTheTerms(sample);
        await(() -> shows(sample, R.id.download));
        _server.setDownloadRate(1000);
        sample.findViewById(R.id.download).performClick();
        await(() -> shows(sample, R.id.cancel));

        // Scrolling one pixel more than the cell's height moves it fully out of view, so the
        // RecyclerView detaches it. Scrolling back by the same amount reattaches it.
        grid.scrollBy(0, sample.getHeight() + 1);
        await(() -> !sample.isAttachedToWindow());
        grid.scrollBy(0, -sample.getHeight() - 1);
        // The test keeps the same ItemIssueView object throughout, so it passes only if that view,
        // once back, follows the download to its end.
        await(sample::isAttachedToWindow);
        // The download is only let finish after the cell is back, so its completion has to reach
        // the reattached cell.
        _server.setDownloadRate(0);

        await(() -> shows(sample, R.id.read));
    }

    @Test
    public void previewDownloadsThePreviewOfAnIssueNotTakenThenOpensIt() throws Exception {
        ItemIssueView paid = cell(startStore(), "September 2020");

        // The issue has not been taken, so the first preview tap only downloads the preview. The
        // result is checked through the download manager and the server's request log.
        paid.findViewById(R.id.preview).performClick();

        await(() -> ZaveDownloadManager.getInstance(_app).isDownloaded("nzzg-2020-2_nzzg-2020-2-preview"));
        // The request path is built from the issue id and the preview source id and ends in
        // main.zip.
        assertTrue(_server.getRequests().contains("/download/nzzg-2020-2/nzzg-2020-2-preview/main.zip"));
        // Downloading the preview does not take the issue, so the cell still offers its price.
        assertTrue(shows(paid, R.id.price));
        // downloaded, the preview opens in the reader
        paid.findViewById(R.id.preview).performClick();
        Intent reader = awaitStarted();
        assertEquals("com.ralvavan.dp.reader.ReaderPrivateActivity", reader.getComponent().getClassName());
        // The reader gets the final path keyed by the issue id and preview source id joined by an
        // underscore, the same key the download was awaited under.
        assertEquals(ZaveDownloadManager.getInstance(_app).getFinalDestPath("nzzg-2020-2_nzzg-2020-2-preview"), reader.getStringExtra("ExtraDocumentPath"));
    }

    @Test
    public void withoutNetworkDownloadPriceAndPreviewSaySo() throws Exception {
        StoreActivity store = startStore();
        ItemIssueView sample = cell(store, "Januar 2021");
        ItemIssueView paid = cell(store, "September 2020");
        // The free issue is taken while the network is still up so that its download button
        // exists. The paid cell's price and preview need no earlier step.
        takeAfterTheTerms(sample);
        await(() -> shows(sample, R.id.download));

        // From here on, each button that would reach the server must show the no-network dialog
        // instead.
        noNetwork();
        for (View button : new View[] {sample.findViewById(R.id.download), paid.findViewById(R.id.price), paid.findViewById(R.id.preview)}) {
            // Each click is compared with the dialog shown before it, so a dialog left from an
            // earlier pass of the loop cannot satisfy the check.
            AlertDialog before = dialog();
            button.performClick();
            assertNotSame(before, dialog());
            assertEquals(store.getString(R.string.no_network__please_try_again), shadowOf(dialog()).getMessage());
        }
        // No path under /download/ may appear in the log at all, so none of the three buttons
        // started a request without a network.
        assertFalse(_server.getRequests().stream().anyMatch(path -> path.startsWith("/download/")));
    }
}
