/*
 * Drives the app screen by screen. run() repeats three steps. settle idles the main looper until
 * the shown texts stop changing, and meanwhile follows any activity the app starts. show writes a
 * PNG of the screen and prints its texts. tap finds a view and clicks it or types into it. The
 * current activity and a stack of the activities below it serve as the back stack, kept up by
 * start and by the "back" tap. The server URL goes into a static field before the application is
 * made.
 */
package ch.nzz.nzzgeschichte;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.connection.ConnectionHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import contentserver.ContentServer;

/**
 * Starts the program as its users do (see README.md): the content server's stand-in on loopback,
 * then the manifest's launcher activity under Robolectric. For each screen it reaches it saves
 * target/screens/NN-&lt;activity&gt;.png and prints the texts shown; then it taps the next of
 * -Dtaps (comma-separated view id names, shown texts, view class names or drawer titles; "type:"
 * and a text types it in the field shown, "back" presses Back). -Doffline=true starts it without
 * network. Not a test: `mvn test` runs it only when asked with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-rCH-w360dp-h640dp")
public class AppLauncher {

    /**
     * Null when offline, which is why stopServer checks it.
     */
    private static ContentServer sServer;

    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * The activity that taps go to. start pushes it onto _below unless it is finishing, and Back
     * brings back the one below.
     */
    private ActivityController<? extends Activity> _current;
    /** The activities below the current one, as Back returns to them. */
    private final Deque<ActivityController<? extends Activity>> _below = new ArrayDeque<>();
    /**
     * The number of toasts already printed, so show prints only a toast that appeared since the
     * previous screen.
     */
    private int _toasts;
    /**
     * Numbers the screens so their PNG names sort in order: 01, 02, and so on, with three digits
     * past 99.
     */
    private int _screen;

    /** Runs before Robolectric makes the application, which reads the server's address. */
    @BeforeClass
    public static void startServer() throws Exception {
        if (Boolean.getBoolean("offline")) {
            // The port was free and is closed again at once, so the app's requests to it are
            // refused rather than answered.
            try (ServerSocket closed = new ServerSocket(0)) {
                ConnectionHelper.SERVER_URL = "http://127.0.0.1:" + closed.getLocalPort();
            }
        } else {
            // Port 0 lets the server take any free port; its URL is read back afterwards.
            sServer = new ContentServer(ContentServer.DEFAULT_DATA, 0);
            // slow enough for a download to be watched and cancelled
            sServer.setDownloadRate(Integer.getInteger("downloadRate", 2000));
            ConnectionHelper.SERVER_URL = sServer.getUrl();
        }
    }

    @AfterClass
    public static void stopServer() {
        // Cleared so that a later class in the same JVM does not reuse this address.
        ConnectionHelper.SERVER_URL = null;
        if (sServer != null) {
            System.out.println("content server requests: " + sServer.getRequests());
            sServer.stop();
        }
    }

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("offline")) {
            // With no active network the app also sees itself as offline, not only the server as
            // unreachable.
            shadowOf((ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        start(_app.getPackageManager().getLaunchIntentForPackage(_app.getPackageName()));
        String taps = System.getProperty("taps", "");
        // An empty -Dtaps gives no taps, where split would have given one empty string. Trimming
        // lets "a, b" work.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            settle();
            show();
            tap(tap.trim());
        }
        // The screen reached after the last tap is saved too.
        settle();
        show();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        if (_current != null) {
            // The activity being left is paused and stopped as if covered by the new one. An
            // activity that has called finish is dropped rather than kept for Back.
            _current.pause().stop();
            if (!_current.get().isFinishing()) {
                _below.push(_current);
            }
        }
        // The component's class is loaded by name. asSubclass throws, ending the run, if it is not
        // an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("-> starts " + type.getSimpleName() + (intent.getExtras() == null ? "" : " " + intent.getExtras()));
        _current = Robolectric.buildActivity(type, intent).setup();
    }

    /** Runs the program until what the screen shows has not changed for a while. */
    private void settle() throws Exception {
        // Starting from null makes the first round always count as a change.
        String last = null;
        long stable = System.currentTimeMillis();
        // Gives up after 20 seconds without failing, and leaves a screen that still changes to be
        // shown as it is.
        for (long end = stable + 20000; System.currentTimeMillis() < end; ) {
            // Moves the looper's clock on by 50 ms, so delayed posts run. The sleep below gives
            // background threads real time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            // Started activities are taken one per round. An intent with no component is consumed
            // and ignored.
            Intent started = shadowOf(_app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                // The old screen is saved before the new activity replaces it.
                show();
                start(started);
            }
            // a download's progress goes on while the screen is settled
            String now = String.join("\n", texts()).replaceAll("progress \\d+%", "progress");
            if (!now.equals(last)) {
                last = now;
                stable = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stable > 800) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** The windows shown, the activity's first then a dialog's. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        windows.add(_current.get().getWindow().getDecorView());
        // Only the latest dialog made is considered, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        return windows;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View window : windows()) {
            for (View view : views(window, new ArrayList<>(), true)) {
                // Ids from 0x7f000000 up belong to the app's package, whose entry names can be
                // looked up. Lower ids print no name.
                String id = view.getId() >= 0x7f000000 ? " [" + view.getResources().getResourceEntryName(view.getId()) + "]" : "";
                // Each view is printed at most once, by the first case that fits: non-empty text,
                // then a web page, then a determinate progress bar, then a clickable view's
                // content description.
                if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    texts.add(((TextView) view).getText() + id);
                } else if (view instanceof WebView) {
                    texts.add("(page " + shadowOf((WebView) view).getLastLoadedUrl() + ")" + id);
                } else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
                    texts.add("(progress " + ((ProgressBar) view).getProgress() + "%)" + id);
                } else if (view.getContentDescription() != null && view.isClickable()) {
                    texts.add("(" + view.getContentDescription() + ")" + id);
                }
            }
        }
        return texts;
    }

    /** The views shown (all of them when not only shown ones). */
    private static List<View> views(View view, List<View> into, boolean shown) {
        // In shown mode a view that is not shown is skipped with its whole subtree. With shown
        // false, every view is walked.
        if (view.isShown() || !shown) {
            into.add(view);
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    views(((ViewGroup) view).getChildAt(i), into, shown);
                }
            }
        }
        return into;
    }

    /** Saves the screen, a dialog drawn over it, and prints its texts. */
    private void show() throws Exception {
        View decor = _current.get().getWindow().getDecorView();
        // Drawn at the decor's laid-out size. A decor not yet laid out has a width of 0, for which
        // createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        List<View> windows = windows();
        if (windows.size() > 1) {
            View dialog = windows.get(1);
            // Dims the activity with black at alpha 120 of 255, then draws the dialog centered
            // over it.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.translate((bitmap.getWidth() - dialog.getWidth()) / 2f, (bitmap.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        File file = new File("target/screens", String.format("%02d-%s.png", ++_screen, _current.get().getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + file + (windows.size() > 1 ? " (with a dialog)" : ""));
        // shownToastCount only grows, so a higher count means a new toast. When several appeared,
        // only the latest is printed.
        if (ShadowToast.shownToastCount() > _toasts) {
            _toasts = ShadowToast.shownToastCount();
            System.out.println("  (toast " + ShadowToast.getTextOfLatestToast() + ")");
        }
        for (String text : texts()) {
            System.out.println("  " + text);
        }
    }

    /** Taps the view of that id name, text or class name, or the drawer item of that title, once it shows; types "type:" text in the field shown; "back" presses Back. */
    private void tap(String target) throws Exception {
        System.out.println("-> tap " + target);
        if (target.equals("back")) {
            _current.get().onBackPressed();
            // If Back finished the activity, it is destroyed and the one below is restarted and
            // resumed. With nothing below, the finishing activity stays current.
            if (_current.get().isFinishing() && !_below.isEmpty()) {
                _current.pause().stop().destroy();
                _current = _below.pop().restart().resume();
            }
            return;
        }
        // Retries for up to 30 seconds of real time, settling between passes, because the target
        // may appear only after a load.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            // only the top window takes taps: a dialog covers the activity
            List<View> windows = windows();
            // Hidden views are walked too, so that a NavigationView's menu is searched while the
            // drawer is closed. Clicking and typing still require isShown.
            for (View view : views(windows.get(windows.size() - 1), new ArrayList<>(), false)) {
                // A target matches by id entry name or by class simple name. The first view in
                // tree order matching by name or by text is the one clicked.
                boolean named = view.getId() >= 0x7f000000 && view.getResources().getResourceEntryName(view.getId()).equals(target)
                        || view.getClass().getSimpleName().equals(target);
                // The first shown EditText in tree order takes the text, whatever its id.
                if (view.isShown() && view instanceof EditText && target.startsWith("type:")) {
                    ((EditText) view).setText(target.substring("type:".length()));
                    return;
                }
                // The text must match exactly. In the walk, a parent comes before its children, so
                // a clickable parent matching by id is clicked rather than a child.
                if (view.isShown() && (named || view instanceof TextView && ((TextView) view).getText().toString().equals(target))) {
                    view.performClick();
                    return;
                }
                // Drawer titles are found in the menu rather than among views. The item's action
                // runs directly, without opening the drawer.
                for (int i = 0; view instanceof NavigationView && i < ((NavigationView) view).getMenu().size(); i++) {
                    MenuItem item = ((NavigationView) view).getMenu().getItem(i);
                    if (target.equals(String.valueOf(item.getTitle()))) {
                        ((NavigationView) view).getMenu().performIdentifierAction(item.getItemId(), 0);
                        return;
                    }
                }
            }
            settle();
        }
        // The failure names the target that never showed within the time.
        throw new AssertionError("nothing to tap shows " + target);
    }
}
