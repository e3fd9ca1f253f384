/*
 * Tests that drive the reader's glasspane by touch, on the real view tree of a ReaderActivity
 * opened on the sample issue under Robolectric. Each test opens the reader, and tap sends a down
 * and an up to the root view, then idles the main looper so fades and animations finish. Views are
 * then found by text or by type through withText and viewsUnder, and the test asserts visibility,
 * selection or the current page. Tests that change page end with awaitPagesLoaded, so no page load
 * or drawing runs on after the test. The search tests read SearchView's _impl and SearchBarImpl's
 * _task by reflection, so they can wait for the background AsyncTask.
 */
package com.ralvavan.dp.reader;

import static android.os.Looper.getMainLooper;
import static com.ralvavan.dp.reader.ReaderActivityTest.await;
import static com.ralvavan.dp.reader.ReaderActivityTest.awaitLoaded;
import static com.ralvavan.dp.reader.ReaderActivityTest.show;
import static com.ralvavan.dp.reader.ReaderActivityTest.unpackedSample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.jiboo.dwiinaar.bitmapmanager.AsyncImageView;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.glasspane.Glasspane;
import com.ralvavan.dp.reader.glasspane.SearchBar;
import com.ralvavan.dp.reader.glasspane.SearchView;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.parser.AVEDocumentParser;
import com.ralvavan.dp.reader.widget.pager.PagerAnimationFrame;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderGlasspaneTest {

    /**
     * Package prefix joined to a bar class's simple name, giving the fully qualified names passed
     * in the glasspane-bars option.
     */
    private static final String BARS = "com.ralvavan.dp.reader.glasspane.";

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Opens the sample issue as the app does, with those bars (as a caller of the reader gives them), or the default ones. */
    private ReaderActivity open(String... bars) throws Exception {
        // The extras are a key followed by its value. With no bars an empty array is passed, so
        // the option is absent and the reader falls back to its default bars rather than getting
        // an empty list.
        ReaderActivity reader = show(unpackedSample(_tmp), null,
                bars.length > 0 ? new Object[] {IReaderFactory.READER_EXTRA_OPTION_GLASSPANE_BARS, bars} : new Object[0]);
        // Blocks until the reader view has loaded, so every test starts on a laid-out page.
        awaitLoaded(reader._readerView);
        return reader;
    }

    /** A finger tapping the middle of the view, then a second for the fades. */
    static void tap(View view) {
        tap(view, true);
    }

    /**
     * The point is taken in window coordinates and dispatched to the root view, so hit testing
     * runs through the whole hierarchy as for a finger, and any overlay above the target gets the
     * touch first. For a 200×100 view at window (10, 20), the touch lands at (110, 70).
     */
    private static void tap(View view, boolean idle) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Both events share the down time, and the up is stamped 50 ms later, which reads as a
            // short tap rather than a long press.
            MotionEvent event = MotionEvent.obtain(down, down + (action == MotionEvent.ACTION_UP ? 50 : 0), action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        // With idle false the looper is left alone, so the caller can step an animation task by
        // task.
        if (idle) {
            // Advances Robolectric's clock by a second, running the delayed fades and animation
            // frames the tap started.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static View barView(ReaderActivity reader, int feature) {
        return reader._glasspane.getBarByFeatureID(feature).getView();
    }

    /** The shown view with that text under the view. */
    static View withText(View view, String text) {
        // Depth-first and pre-order: the first shown TextView whose text matches exactly is
        // returned, and that includes buttons and edit fields. Hidden matches are skipped, so a
        // tap never lands on a bar that is gone. Returns null when nothing matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        // The loop condition doubles as the ViewGroup check, so a leaf falls straight through to
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for every page the reader holds (the one shown and its neighbours) to be loaded: no drawing goes on past the test. */
    private static void awaitPagesLoaded(ReaderActivity reader) throws Exception {
        List<View> pages = new ArrayList<View>();
        await(() -> {
            // Cleared on each poll, so pages added or dropped between polls are counted afresh.
            pages.clear();
            viewsUnder(reader._readerView, LayoutContainer.class, pages);
            // A page counts as loaded once its loading time is zero or more. An empty list also
            // passes, since allMatch on no pages is true.
            return pages.stream().allMatch(page -> ((LayoutContainer) page).getLoadingTime() >= 0);
        });
    }

    /**
     * Appends every view of that type, the view itself included, in pre-order.
     */
    static void viewsUnder(View view, Class<?> type, List<View> views) {
        if (type.isInstance(view)) {
            views.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            viewsUnder(((ViewGroup) view).getChildAt(i), type, views);
        }
    }

    @Test
    public void tapOnThePageShowsAndHidesTheBars() throws Exception {
        ReaderActivity reader = open();
        // The glasspane starts hidden until the first tap.
        assertEquals(View.GONE, reader._glasspane.getVisibility());

        tap(reader._readerView);
        assertEquals(View.VISIBLE, reader._glasspane.getVisibility());
        View menu = barView(reader, Glasspane.FEATURE_MENU);
        assertTrue(menu.isShown());
        // The menu bar sits at the top of the glasspane, and its top is measured relative to that
        // parent.
        assertEquals(0, menu.getTop());
        assertTrue(menu.getHeight() > 0);
        assertFalse(barView(reader, Glasspane.FEATURE_RM_DETECTOR).isShown());

        // A caller's layout placing the glasspane lower: its bars keep their places in it.
        ((ViewGroup.MarginLayoutParams) reader._glasspane.getLayoutParams()).topMargin = 100;
        // The margin change takes effect only after a layout pass, which idling the looper runs.
        reader._glasspane.requestLayout();
        shadowOf(getMainLooper()).idle();
        assertEquals(100, reader._glasspane.getTop());
        // The glasspane moved down by 100 but the menu's top, relative to the glasspane, stays 0.
        assertEquals(0, menu.getTop());

        tap(reader._readerView);
        assertEquals(View.GONE, reader._glasspane.getVisibility());
    }

    @Test
    public void menuOpensThumbnailsAndOneJumpsToItsPageAnimated() throws Exception {
        // Only the two bars named here are shown, in place of the defaults.
        ReaderActivity reader = open(BARS + "OldMenuBar", BARS + "DocumentThumbnailsBrowserBar");
        ReaderView readerView = reader._readerView;
        tap(readerView);
        assertNotNull(withText(reader._glasspane, "Seiten"));

        tap(withText(reader._glasspane, "Seiten"));
        View browser = barView(reader, Glasspane.FEATURE_BROWSE);
        assertTrue(browser.isShown());
        // The first page of each article (the others are below), each column centred in turn.
        List<View> thumbnails = new ArrayList<View>();
        // Waits until there are exactly three thumbnails and each shows a decoded bitmap 48 pixels
        // wide, so the real images are loaded and not placeholders.
        await(() -> {
            thumbnails.clear();
            viewsUnder(browser, AsyncImageView.class, thumbnails);
            return thumbnails.size() == 3 && thumbnails.stream().allMatch(thumbnail -> ((ImageView) thumbnail).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) thumbnail).getDrawable()).getBitmap().getWidth() == 48);
        });
        // Sorted left to right by window x, so index 2 is the rightmost column, the third
        // article's.
        thumbnails.sort(Comparator.comparingInt(thumbnail -> {
            int[] at = new int[2];
            thumbnail.getLocationInWindow(at);
            return at[0];
        }));

        List<String> loaded = new ArrayList<String>();
        // Records the id of each page that finishes loading after the jump.
        readerView.addOnPageLoadListener((sender, loadingTime) -> loaded.add(sender.getPageModel().getId()));
        // No idling here, so the jump's animation is still running when the frame is inspected.
        tap(thumbnails.get(2), false);
        // The jump flies over the thumbnails between the two pages, fitted to the screen, then shows the page.
        View frame = readerView.getChildAt(readerView.getChildCount() - 1);
        // The animation frame is added as the reader view's last child, drawn above the pages.
        assertTrue(frame instanceof PagerAnimationFrame);
        List<View> flown = new ArrayList<View>();
        // Runs the looper one task at a time, up to 100 tasks, until the first thumbnail inside
        // the frame shows its 48-pixel-wide bitmap.
        for (int i = 0; i < 100 && !(flown.size() > 0 && ((ImageView) flown.get(0)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) flown.get(0)).getDrawable()).getBitmap().getWidth() == 48); i++) {
            shadowOf(getMainLooper()).runOneTask();
            flown.clear();
            viewsUnder(frame, AsyncImageView.class, flown);
        }
        float[] matrix = new float[9];
        ((ImageView) flown.get(0)).getImageMatrix().getValues(matrix);
        // A positive x scale in the image matrix shows the flown thumbnail is drawn scaled to fit.
        assertTrue(matrix[Matrix.MSCALE_X] > 0);
        // A further second ends the animation, and its frame is then removed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(readerView.getChildAt(readerView.getChildCount() - 1) instanceof PagerAnimationFrame);
        assertEquals("quiz", readerView.getCurrentLayoutContainer().getPageModel().getId());
        assertEquals(View.GONE, reader._glasspane.getVisibility());
        await(() -> loaded.contains("quiz"));
        awaitPagesLoaded(reader);
    }

    @Test
    @Config(qualifiers = "land")
    public void jumpInLandscapeFliesOverASpreadWithAThumbnailForEachPage() throws Exception {
        // Runs under the landscape qualifier, where a page of the cover spread needs its own
        // thumbnail.
        File issue = unpackedSample(_tmp);
        File document = new File(issue, AVEDocumentParser.DOCUMENT_FILE_NAME);
        // The cover's thumbnails, one for each page of its spread.
        FileUtils.writeStringToFile(document, FileUtils.readFileToString(document, StandardCharsets.UTF_8)
                .replace("thumbnail=\"thumbnails/p1.png\"", "thumbnail=\"thumbnails/p1.png;thumbnails/p1.png\""), StandardCharsets.UTF_8);
        // Opened without the bars option, on the edited issue.
        ReaderActivity reader = show(issue, null);
        awaitLoaded(reader._readerView);

        // As a tap on the last article's thumbnail does.
        reader._readerView.goToPageInArticle(2, 0);
        // Idling lets the jump animation finish, so the frame is gone afterwards.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(reader._readerView.getChildAt(reader._readerView.getChildCount() - 1) instanceof PagerAnimationFrame);
        assertEquals("quiz", reader._readerView.getCurrentLayoutContainer().getPageModel().getId());
        awaitPagesLoaded(reader);
    }

    @Test
    public void spreadBarFollowsThePage() throws Exception {
        ReaderActivity reader = open(BARS + "OldSpreadBar");
        // The browse bar's first child holds one cell per article, in order, so cell i stands for
        // article i.
        ViewGroup cells = (ViewGroup) ((ViewGroup) barView(reader, Glasspane.FEATURE_BROWSE)).getChildAt(0);
        // Before any navigation the first article's cell is selected.
        assertTrue(cells.getChildAt(0).isSelected());

        tap(reader._readerView);
        // A left swipe moves to the next article, and the selection follows it.
        ReaderActivityTest.swipeLeft(reader._readerView.getRootView());
        assertTrue(cells.getChildAt(1).isSelected());
        assertFalse(cells.getChildAt(0).isSelected());

        tap(cells.getChildAt(2));
        // Tapping a cell makes its article current and selects that cell.
        assertEquals(2, reader._readerView.getCurrentArticleIndex());
        assertTrue(cells.getChildAt(2).isSelected());
        awaitPagesLoaded(reader);
    }

    @Test
    public void guidedReadingStartsFromTheMenu() throws Exception {
        ReaderActivity reader = open();
        tap(reader._readerView);
        // The menu item swaps the menu bar for the detector bar.
        tap(withText(barView(reader, Glasspane.FEATURE_MENU), "Geführtes Lesen"));
        assertTrue(barView(reader, Glasspane.FEATURE_RM_DETECTOR).isShown());
        assertFalse(barView(reader, Glasspane.FEATURE_MENU).isShown());

        // The detector bar's item with the same text starts the navigation bar.
        tap(withText(reader._glasspane, "Geführtes Lesen"));
        assertTrue(barView(reader, Glasspane.FEATURE_RM_NAVIGATION).isShown());
        assertFalse(barView(reader, Glasspane.FEATURE_RM_DETECTOR).isShown());
        // At the first step both the previous and the "+" controls are disabled.
        assertFalse(withText(reader._glasspane, "‹").isEnabled());
        assertFalse(withText(reader._glasspane, "+").isEnabled());

        // The next control moves to the page anchored story-1 and enables the previous control.
        tap(withText(reader._glasspane, "›"));
        assertEquals("story-1", reader._readerView.getCurrentLayoutContainer().getPageModel().getId());
        assertTrue(withText(reader._glasspane, "‹").isEnabled());
        // Closing the navigation bar returns to the detector bar.
        tap(withText(reader._glasspane, "Schliessen"));
        assertTrue(barView(reader, Glasspane.FEATURE_RM_DETECTOR).isShown());
        awaitPagesLoaded(reader);
    }

    @Test
    public void debugBarItemsActOnTheirOwnReader() throws Exception {
        String[] bars = {BARS + "OldMenuBar", BARS + "DebugBar"};
        ReaderActivity first = open(bars);
        // The first reader is finished before the second opens. Any debug item still tied to it
        // would then act on a finished reader, not on the one shown.
        first.finish();
        // A second reader, whose debug items are its own.
        ReaderActivity reader = show(new File(first._documentPath), null, IReaderFactory.READER_EXTRA_OPTION_GLASSPANE_BARS, bars);
        awaitLoaded(reader._readerView);
        tap(reader._readerView);
        tap(withText(reader._glasspane, "Debug"));
        assertTrue(barView(reader, Glasspane.FEATURE_DEBUG).isShown());

        LayoutContainer page = reader._readerView.getCurrentLayoutContainer();
        // The page's first element is kept so its identity can be compared after the refresh.
        LayoutElement<?> background = page.getLayoutElements().get(0);
        // Expands the LayoutContainer group of debug items.
        tap(withText(reader._glasspane, "LayoutContainer"));
        tap(withText(reader._glasspane, "Hard refresh (with destroy)"));
        // A hard refresh with destroy rebuilds the page's elements, so its first element is a new
        // object.
        assertNotSame(background, page.getLayoutElements().get(0));
        awaitLoaded(reader._readerView);

        // Folded again, so that the next items are on screen.
        tap(withText(reader._glasspane, "LayoutContainer"));
        tap(withText(reader._glasspane, "AnimatedImage"));
        tap(withText(reader._glasspane, "Test Activity"));
        // The page has no animated image, so the item only reports that in a toast.
        assertEquals("No AnimatedImage, you dumb fool.", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the search from the menu, types the text into its field and submits it as the keyboard does; waits for the rows. */
    private static EditText search(ReaderActivity reader, String text) throws Exception {
        // The first tap shows the glasspane, and the second opens the search bar from the menu.
        tap(reader._readerView);
        tap(withText(reader._glasspane, "Suche"));
        List<View> fields = new ArrayList<View>();
        viewsUnder(barView(reader, Glasspane.FEATURE_SEARCH), EditText.class, fields);
        // The first EditText inside the search bar is its query field.
        EditText field = (EditText) fields.get(0);
        field.setText(text);
        // The keyboard's action key: Done, the field asking for no other.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitSearched(reader);
        return field;
    }

    /** Waits until the bar's last search has handed its results to the list, then lays them out. */
    private static void awaitSearched(ReaderActivity reader) throws Exception {
        // Both fields are private, so they are made accessible before they are read.
        Field impl = SearchView.class.getDeclaredField("_impl");
        Field task = SearchBar.SearchBarImpl.class.getDeclaredField("_task");
        impl.setAccessible(true);
        task.setAccessible(true);
        Object search = impl.get(barView(reader, Glasspane.FEATURE_SEARCH));
        // Polls until the task the bar holds at that moment reports FINISHED.
        await(() -> ((AsyncTask<?, ?, ?>) task.get(search)).getStatus() == AsyncTask.Status.FINISHED);
        // A second of idling delivers the results to the list and lays out its rows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static int rowsShown(ReaderActivity reader) {
        List<View> lists = new ArrayList<View>();
        viewsUnder(barView(reader, Glasspane.FEATURE_SEARCH), ListView.class, lists);
        // Counts the ListView's laid-out children, that is rows on screen, not the adapter's item
        // count.
        return ((ListView) lists.get(0)).getChildCount();
    }

    @Test
    public void wordOnTwoPagesListsBoth() throws Exception {
        ReaderActivity reader = open(BARS + "OldMenuBar", BARS + "SearchBar");
        // The lower-case query still finds "Basel" in both titles, so matching ignores case.
        search(reader, "basel");
        assertEquals(2, rowsShown(reader));
        assertNotNull(withText(reader._glasspane, "The Council of Basel"));
        assertNotNull(withText(reader._glasspane, "Sort the squares of Basel"));
    }

    @Test
    public void tapOnAResultOpensItsPageWithTheWordHighlighted() throws Exception {
        ReaderActivity reader = open(BARS + "OldMenuBar", BARS + "SearchBar");
        search(reader, "Basel");
        tap(withText(reader._glasspane, "Sort the squares of Basel"));
        // The page is loaded, then the word is found on its PDF background and drawn over.
        Canvas canvas = new Canvas();
        // Up to 100 rounds: idle 100 ms, sleep 10 ms for background work, then draw the page's
        // first element on a shadow canvas if it is the PDF background. The loop stops as soon as
        // a rectangle has been painted.
        for (int i = 0; i < 100 && shadowOf(canvas).getRectPaintHistoryCount() == 0; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            LayoutElement<?> background = reader._readerView.getCurrentLayoutContainer().getLayoutElements().get(0);
            if (background instanceof LEBackgroundPDF) {
                background.draw(canvas);
            }
        }
        assertEquals("drag-and-drop", reader._readerView.getCurrentLayoutContainer().getPageModel().getId());
        // Exactly one rectangle is painted, the highlight over the single match.
        assertEquals(1, shadowOf(canvas).getRectPaintHistoryCount());
        assertEquals(View.GONE, reader._glasspane.getVisibility());
        awaitPagesLoaded(reader);
    }

    @Test
    public void wordOnNoPageAfterAHitListsNothing() throws Exception {
        ReaderActivity reader = open(BARS + "OldMenuBar", BARS + "SearchBar");
        EditText field = search(reader, "Basel");
        assertEquals(2, rowsShown(reader));
        // A word with no match replaces the earlier rows with an empty list rather than keeping
        // them.
        field.setText("Baselx");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        awaitSearched(reader);
        assertEquals(0, rowsShown(reader));
    }

    @Test
    public void emptiedFieldSearchesNothing() throws Exception {
        ReaderActivity reader = open(BARS + "OldMenuBar", BARS + "SearchBar");
        EditText field = search(reader, "Basel");
        assertEquals(2, rowsShown(reader));
        // A tap on the field's clear button.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up land at mid-height inside the right compound padding, where the field's
            // clear button is drawn.
            MotionEvent event = MotionEvent.obtain(down, down, action, field.getWidth() - field.getTotalPaddingRight() / 2f, field.getHeight() / 2f, 0);
            field.dispatchTouchEvent(event);
            event.recycle();
        }
        // The clear button empties the field, and the empty text then sets off a search of its
        // own.
        assertEquals("", field.getText().toString());
        awaitSearched(reader);
        // An empty query ends with no rows listed.
        assertEquals(0, rowsShown(reader));
    }
}
