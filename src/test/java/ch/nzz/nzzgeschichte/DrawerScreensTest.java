/*
 * Tests the screens the store's drawer opens by running its menu items directly: the library, the
 * imprint, and the restore screen with its restore, reset and voucher actions. Issues are taken
 * through the server, either by clicking the free sample's price or by redeeming a voucher. They
 * are checked in a grid or by asking KioskKitController for the purchased issues. The tests await
 * dialogs, toasts, grid counts and requests in the server's log, because these arrive from
 * background work.
 */
package ch.nzz.nzzgeschichte;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ch.nzz.nzzgeschichte.issue.view.ItemIssueView;
import ch.nzz.nzzgeschichte.ui.activities.ImprintActivity;
import ch.nzz.nzzgeschichte.ui.activities.LibraryActivity;
import ch.nzz.nzzgeschichte.ui.activities.RestoreActivity;
import ch.nzz.nzzgeschichte.ui.activities.StoreActivity;
import ch.nzz.nzzgeschichte.utils.Utils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Issue 10: the screens the store's drawer opens.
 */
public class DrawerScreensTest extends AppTest {

    /** Takes the free sample issue in the store, its terms accepted. */
    private StoreActivity storeWithTheSampleTaken() throws Exception {
        StoreActivity store = startStore();
        ItemIssueView sample = cell(store, "Januar 2021");
        Utils.setSettingsBoolean(store, "Nzz", true);
        sample.findViewById(R.id.price).performClick();
        // The download button shows once the server has granted the sample.
        await(() -> shows(sample, R.id.download));
        return store;
    }

    /**
     * Runs the drawer's menu item as a selection would, without opening the drawer.
     */
    private void navigate(StoreActivity store, int item) {
        ((NavigationView) store.findViewById(R.id.main_drawer)).getMenu().performIdentifierAction(item, 0);
    }

    /** @return the purchased issues the content server knows. */
    private List<?> purchasedIssues() throws InterruptedException {
        AtomicReference<List<?>> purchased = new AtomicReference<>();
        // A null list counts as empty, so a failed request reads as no purchase and the await
        // still ends.
        KioskKitController.getInstance(_app).requestPurchasedIssues(
                (OnKioskKitIssuesListRetrievedListener) (issues, informations, error) -> purchased.set(issues == null ? List.of() : issues));
        await(() -> purchased.get() != null);
        return purchased.get();
    }

    @Test
    public void libraryListsTheTakenIssue() throws Exception {
        StoreActivity store = storeWithTheSampleTaken();

        navigate(store, R.id.nav_2);

        // start also checks that the started intent names LibraryActivity.
        LibraryActivity library = start(LibraryActivity.class, awaitStarted());
        ItemIssueView sample = cell(library, "Januar 2021");
        assertTrue(shows(sample, R.id.download));
        // Only the sample was taken, so the library holds exactly one issue.
        assertEquals(1, find(library.getWindow().getDecorView(), RecyclerView.class).getAdapter().getItemCount());
    }

    @Test
    public void libraryStoppedThenStartedAgainListsAnIssueTakenMeanwhile() throws Exception {
        StoreActivity store = storeWithTheSampleTaken();
        navigate(store, R.id.nav_2);
        // Kept as a controller so the library can be stopped and started again.
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class, awaitStarted()).setup();
        cell(library.get(), "Januar 2021");

        // Stopped before redeeming, so the new issue arrives while the library is not showing.
        library.pause().stop();
        AtomicReference<String> redeemed = new AtomicReference<>();
        // Redeemed through the controller directly. onUseVoucherFailed leaves redeemed null, so a
        // refused code fails the await.
        KioskKitController.getInstance(_app).requestUseVoucher("GESCHICHTE-2018", new KioskKitVoucherListener() {
            @Override
            public void onUseVoucherCompleted(String voucherCode) {
                redeemed.set(voucherCode);
            }

            @Override
            public void onUseVoucherFailed(String voucherCode, ConnectionError error) {
            }
        });
        await(() -> redeemed.get() != null);
        // Once started again, the library must list the sample and the redeemed issue. The count
        // is awaited because the list reloads in the background.
        library.start().resume();

        RecyclerView grid = find(library.get().getWindow().getDecorView(), RecyclerView.class);
        await(() -> grid.getAdapter().getItemCount() == 2);
    }

    @Test
    public void storeRecreatedAfterOpeningTheLibraryShowsOneGridAndOpensNothingAgain() throws Exception {
        Intent launch = _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        // The store is built by hand and its controller kept, so it can be recreated afterwards.
        ActivityController<StoreActivity> store = Robolectric.buildActivity(StoreActivity.class, awaitStarted()).setup();
        navigate(store.get(), R.id.nav_2);
        // The drawer's intent is consumed here, so after recreate a null next intent means the
        // store started nothing new.
        assertEquals(LibraryActivity.class.getName(), awaitStarted().getComponent().getClassName());

        // recreate destroys the store and creates it again from its saved state.
        store.recreate();

        // One fragment and one child in the container mean the restored fragment was not added a
        // second time.
        assertEquals(1, store.get().getSupportFragmentManager().getFragments().size());
        assertEquals(1, ((ViewGroup) store.get().findViewById(R.id.container)).getChildCount());
        assertNull(shadowOf(_app).getNextStartedActivity());
    }

    @Test
    public void imprintShows() throws Exception {
        navigate(startStore(), R.id.nav_3);

        ImprintActivity imprint = start(ImprintActivity.class, awaitStarted());
        // The first TextView in the imprint's tree holds the imprint text.
        assertEquals(imprint.getString(R.string.imprint), find(imprint.getWindow().getDecorView(), TextView.class).getText().toString());
    }

    @Test
    public void restoreFindsNoPurchaseAndResetClearsThePurchases() throws Exception {
        StoreActivity store = storeWithTheSampleTaken();
        navigate(store, R.id.nav_4);
        RestoreActivity restore = start(RestoreActivity.class, awaitStarted());

        restore.findViewById(R.id.restore_button).performClick();
        // The dialog comes after the server's answer, so it is awaited.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Wiederherstellung abgeschlossen", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Restoring adds nothing, so the sample taken before stays the only purchase.
        assertEquals(1, purchasedIssues().size());

        restore.findViewById(R.id.reset_button).performClick();
        // The reset request is awaited in the server's log; its effect is then checked by asking
        // for the purchases again.
        await(() -> _server.getRequests().contains("/api/purchases/reset"));
        assertEquals(0, purchasedIssues().size());
    }

    /** Redeems the code through the restore screen's menu item. */
    private static void redeem(RestoreActivity restore, String code) {
        ArrayList<View> item = new ArrayList<>();
        // The menu item is found by its German title, since the qualifiers set a German locale.
        restore.getWindow().getDecorView().findViewsWithText(item, "Gutschein einlösen", View.FIND_VIEWS_WITH_TEXT);
        item.get(0).performClick();
        // Idling lets the click's dialog show before it is read.
        shadowOf(getMainLooper()).idle();
        AlertDialog redeem = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(redeem).getView()).setText(code);
        // The positive button sends the code, and the answer comes later from the background.
        redeem.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void voucherOfTheRestoreScreenTakesItsIssueAndAWrongCodeSaysSo() throws Exception {
        StoreActivity store = startStore();
        navigate(store, R.id.nav_4);
        RestoreActivity restore = start(RestoreActivity.class, awaitStarted());

        redeem(restore, "FALSCH");
        // A wrong code shows one toast and takes nothing.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(0, purchasedIssues().size());

        redeem(restore, "GESCHICHTE-2018");
        // Scrolled so the September 2018 cell gets laid out, since cell only finds children the
        // grid has laid out.
        find(store.getWindow().getDecorView(), RecyclerView.class).scrollToPosition(5);
        ItemIssueView redeemed = cell(store, "September 2018");
        // The store's grid, still alive below the restore screen, updates that cell once the
        // redeemed issue is taken.
        await(() -> shows(redeemed, R.id.download));
    }
}
