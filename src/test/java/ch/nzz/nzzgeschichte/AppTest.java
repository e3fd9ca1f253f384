/*
 * Base for the app's Robolectric tests. One free port per class is chosen and put into the server
 * URL before any application is made. Each test gets a new server on that port, stopped after the
 * test together with a reset of BillingService. Helpers start the launcher and the store it opens,
 * and wait by idling the main looper and then sleeping, so both posted UI work and real background
 * threads move on. Other helpers find the first view of a type, a grid cell by its date text, and
 * a child view's visibility or text.
 */
package ch.nzz.nzzgeschichte;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.nzz.nzzgeschichte.issue.view.ItemIssueView;
import ch.nzz.nzzgeschichte.ui.activities.StoreActivity;

import com.ralvavan.dp.connection.ConnectionHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;
import storestandin.BillingService;

/**
 * Runs the app as its launcher starts it, against a content server stand-in of its own for each
 * test (on an address the application reads when Robolectric makes it, before each test).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rCH")
// as on a device, drawing a cover's view has Fresco load it
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /**
     * Chosen once per class, so the URL stays valid while each test binds its own server to that
     * port.
     */
    private static int sPort;

    protected final Application _app = RuntimeEnvironment.getApplication();
    protected ContentServer _server;

    @BeforeClass
    public static void chooseServerAddress() throws Exception {
        // The socket is closed at once so the port is free for the servers.
        try (ServerSocket free = new ServerSocket(0)) {
            sPort = free.getLocalPort();
        }
        ConnectionHelper.SERVER_URL = "http://127.0.0.1:" + sPort;
    }

    @AfterClass
    public static void forgetServerAddress() {
        // Cleared so that other classes do not reach this class's port.
        ConnectionHelper.SERVER_URL = null;
    }

    @Before
    public void startServer() throws Exception {
        _server = new ContentServer(ContentServer.DEFAULT_DATA, sPort);
    }

    @After
    public void stopServer() {
        _server.stop();
        // Reset after each test, like the server, so every test starts from BillingService's reset
        // state.
        BillingService.reset();
    }

    protected void noNetwork() {
        shadowOf((ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs the main looper, letting the background work go on, until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds, each 10 ms of looper time plus a 10 ms sleep, so at least 10 s of
        // real time. After that the final assert fails if the condition still does not hold.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** @return the next activity the app starts. */
    protected Intent awaitStarted() throws InterruptedException {
        AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity consumes the intent, so the first one seen is kept in the
        // reference. Once one is held, no further intent is taken, and later ones stay queued for
        // the next call.
        await(() -> started.get() != null || started.compareAndSet(null, shadowOf(_app).getNextStartedActivity()) && started.get() != null);
        return started.get();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails when the app started an activity other than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the returned activity is
        // on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the launcher activity, and the store it opens. */
    protected StoreActivity startStore() throws Exception {
        Intent launch = _app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName());
        // The launcher's controller is not kept; only the activity it starts matters.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        return start(StoreActivity.class, awaitStarted());
    }

    /** @return the grid's cell of that date once it shows. */
    protected static ItemIssueView cell(Activity activity, String date) throws InterruptedException {
        AtomicReference<ItemIssueView> cell = new AtomicReference<>();
        await(() -> {
            RecyclerView grid = find(activity.getWindow().getDecorView(), RecyclerView.class);
            // grid is null until the layout holding it exists, and the await keeps trying until
            // then. Every child is cast, so the grid must hold only ItemIssueView.
            for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
                ItemIssueView view = (ItemIssueView) grid.getChildAt(i);
                if (view.getDate().getText().toString().equals(date)) {
                    cell.set(view);
                }
            }
            return cell.get() != null;
        });
        return cell.get();
    }

    /** @return the first view of that type in the tree. */
    protected static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, with a parent before its children, so the outermost match is returned; null
        // when there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static boolean shows(View cell, int id) {
        // Throws a NullPointerException if the cell has no view with that id.
        return cell.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }
}
