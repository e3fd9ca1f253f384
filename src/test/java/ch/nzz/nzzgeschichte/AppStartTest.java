/*
 * Checks the first screens. The launcher activity leads to the store, whose grid shows the free
 * issue and priced issues from the server's default data. The store still opens when there is no
 * network and no server.
 */
package ch.nzz.nzzgeschichte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import ch.nzz.nzzgeschichte.issue.view.ItemIssueView;
import ch.nzz.nzzgeschichte.ui.activities.StoreActivity;

import org.junit.Test;

/**
 * Issue 9: the splash leads to the store's grid of the title's issues.
 */
public class AppStartTest extends AppTest {

    @Test
    public void splashLeadsToTheStoreWhoseGridShowsTheTitlesIssues() throws Exception {
        StoreActivity store = startStore();

        ItemIssueView free = cell(store, "Januar 2021");
        assertEquals("Gratis", text(free, R.id.price));
        assertEquals("CHF 9.00", text(cell(store, "September 2020"), R.id.price));
        assertTrue(shows(free, R.id.preview));
        // all the issues of the title, and their covers asked of the content server
        assertEquals(11, find(store.getWindow().getDecorView(), RecyclerView.class).getAdapter().getItemCount());
        // Covers are fetched after the cells are drawn, so the request is awaited rather than
        // checked once.
        await(() -> _server.getRequests().contains("/images/cover-nzzg-sample"));
    }

    @Test
    public void withoutNetworkTheStoreStillOpens() throws Exception {
        // Both are cut: the app sees no network, and a request would find no server on the port.
        noNetwork();
        _server.stop();

        StoreActivity store = startStore();

        assertEquals(View.VISIBLE, store.findViewById(R.id.issues_recycler_view).getVisibility());
    }
}
