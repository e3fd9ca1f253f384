/*
 * Exercises ConnectionHelper end to end against a ContentServer on a loopback port. Each test
 * points the static SERVER_URL at the server, fetches the helper singleton and calls one of its
 * asynchronous methods. Callbacks arrive on the main looper, so results are caught in
 * AtomicReferences, and await runs the looper until one is set. ConnectionListener callbacks go
 * through a dynamic proxy that records one named callback and fails the test on any other. The
 * tests cover session start, titles, paginated issues, content sources, account linking, and the
 * receipt or voucher rule for paid issues.
 */
package com.ralvavan.dp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.ListenerCalls;
import com.ralvavan.utils.zave.ZavePart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

import contentserver.ContentServer;

/**
 * Drives ConnectionHelper against the content server stand-in, started on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
// A plain application: the app's own one would open the connection before the test sets the server.
@Config(application = Application.class)
public class ConnectionHelperTest {

    /**
     * This title id is the one the server data uses, and it is expected back in the parsed models.
     */
    private static final String TITLE = "com.nzz.geschichte";

    private ContentServer _server;

    private ConnectionHelper _helper;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick any free port, and getUrl then reports the port it chose.
        _server = new ContentServer(ContentServer.DEFAULT_DATA, 0);
        // Set before the helper is fetched or used, so every request of the test goes to this
        // server.
        ConnectionHelper.SERVER_URL = _server.getUrl();
        _helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Cleared after each test so that the URL of a stopped server is not carried into the next
        // one.
        ConnectionHelper.SERVER_URL = null;
        _server.stop();
    }

    /** Runs the main looper until a callback has filled the result. */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // A null result means no callback yet, so a callback that delivers null would look like no
        // reply at all. That is why several tests wrap their results in an array.
        ListenerCalls.await("no callback", () -> result.get() != null);
        return result.get();
    }

    /** A ConnectionListener that keeps the error of the named callback. */
    private static ConnectionListener listener(final String callback, final AtomicReference<ConnectionError> result) {
        // Interface methods declared by Object are let through and return null. Any listener
        // method other than the named one fails the test, which catches callbacks the helper
        // should not have made.
        return (ConnectionListener) Proxy.newProxyInstance(ConnectionListener.class.getClassLoader(), new Class<?>[] {ConnectionListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals(callback)) {
                        // The first argument is taken as the ConnectionError, as every callback
                        // awaited here carries it first.
                        result.set((ConnectionError) args[0]);
                    } else if (method.getDeclaringClass() != Object.class) {
                        fail("unexpected " + method.getName());
                    }
                    return null;
                });
    }

    private ConnectionErrorType link(String user, String password) throws InterruptedException {
        AtomicReference<ConnectionError> linked = new AtomicReference<>();
        // Links through the AvePublishingType account kind and reduces the onAccountLinked reply
        // to its error type.
        _helper.linkDeviceWithUser(user, password, ConnectionHelper.AccountConnectionType.AvePublishingType, listener("onAccountLinked", linked));
        return await(linked).getType();
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Reads the URL directly, without the helper. Any status other than 200 gives null, which
        // the paid-issue test uses to tell refused content from delivered bytes.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void initialisationIsReportedOnceAndConnectOpensASession() throws Exception {
        List<Boolean> reports = new ArrayList<>();
        // Every initialisation report is collected, so the list shows both the reported value and
        // how often it came.
        _helper.setOnConnectionHelperInitializedListener(reports::add);
        AtomicReference<ConnectionError> established = new AtomicReference<>();
        _helper.setOnConnectionEstablishedListener(listener("onConnectionEtablished", established));

        _helper.connect(null);

        assertEquals(ConnectionErrorType.NoError, await(established).getType());
        // Exactly one report, with the value true, after a single connect.
        assertEquals(List.of(true), reports);
        assertTrue(_helper.isInitialized());
        assertTrue(_helper.hasSessionOpen());
        assertFalse(_helper.isTester());
        // Clearing the reference lets await wait for the second reply. With a session already
        // open, connect reports SessionExistError instead of opening another one.
        established.set(null);
        _helper.connect(null);
        assertEquals(ConnectionErrorType.SessionExistError, await(established).getType());
    }

    @Test
    public void connectWithoutServerGivesNoConnectionError() throws Exception {
        // Stopping the server before connect makes the request fail. The helper reports this as
        // NoConnectionError and leaves no session open.
        _server.stop();
        AtomicReference<ConnectionError> established = new AtomicReference<>();
        _helper.setOnConnectionEstablishedListener(listener("onConnectionEtablished", established));

        _helper.connect(null);

        assertEquals(ConnectionErrorType.NoConnectionError, await(established).getType());
        assertFalse(_helper.hasSessionOpen());
    }

    @Test
    public void allTitlesComeWithTheirProducts() throws Exception {
        AtomicReference<List<TitleInfo>> titles = new AtomicReference<>();
        _helper.getAllTitles((allTitles, error) -> {
            assertEquals(ConnectionErrorType.NoError, error.getType());
            titles.set(allTitles);
        });

        TitleInfo title = await(titles).get(0);
        assertEquals(2, titles.get().size());
        assertEquals(TITLE, title.getId());
        // Index 1 is the subscription product in the server data, which carries two subscription
        // products of its own.
        ProductInfo subscription = title.getProducts().get(1);
        assertEquals("com.nzz.geschichte.abo", subscription.getProductId());
        assertEquals(2, subscription.getSubscriptionProducts().size());
    }

    @Test
    public void issuesOfATitleComeNewestFirstInPages() throws Exception {
        // new Date(0) is the start of epoch time, so no issue is left out by date.
        Date since = new Date(0);
        AtomicReference<Object[]> page = new AtomicReference<>();
        AllIssuesPaginatedListener listener = new AllIssuesPaginatedListener() {
            @Override
            public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, boolean moreToLoad, ConnectionError error) {
                page.set(new Object[] {allIssues, moreToLoad, error});
            }

            @Override
            public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues, ConnectionError error) {
                fail("the paginated callback is expected");
            }
        };

        // The last two arguments act as page size and offset here. Asking for 4 from 0 gives a
        // full page with more to load, and asking for 4 from 8 gives only 3 with nothing more, so
        // the title has 11 issues.
        _helper.getIssuesForTitle(TITLE, since, IssueAvailability.All, null, listener, 4, 0);
        List<IssueInfo> first = (List<IssueInfo>) await(page)[0];
        assertEquals(4, first.size());
        assertEquals(true, page.get()[1]);
        // Newest first: the sample issue leads, and each later entry has an earlier publication
        // date.
        assertEquals("Sample issue", first.get(0).getName());
        assertTrue(first.get(1).getPublicationDate().after(first.get(2).getPublicationDate()));
        assertEquals(TITLE, first.get(0).getTitleBundleId());

        // Reset before each further call so that await waits for the new page, not the old one.
        page.set(null);
        _helper.getIssuesForTitle(TITLE, since, IssueAvailability.All, null, listener, 4, 8);
        assertEquals(3, ((List<?>) await(page)[0]).size());
        assertEquals(false, page.get()[1]);

        page.set(null);
        Date from2020 = new Date(1577836800000L);
        // With 0 and 0 and a later since date, only three issues come back, so here the date alone
        // narrows the list.
        _helper.getIssuesForTitle(TITLE, from2020, IssueAvailability.All, null, listener, 0, 0);
        assertEquals(3, ((List<?>) await(page)[0]).size());
    }

    @Test
    public void freeIssueComesWithItsContentSourceInZippedParts() throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The null arguments leave every optional parameter unset. The reply is wrapped in an
        // array, so a null issue or source still counts as a reply.
        _helper.getIssueAndSource("nzzg-sample", null, null, null, null,
                (issueInfo, sourceInfo, error) -> result.set(new Object[] {issueInfo, sourceInfo, error}));

        assertEquals(ConnectionErrorType.NoError, ((ConnectionError) await(result)[2]).getType());
        IssueInfo issue = (IssueInfo) result.get()[0];
        assertEquals(TITLE, issue.getTitleInfo().getId());
        SourceInfo source = (SourceInfo) result.get()[1];
        assertEquals("sample-content", source.getId());
        assertEquals(SourceInfo.SourceType.CONTENT, source.getType());
        assertEquals(SourceInfo.SourceFormatType.AVEMAG, source.getFormatType());
        ZavePart main = source.getParts().get(0);
        // The first part's URL is fetched directly and must open as a zip with at least one entry,
        // so the server hands out real archive content.
        try (ZipInputStream zip = new ZipInputStream(new URL(main.getUrl()).openStream())) {
            assertNotNull(zip.getNextEntry());
        }
    }

    @Test
    public void linkChecksThePassword() throws Exception {
        AtomicReference<ConnectionError> created = new AtomicReference<>();
        // The account is created first, so the link checks below have a known user and password.
        _helper.createAccountWithUser("reader@example.org", "secret", null, null, true, listener("onAccountCreationFinished", created));
        assertEquals(ConnectionErrorType.NoError, await(created).getType());

        // A wrong password gives BadLoginError and leaves the device unlinked. Only the right
        // password links it and stores the login, which UserData can also read back.
        assertEquals(ConnectionErrorType.BadLoginError, link("reader@example.org", "wrong"));
        assertFalse(_helper.isLinked());

        assertEquals(ConnectionErrorType.NoError, link("reader@example.org", "secret"));
        assertTrue(_helper.isLinked());
        assertEquals("reader@example.org", _helper.getLinkedLogin());
        assertEquals("reader@example.org", new UserData(RuntimeEnvironment.getApplication()).getUserMail());
    }

    @Test
    public void paidIssueNeedsAReceiptOrAVoucher() throws Exception {
        AtomicReference<ConnectionError> added = new AtomicReference<>();
        // With empty receipt fields, adding the paid issue is refused with ActionFailedError.
        _helper.addIssueToCurrentAccount("nzzg-2018-2", "", "", "", false, (issueId, error, requestId) -> added.set(error));
        assertEquals(ConnectionErrorType.ActionFailedError, await(added).getType());
        AtomicReference<Object[]> issue = new AtomicReference<>();
        _helper.getIssueAndSource("nzzg-2018-2", null, null, null, null,
                (issueInfo, sourceInfo, error) -> issue.set(new Object[] {issueInfo, sourceInfo}));
        // While the issue is not acquired, the source handed out is the preview. The content URL
        // from the issue's source list is refused by the server, so download returns null.
        assertEquals(SourceInfo.SourceType.PREVIEW, ((SourceInfo) await(issue)[1]).getType());
        String contentUrl = ((IssueInfo) issue.get()[0]).getSourceInfos().get(0).getUrl();
        assertEquals(null, download(contentUrl));

        AtomicReference<Object[]> voucher = new AtomicReference<>();
        _helper.useVouncherCode("NOT-A-CODE", null, (issueId, error) -> voucher.set(new Object[] {issueId, error}));
        // An unknown code gives BadParameterError. A valid code adds its issue and reports that
        // issue's id.
        assertEquals(ConnectionErrorType.BadParameterError, ((ConnectionError) await(voucher)[1]).getType());
        voucher.set(null);
        _helper.useVouncherCode("GESCHICHTE-2018", null, (issueId, error) -> voucher.set(new Object[] {issueId, error}));
        assertEquals(ConnectionErrorType.NoError, ((ConnectionError) await(voucher)[1]).getType());
        assertEquals("nzzg-2018-2", voucher.get()[0]);

        AtomicReference<List<IssueInfo>> purchased = new AtomicReference<>();
        _helper.getPurchasedIssues(0, 0, null, (issuesInfo, infos, error) -> purchased.set(issuesInfo));
        // After the voucher, the issue is listed as purchased and acquired, and the same content
        // URL that was refused before now downloads.
        assertEquals("nzzg-2018-2", await(purchased).get(0).getId());
        assertTrue(purchased.get().get(0).isAcquired());
        assertNotNull(download(contentUrl));
    }
}
