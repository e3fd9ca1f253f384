package com.ralvavan.dp.reader;

import static android.os.Looper.getMainLooper;
import static com.ralvavan.dp.reader.ReaderActivityTest.await;
import static com.ralvavan.dp.reader.ReaderActivityTest.awaitLoaded;
import static com.ralvavan.dp.reader.ReaderActivityTest.show;
import static com.ralvavan.dp.reader.ReaderActivityTest.swipeLeft;
import static com.ralvavan.dp.reader.ReaderActivityTest.unpackedSample;
import static com.ralvavan.dp.reader.ReaderGlasspaneTest.tap;
import static com.ralvavan.dp.reader.ReaderGlasspaneTest.viewsUnder;
import static com.ralvavan.dp.reader.ReaderGlasspaneTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.reader.annotations.NotesActivity;
import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.glasspane.AnnotationBar;
import com.ralvavan.dp.reader.glasspane.AnnotationView;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.utils.ActivityExtraReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServer;

/**
 * The reader's annotations, in the sample issue opened as the app opens it, with the menu bar and
 * the annotation bar, synchronised with the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
// A plain application: the app's own one would open the connection before the test sets the server.
@Config(application = Application.class)
public class ReaderAnnotationsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private ContentServer _server;
    private AnnotationData _connection;

    @Before
    public void setUp() throws Exception {
        _server = new ContentServer(ContentServer.DEFAULT_DATA, 0);
        ConnectionHelper.SERVER_URL = _server.getUrl();
        ConnectionHelper helper = ConnectionHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.connect(null);
        await(helper::hasSessionOpen);
        _connection = helper.getAnnotationData();
    }

    @After
    public void tearDown() {
        ConnectionHelper.SERVER_URL = null;
        _server.stop();
    }

    /** Opens the issue in that folder as the app does, with the annotation bar and its connection (as a caller of the reader gives them). */
    private ReaderActivity open(File issue) throws Exception {
        ReaderActivity reader = show(issue, null, IReaderFactory.READER_EXTRA_OPTION_GLASSPANE_BARS, new String[] {
                "com.ralvavan.dp.reader.glasspane.OldMenuBar", "com.ralvavan.dp.reader.glasspane.AnnotationBar"},
                IReaderFactory.READER_EXTRA_OPTION_ANNOTATION_CONNECTION_MODEL, _connection);
        awaitLoaded(reader._readerView);
        return reader;
    }

    /** Shows the bars (a tap at the page's top, above its elements that take taps), then opens or closes the annotation panel with the menu bar's button. */
    private static AnnotationView togglePanel(ReaderActivity reader) {
        if (reader._glasspane.getVisibility() != View.VISIBLE) {
            drag(reader._readerView, 0, 0);
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        tap(withText(reader._glasspane, "Anmerkungen"));
        return (AnnotationView) reader._glasspane.getBarByFeatureID(AnnotationBar.FEATURE_ANNOTATIONS).getView();
    }

    /** With the panel's switch, the quick action buttons; a bookmark of the cover; on the next page, a note made in the notes activity. */
    private void makeBookmarkAndNote(ReaderActivity reader) throws Exception {
        tap(togglePanel(reader).findViewById(R.id.button_display_quick_action_button));
        togglePanel(reader);
        tap(reader._readerView);
        tap(withText(decor(reader), "+ Lesezeichen"));
        swipeLeft(reader._readerView.getRootView());

        NotesActivity notes = notes(reader);
        shadowOf(notes).clickMenuItem(R.id.action_create);
        shadowOf(getMainLooper()).idle();
        List<View> fields = views(decor(notes), EditText.class);
        ((EditText) fields.get(0)).setText("Ausflug");
        ((EditText) fields.get(1)).setText("nach Zürich");
        notes.onBackPressed();
        notes.onBackPressed();
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static List<View> views(View root, Class<?> type) {
        List<View> views = new ArrayList<View>();
        viewsUnder(root, type, views);
        return views;
    }

    /** Taps the quick action button that lists the notes and starts the activity it asks for. */
    private static NotesActivity notes(ReaderActivity reader) {
        if (reader._glasspane.getBarByFeatureID(AnnotationBar.FEATURE_ANNOTATIONS).getBarState()) {
            togglePanel(reader);
        }
        tap(withText(((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(1), "Notizen"));
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(NotesActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(NotesActivity.class, started).setup().get();
    }

    /** A finger on the top middle of the view, moving down by each distance in turn, then lifted: a tap without distances. */
    private static void drag(View view, float... distances) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float[] ys = new float[distances.length + 1];
        ys[0] = at[1] + 10;
        for (int i = 0; i < distances.length; i++) {
            ys[i + 1] = ys[0] + distances[i];
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : (i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
            MotionEvent event = MotionEvent.obtain(down, down + i * 16, action, x, ys[i], 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * A finger pulling the layout down until it spins, then the wait until it stops. Robolectric runs view animations without
     * View.onAnimationEnd, where the layout tells its listener once the spinner is in place: the
     * test tells it.
     */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        drag(layout, 30, 200, 400, 400);
        assertTrue(layout.isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        await(() -> !layout.isRefreshing());
    }

    @Test
    public void bookmarkAndNoteAreMadeOnTheirPages() throws Exception {
        File issue = unpackedSample(_tmp);
        ReaderActivity reader = open(issue);
        makeBookmarkAndNote(reader);

        AnnotationsManager kept = new AnnotationsManager(reader, reader._document, issue.getPath(), "nzzg-sample", null);
        assertEquals(1, kept.getBookmarks().size());
        assertEquals(1, kept.getBookmarks().get(0).getPageNumber());
        assertEquals(1, kept.getAnnotationsAndNotes().size());
        AnnotationItem note = (AnnotationItem) kept.getAnnotationsAndNotes().get(0);
        assertEquals("Ausflug", note.getTitle());
        assertEquals(2, note.getPageNumber());
    }

    @Test
    public void bookmarkAndNoteAreListedWithTheirPages() throws Exception {
        ReaderActivity reader = open(unpackedSample(_tmp));
        makeBookmarkAndNote(reader);

        AnnotationView panel = togglePanel(reader);
        assertNotNull(withText(panel, "Seite 1"));
        tap(withText(panel, "Notizen"));
        assertNotNull(withText(panel, "Seite 2"));
        assertNotNull(withText(panel, "Ausflug: nach Zürich"));

        NotesActivity notes = notes(reader);
        assertNotNull(withText(decor(notes), "Seite 2"));
        assertNotNull(withText(decor(notes), "Ausflug: nach Zürich"));
        ActivityExtraReference.getInstance().setExtras(com.ralvavan.dp.reader.annotationsold.NotesActivity.class,
                ActivityExtraReference.getInstance().getExtras(NotesActivity.class)[0]);
        Activity oldNotes = Robolectric.buildActivity(com.ralvavan.dp.reader.annotationsold.NotesActivity.class).setup().get();
        assertNotNull(withText(decor(oldNotes), "Seite 2"));
    }

    @Test
    public void bookmarkAndNoteOpenTheirPages() throws Exception {
        ReaderActivity reader = open(unpackedSample(_tmp));
        makeBookmarkAndNote(reader);
        swipeLeft(reader._readerView.getRootView());
        assertEquals("story-2", reader._readerView.getCurrentLayoutContainer().getPageModel().getId());

        AnnotationView panel = togglePanel(reader);
        tap(withText(panel, "Notizen"));
        tap(withText(panel, "Seite 2"));
        assertEquals("story-1", reader._readerView.getCurrentLayoutContainer().getPageModel().getId());
        assertEquals(View.GONE, reader._glasspane.getVisibility());

        panel = togglePanel(reader);
        tap(withText(panel, "Lesezeichen"));
        tap(withText(panel, "Seite 1"));
        assertEquals("cover", reader._readerView.getCurrentLayoutContainer().getPageModel().getId());
    }

    @Test
    public void pullSynchronisesWithTheServer() throws Exception {
        ReaderActivity reader = open(unpackedSample(_tmp));
        makeBookmarkAndNote(reader);
        AnnotationView panel = togglePanel(reader);
        pull((SwipeRefreshLayout) panel.findViewById(R.id.swipe_container_bookmark));

        // Another copy of the issue, without annotations, gets them from the server.
        TemporaryFolder copy = new TemporaryFolder(_tmp.newFolder());
        copy.create();
        ReaderActivity other = open(unpackedSample(copy));
        AnnotationView otherPanel = togglePanel(other);
        assertNull(withText(otherPanel, "Seite 1"));
        pull((SwipeRefreshLayout) otherPanel.findViewById(R.id.empty_bookmarks_layout));
        assertNotNull(withText(otherPanel, "Seite 1"));
        tap(withText(otherPanel, "Notizen"));
        assertNotNull(withText(otherPanel, "Ausflug: nach Zürich"));
    }

    @Test
    public void notesAndANoteShowAgainWhenTheDeviceTurnsAndTheNoteCancels() throws Exception {
        ReaderActivity reader = open(unpackedSample(_tmp));
        makeBookmarkAndNote(reader);
        // The notes as the quick action button opened them last, made again as a rotation does.
        ActivityController<NotesActivity> notes = Robolectric.buildActivity(NotesActivity.class, new Intent(reader, NotesActivity.class)).setup();
        notes.recreate();
        tap(withText(decor(notes.get()), "Ausflug: nach Zürich"));
        notes.recreate();
        assertEquals("Ausflug", ((EditText) views(decor(notes.get()), EditText.class).get(0)).getText().toString());

        shadowOf(notes.get()).clickMenuItem(R.id.action_cancel);
        assertTrue(notes.get().isFinishing());
    }

    @Test
    public void bookmarkAndNoteAreDeleted() throws Exception {
        ReaderActivity reader = open(unpackedSample(_tmp));
        makeBookmarkAndNote(reader);

        AnnotationView panel = togglePanel(reader);
        tap(panel.findViewById(R.id.afdpreaderengine_annotations_item_view_delete));
        assertNull(withText(panel, "Seite 1"));

        NotesActivity notes = notes(reader);
        tap(withText(decor(notes), "Ausflug: nach Zürich"));
        shadowOf(notes).clickMenuItem(R.id.action_delete);
        shadowOf(getMainLooper()).idle();
        assertNull(withText(decor(notes), "Ausflug: nach Zürich"));
        tap(withText(togglePanel(reader), "Notizen"));
        assertNull(withText(panel, "Seite 2"));
    }

    @Test
    public void bookmarkAndNoteAreThereWhenTheIssueIsOpenedAgain() throws Exception {
        File issue = unpackedSample(_tmp);
        ReaderActivity reader = open(issue);
        makeBookmarkAndNote(reader);
        // back on the cover, where the reader opens again (the page last read)
        reader._readerView.goToLocation(new PagePositionLocation(0, 0, 0), false);
        reader.finish();

        AnnotationView panel = togglePanel(open(issue));
        assertNotNull(withText(panel, "Seite 1"));
        tap(withText(panel, "Notizen"));
        assertNotNull(withText(panel, "Ausflug: nach Zürich"));
    }
}
