/*
 * Drives KioskKitController end to end under Robolectric, against a ContentServer built from its
 * default data and the BillingService and PushService classes. setUp points ConnectionHelper at
 * the new server, sets the two static controller flags and clears the singleton, so every test
 * starts from a fresh kit; tearDown undoes each of these so no static state reaches the next test.
 * Each test sends a kit request with a ListenerCalls proxy as its listener, then awaits the
 * callback by method name and reads its arguments by position. The helpers build on one another:
 * initialised, then refreshTitles, then voucher redemption and purchased issues, so later steps
 * run against titles already stored.
 */
package com.ralvavan.dp.kioskkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitStoreModelListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.StoreModel;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.test.KioskKitTestActivity;
import com.ralvavan.store.inapp.InAppManagerFactory.InAppStoreProfile;
import com.ralvavan.store.push.PushManagerFactory.PushStoreProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import contentserver.ContentServer;
import storestandin.BillingService;
import storestandin.PushService;

/**
 * Drives KioskKitController as the app does, against the content server stand-in (started on a
 * free loopback port) and the billing and push stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
// A plain application: the app's own one would open the connection before the test sets the server.
@Config(application = Application.class)
public class KioskKitControllerTest {

    /**
     * The title id in the server's default data; the second stored title is this id with
     * ".spezial" appended.
     */
    private static final String TITLE = "com.nzz.geschichte";

    private ContentServer _server;

    private KioskKitController _kit;

    /**
     * JUnit makes a new test object for every test, so recorded calls never carry over from one
     * test to the next.
     */
    private final ListenerCalls _calls = new ListenerCalls();

    @Before
    public void setUp() throws Exception {
        // The ids, counts and products asserted below all depend on DEFAULT_DATA.
        _server = new ContentServer(ContentServer.DEFAULT_DATA, 0);
        // This must be set before getInstance below, so the new kit's connection goes to this
        // server and not to a fixed URL.
        ConnectionHelper.SERVER_URL = _server.getUrl();
        // As RootApplication sets them.
        KioskKitController.UPDATED_ONLY_TITLES = true;
        KioskKitController.DONT_REQUEST_USER_SUBSCRIPTIONS = true;
        // The kit is a singleton: each test gets a new one for its own application.
        Field instance = KioskKitController.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        _kit = KioskKitController.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Every static value set in setUp is reset here, and the billing and push state is
        // cleared, so the next test, or another test class, starts unaffected.
        ConnectionHelper.SERVER_URL = null;
        KioskKitController.UPDATED_ONLY_TITLES = false;
        KioskKitController.DONT_REQUEST_USER_SUBSCRIPTIONS = false;
        _server.stop();
        BillingService.reset();
        PushService.unregister();
    }

    /**
     * Listener callbacks hand over their error as a plain Object; the cast throws
     * ClassCastException if that argument is of some other type.
     */
    private static ConnectionErrorType type(Object error) {
        return ((ConnectionError) error).getType();
    }

    /**
     * isInitialized answers through a callback rather than a return value; its first argument is
     * the Boolean. The await fails the test if no answer comes within about ten seconds.
     */
    private boolean initialised() throws InterruptedException {
        _kit.isInitialized(_calls.listener(OnKioskKitInitializedListener.class));
        return (Boolean) _calls.await("onKioskKitInitialized")[0];
    }

    /**
     * The titles listener is registered only for this one refresh. If it stayed registered, a
     * later titles callback would record onTitlesUpdated again and could satisfy an unrelated
     * await.
     */
    private void refreshTitles() throws InterruptedException {
        assertTrue(initialised());
        KioskKitTitlesListener titlesListener = _calls.listener(KioskKitTitlesListener.class);
        _kit.addKioskKitTitlesListener(titlesListener);
        _kit.requestAllTitles();
        _calls.await("onTitlesUpdated");
        _kit.removeKioskKitTitlesListener(titlesListener);
    }

    /** The voucher gives the account nzzg-2018-2, which the purchased issues then bring in. */
    private List<Issue> redeemAndRequestPurchasedIssues() throws InterruptedException {
        refreshTitles();
        // The first argument of the voucher callback echoes the redeemed code.
        _kit.requestUseVoucher("GESCHICHTE-2018", _calls.listener(KioskKitVoucherListener.class));
        assertEquals("GESCHICHTE-2018", _calls.await("onUseVoucherCompleted")[0]);
        _kit.requestPurchasedIssues(_calls.listener(OnKioskKitIssuesListRetrievedListener.class));
        // For onIssuesRetrieved, argument 0 is the list of issues and argument 2 is the error.
        Object[] retrieved = _calls.await("onIssuesRetrieved");
        assertEquals(ConnectionErrorType.NoError, type(retrieved[2]));
        return (List<Issue>) retrieved[0];
    }

    @Test
    public void afterInitialisationTheKitUsesTheGoogleStoreAndPush() throws Exception {
        assertTrue(initialised());

        assertEquals(InAppStoreProfile.GOOGLE.getDisplayName(), _kit.getInAppStoreDisplayName());
        assertEquals(PushStoreProfile.GOOGLE.getDisplayName(), _kit.getPushStoreDisplayName());
    }

    @Test
    public void titlesAreRefreshedIntoTheDatabase() throws Exception {
        refreshTitles();

        List<Title> titles = _kit.getTitles();
        // Only the first two titles are checked, in the order getTitles returns them.
        assertEquals(Arrays.asList(TITLE, TITLE + ".spezial"), Arrays.asList(titles.get(0).getId(), titles.get(1).getId()));
        // The count covers only the products of the first title.
        assertEquals(3, titles.get(0).getProducts().size());
        // SKU lookup works only once the titles and their products have been stored, which
        // refreshTitles made sure of.
        assertNotNull(_kit.getProductWithSku("ch.nzz.nzzgeschichte.abo.6m"));
    }

    @Test
    public void issuesOfATitleAreStoredAndQueried() throws Exception {
        refreshTitles();

        _kit.requestIssuesForTitleWithId(TITLE, _calls.listener(KioskKitIssuesListener.class), false);

        // For onIssuesUpdated, argument 0 is the title, 1 is the list of issues and 2 is the
        // error.
        Object[] updated = _calls.await("onIssuesUpdated");
        assertEquals(ConnectionErrorType.NoError, type(updated[2]));
        assertEquals(TITLE, ((Title) updated[0]).getId());
        assertEquals(11, ((List<?>) updated[1]).size());
        // getAllIssues returns the same 11 issues, so everything the server sent was stored.
        assertEquals(11, _kit.getAllIssues().size());
        // The query reads from the database, and the asserted order is the order the query
        // returns.
        List<Issue> since2020 = _kit.getIssuesBetweenDates(new Date(1577836800000L), new Date());
        assertEquals(Arrays.asList("nzzg-2020-1", "nzzg-2020-2", "nzzg-sample"),
                Arrays.asList(since2020.get(0).getId(), since2020.get(1).getId(), since2020.get(2).getId()));
    }

    @Test
    public void latestIssueIsTheNewestOfAllOrAfterTheDayOfTheDate() throws Exception {
        refreshTitles();

        // One May 2019 day is given first, then no date at all; the same issue comes first both
        // times.
        _kit.requestLatestIssueForTitleWithId(TITLE, new GregorianCalendar(2019, Calendar.MAY, 1).getTime(), _calls.listener(KioskKitIssuesListener.class), false);

        assertEquals("nzzg-sample", ((List<Issue>) _calls.await("onIssuesUpdated")[1]).get(0).getId());

        _kit.requestLatestIssueForTitleWithId(TITLE, null, _calls.listener(KioskKitIssuesListener.class), false);

        assertEquals("nzzg-sample", ((List<Issue>) _calls.await("onIssuesUpdated")[1]).get(0).getId());
    }

    @Test
    public void issuesOfAYearAreFetchedAndAnnounced() throws Exception {
        refreshTitles();
        // The controller listener is added after the titles refresh, so the only
        // onIssueListUpdated it records comes from the year update.
        _kit.addKioskKitControllerListener(_calls.listener(KioskKitControllerListener.class));

        _kit.updateIssuesForYearInDate(new GregorianCalendar(2017, Calendar.JUNE, 1).getTime());

        _calls.await("onIssueListUpdated");
        List<Issue> of2017 = _kit.getIssuesBetweenDates(new GregorianCalendar(2017, Calendar.JANUARY, 1).getTime(), new GregorianCalendar(2017, Calendar.DECEMBER, 31).getTime());
        assertEquals(Arrays.asList("nzzg-2017-1", "nzzg-2017-2"), Arrays.asList(of2017.get(0).getId(), of2017.get(1).getId()));
        // Only the two issues of 2017 are stored, so the year update stored that year's issues and
        // none of the others.
        assertEquals(2, _kit.getAllIssues().size());
    }

    @Test
    public void userLibraryReloadBringsBackTheServersLibrary() throws Exception {
        redeemAndRequestPurchasedIssues();
        Issue issue = _kit.getIssue("nzzg-2018-2");
        // The issue is taken out of the library locally first, so the reload below has to bring
        // back the server's state.
        issue.setInLibrary(false);
        _kit.saveIssue(issue, false);
        _kit.addKioskKitControllerListener(_calls.listener(KioskKitControllerListener.class));

        _kit.requestUserLibrary();

        _calls.await("onIssueListUpdated");
        // The issue is listed in the library again after the reload.
        assertEquals("nzzg-2018-2", _kit.getInLibraryIssues().get(0).getId());
    }

    @Test
    public void purchasedIssuesAreStoredAsAcquired() throws Exception {
        List<Issue> purchased = redeemAndRequestPurchasedIssues();

        assertEquals("nzzg-2018-2", purchased.get(0).getId());
        // The redeemed voucher gives exactly one purchased issue.
        assertEquals(1, _kit.getPurchasedIssues().size());
        assertTrue(_kit.getIssue("nzzg-2018-2").isAcquired());
    }

    @Test
    public void purchasedIssuesAgainKeepTheStoredReadFlag() throws Exception {
        redeemAndRequestPurchasedIssues();
        Issue issue = _kit.getIssue("nzzg-2018-2");
        // A read flag set only on the local copy; requesting the purchases again must not
        // overwrite it.
        issue.setRead(true);
        _kit.saveIssue(issue, false);

        _kit.requestPurchasedIssues(_calls.listener(OnKioskKitIssuesListRetrievedListener.class));
        _calls.await("onIssuesRetrieved");

        assertTrue(_kit.getIssue("nzzg-2018-2").isRead());
    }

    @Test
    public void failedSubscriptionsRequestKeepsTheStoredSubscriptions() throws Exception {
        assertTrue(initialised());
        // The set comes straight from the stored user data, and the final assertion checks this
        // same set object after the request has failed.
        Set<String> subscribed = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication()).getUserData().getSubscribedProducts();
        subscribed.add("ch.nzz.nzzgeschichte.abo.6m");
        _kit.addKioskKitControllerListener(_calls.listener(KioskKitControllerListener.class));
        // With the server stopped, the request below can only fail.
        _server.stop();

        _kit.requestApplicationUserSubscriptions();

        // For onError, argument 1 is the error.
        assertEquals(ConnectionErrorType.NoConnectionError, type(_calls.await("onError")[1]));
        // The failure left the stored entry in place, so a failed request does not clear the known
        // subscriptions.
        assertEquals(Collections.singleton("ch.nzz.nzzgeschichte.abo.6m"), subscribed);
    }

    @Test
    public void issueComesWithItsSource() throws Exception {
        assertTrue(initialised());

        // There is no titles refresh first, so the issue's title below must have come with this
        // request.
        _kit.requestIssueAndSource("nzzg-sample", TITLE, _calls.listener(KioskKitIssueAndSourceListener.class));

        Object[] retrieved = _calls.await("onIssueAndSourceRetrieved");
        assertEquals(ConnectionErrorType.NoError, type(retrieved[2]));
        assertEquals("nzzg-sample", ((Issue) retrieved[0]).getId());
        assertEquals("sample-content", ((SourceInfo) retrieved[1]).getId());
        // The stored issue is linked to its title.
        assertEquals(TITLE, _kit.getIssue("nzzg-sample").getTitle().getId());
    }

    @Test
    public void accountIsLinkedWithItsPasswordOnly() throws Exception {
        assertTrue(initialised());
        _kit.addKioskKitConnectionListener(_calls.listener(KioskKitConnectionListener.class));
        // For onAccountCreated, argument 1 is the error.
        _kit.createUserAccount("reader@example.org", "secret", true);
        assertEquals(ConnectionErrorType.NoError, type(_calls.await("onAccountCreated")[1]));

        _kit.linkDeviceWithUser("reader@example.org", "wrong");
        // For onAccountLinked, argument 1 is the user and argument 2 is the error. Because await
        // removes the recorded call, the next await waits for a new one.
        assertEquals(ConnectionErrorType.BadLoginError, type(_calls.await("onAccountLinked")[2]));
        // A failed login leaves the device unlinked.
        assertFalse(_kit.isLinked());

        _kit.linkDeviceWithUser("reader@example.org", "secret");
        Object[] linked = _calls.await("onAccountLinked");
        assertEquals("reader@example.org", linked[1]);
        assertEquals(ConnectionErrorType.NoError, type(linked[2]));
        assertTrue(_kit.isLinked());
    }

    @Test
    public void resetPurchasesLeavesNoIssueAcquired() throws Exception {
        redeemAndRequestPurchasedIssues();

        _kit.resetPurchases(_calls.listener(OnKioskKitPurchasesResetListener.class));

        assertEquals(ConnectionErrorType.NoError, type(_calls.await("onPurchasesReset")[0]));
        // numberOfPurchasedIssues must be zero after the reset.
        assertEquals(0, _kit.numberOfPurchasedIssues());
        assertFalse(_kit.getIssue("nzzg-2018-2").isAcquired());
    }

    @Test
    public void categoriesFeaturedItemsAndStoreModelAreStored() throws Exception {
        assertTrue(initialised());

        _kit.requestAllCategories(0, 0, _calls.listener(KioskKitCategoriesListener.class));
        // The first argument is the list that was persisted, and getCategories then reads the same
        // four back from storage.
        assertEquals(4, ((List<?>) _calls.await("onRequestCategoriesPersisted")[0]).size());
        assertEquals(4, _kit.getCategories().size());

        _kit.requestFeaturedItems("phone", "de", _calls.listener(KioskKitFeaturedItemListener.class));
        // For onFeaturedItemsRetrieved, the items are argument 2.
        assertEquals(2, ((List<?>) _calls.await("onFeaturedItemsRetrieved")[2]).size());
        assertEquals(2, _kit.getFeaturedItems("phone").size());

        _kit.requestStoreModel("home", _calls.listener(KioskKitStoreModelListener.class));
        assertNotNull(_calls.await("onStoreModelRetrieved")[0]);
        StoreModel storeModel = _kit.getStoreModel("home", null);
        // The stored model for "home" holds two store elements.
        assertEquals(2, storeModel.getStoreElements().size());
    }

    @Test
    public void testActivityRunsItsQueriesWhenTheIssueListUpdates() throws Exception {
        // The listener is registered before the activity starts, so the titles refresh that the
        // activity's login sets off is recorded.
        KioskKitTitlesListener titlesListener = _calls.listener(KioskKitTitlesListener.class);
        _kit.addKioskKitTitlesListener(titlesListener);
        Robolectric.buildActivity(KioskKitTestActivity.class).setup();
        // The activity connects; the login refreshes the titles.
        _calls.await("onTitlesUpdated");

        // No listener is passed here; the activity's own reaction to the issue list update is what
        // this test waits for.
        _kit.requestIssuesForTitleWithId(TITLE, null, true);

        // The activity logs under tag "test", and its messages start with a space. Once " stop"
        // appears, the login message must already have been logged.
        ListenerCalls.await("no stop", () -> ShadowLog.getLogsForTag("test").stream().anyMatch(log -> log.msg.equals(" stop")));
        assertTrue(ShadowLog.getLogsForTag("test").stream().anyMatch(log -> log.msg.equals(" onLoginSuccess")));
    }

    @Test
    public void buyingAPaidIssueEndsNotPaid() throws Exception {
        refreshTitles();
        _kit.requestIssuesForTitleWithId(TITLE, _calls.listener(KioskKitIssuesListener.class), false);
        _calls.await("onIssuesUpdated");

        // The purchase runs through BillingService and reports failure through onPurchaseFailed,
        // whose argument 1 is the error.
        _kit.buyIssue(RuntimeEnvironment.getApplication(), _kit.getIssue("nzzg-2020-2"), _calls.listener(KioskKitPurchaseListener.class));

        ConnectionError failed = (ConnectionError) _calls.await("onPurchaseFailed")[1];
        assertEquals(ConnectionErrorType.ActionFailedError, failed.getType());
        // Only part of the failure message is checked.
        assertTrue(failed.getMessage().contains("not paid"));
        _kit.requestPurchasedIssues(_calls.listener(OnKioskKitIssuesListRetrievedListener.class));
        // After the failed purchase the server returns no purchased issues, and the local issue is
        // not acquired.
        assertEquals(0, ((List<?>) _calls.await("onIssuesRetrieved")[0]).size());
        assertFalse(_kit.getIssue("nzzg-2020-2").isAcquired());
    }

    @Test
    public void restoringFindsNoTransactions() throws Exception {
        assertTrue(initialised());

        // Both callbacks fire in turn: the list of retrieved transactions is empty, and the
        // restore then reports NoTransactionsToRestore.
        _kit.restoreInAppTransactions(_calls.listener(KioskKitRestoreTransactionsListener.class));

        assertEquals(0, ((List<?>) _calls.await("onAllTransactionsRetrieved")[0]).size());
        assertEquals(ConnectionErrorType.NoTransactionsToRestore, type(_calls.await("onAllTransactionsRestored")[0]));
    }

    @Test
    public void pushRegistrationReachesTheContentServer() throws Exception {
        assertTrue(initialised());

        _kit.requestPushSubscribe("sender", _calls.listener(KioskKitPushNotificationsSubscriptionListener.class));
        _calls.await("onPushNotificationsSubscriptionCompleted");
        // tearDown's PushService.unregister clears this registration for the next test.
        assertTrue(_kit.isSubscribedToNotifications());

        // The server takes channels only for a device whose registration it has.
        _kit.requestPushChannelUpdate(Arrays.asList("news"), _calls.listener(KioskKitPushNotificationsSubscriptionListener.class));
        _calls.await("onPushNotificationsSubscriptionCompleted");
    }
}
