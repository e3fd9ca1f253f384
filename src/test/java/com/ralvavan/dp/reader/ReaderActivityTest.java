package com.ralvavan.dp.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.parser.AVEDocumentParser;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {

    private static final File SAMPLE = new File("stubs/content-server/data/sources/sample-content");

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** The sample source laid out as the download manager unpacks it: main/ in the issue folder, each other part in .zavePart/. */
    public static File unpackedSample(TemporaryFolder tmp) throws IOException {
        File issue = tmp.newFolder("issue");
        for (File part : SAMPLE.listFiles()) {
            FileUtils.copyDirectory(part, part.getName().equals("main") ? issue
                    : new File(issue, ReaderEngineConstants.ZAVE_PART_FOLDER + "/" + part.getName()));
        }
        return issue;
    }

    /** Runs the main looper (and lets background work go on) until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("never came", condition.call());
    }

    /** What Utils.startReader does: the factory's Intent (or its failure), retargeted to ReaderPrivateActivity with the app's extras. */
    static Object startReader(String folder, final ReaderLocation location) throws Exception {
        final Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicReference<Object> result = new AtomicReference<Object>();
        IReaderFactory rf = new ReaderFactory(app, folder);
        rf.putExtraIntegrityInfo("", "nzzg-sample");
        rf.start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent params) {
                if (params.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity")) {
                    params.setClass(app, ReaderPrivateActivity.class);
                }
                params.putExtra("ExtraOptionClippingGestureEnable", false);
                params.putExtra("ExtraTitleID", "nzzg");
                params.putExtra("ExtraUniqueZaveID", "nzzg-sample-zave");
                if (location != null) {
                    params.putExtra("readerLocation", location);
                }
                result.set(params);
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                result.set(e);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    /** Opens the issue as the app does and waits for the reader to show a page whose elements are loaded. */
    private static ReaderView open(File issue, ReaderLocation location) throws Exception {
        ReaderView readerView = show(issue, location)._readerView;
        awaitLoaded(readerView);
        return readerView;
    }

    /** Opens the issue as the app does, with these extras (name, value, ...), and waits for the reader to show a page. */
    static ReaderActivity show(File issue, ReaderLocation location, Object... extras) throws Exception {
        Intent intent = (Intent) startReader(issue.getPath(), location);
        assertEquals(ReaderPrivateActivity.class.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
        }
        ReaderActivity reader = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup().get();
        await(() -> reader._readerView != null && reader._readerView.getCurrentLayoutContainer() != null);
        return reader;
    }

    static void awaitLoaded(ReaderView readerView) throws Exception {
        await(() -> {
            for (LayoutElement<?> le : readerView.getCurrentLayoutContainer().getLayoutElements()) {
                if (le.getLayoutElementDescription().getStatus().getLoadState() != Status.LoadState.Loaded) {
                    return false;
                }
            }
            return true;
        });
    }

    /** A finger flicking from right to left over the reader. */
    static void swipeLeft(View view) {
        long down = SystemClock.uptimeMillis();
        float[] xs = {280, 240, 160, 80, 40};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : (i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
            MotionEvent event = MotionEvent.obtain(down, down + i * 16, action, xs[i], 200, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void issueOpensOnFirstPageAndSwipesOnIntoNextArticle() throws Exception {
        ReaderView readerView = open(unpackedSample(_tmp), null);

        LayoutContainer cover = readerView.getCurrentLayoutContainer();
        assertEquals("cover", cover.getPageModel().getId());
        // The background image covers the 768x1024 page fitted in the screen; the marker has no view.
        assertEquals(1, cover.getLayoutElements().size());
        LayoutElement<?> background = cover.getLayoutElements().get(0);
        assertTrue(background instanceof LEImage);
        double scale = Math.min(cover.getWidth() / 768.0, cover.getHeight() / 1024.0);
        assertEquals(Math.round(768 * scale), background.getWidth());
        assertEquals(Math.round(1024 * scale), background.getHeight());
        assertEquals(Math.round((cover.getWidth() - 768 * scale) / 2), background.getLeft());

        final List<String> selected = new ArrayList<String>();
        readerView.addPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture, ReaderViewAbs.NavigationDirection direction) {
                selected.add(articleIndex + "/" + pageIndex + " " + isChangedByGesture + " " + direction);
            }
        });
        swipeLeft(readerView.getRootView());
        assertEquals("story-1", readerView.getCurrentLayoutContainer().getPageModel().getId());
        swipeLeft(readerView.getRootView());
        assertEquals("story-2", readerView.getCurrentLayoutContainer().getPageModel().getId());
        awaitLoaded(readerView);
        assertEquals(Arrays.asList("1/0 true FORWARDARTICLE", "1/1 true FORWARDPAGE"), selected);
    }

    @Test
    public void readerLocationOpensThatPage() throws Exception {
        ReaderView readerView = open(unpackedSample(_tmp), new PagePositionLocation(1, 1, 0));

        assertEquals(1, readerView.getCurrentArticleIndex());
        assertEquals(1, readerView.getCurrentPageIndex());
        // Its background is a page of a PDF file, drawn.
        assertTrue(readerView.getCurrentLayoutContainer().getLayoutElements().get(0) instanceof LEBackgroundPDF);
    }

    @Test
    public void documentKeepingThePageLastReadOpensThereUnlessALocationIsGiven() throws Exception {
        File issue = unpackedSample(_tmp);
        ReaderView first = open(issue, null);
        first.goToLocation(new PagePositionLocation(1, 1, 0), false);
        awaitLoaded(first);

        assertEquals("story-2", open(issue, null).getCurrentLayoutContainer().getPageModel().getId());
        assertEquals("cover", open(issue, new PagePositionLocation(0, 0, 0)).getCurrentLayoutContainer().getPageModel().getId());
        File document = new File(issue, AVEDocumentParser.DOCUMENT_FILE_NAME);
        FileUtils.writeStringToFile(document, FileUtils.readFileToString(document, StandardCharsets.UTF_8)
                .replace("saveLastPageRead=\"1\"", "saveLastPageRead=\"0\""), StandardCharsets.UTF_8);
        assertEquals("cover", open(issue, null).getCurrentLayoutContainer().getPageModel().getId());
    }

    @Test
    public void folderWithoutDocumentOpensNothing() throws Exception {
        File issue = unpackedSample(_tmp);
        new File(issue, AVEDocumentParser.DOCUMENT_FILE_NAME).delete();

        assertTrue(startReader(issue.getPath(), null) instanceof IOException);
    }

    @Test
    public void brokenDocumentEndsTheReader() throws Exception {
        File issue = unpackedSample(_tmp);
        FileUtils.writeStringToFile(new File(issue, AVEDocumentParser.DOCUMENT_FILE_NAME), "<document><infos>", StandardCharsets.UTF_8);
        Activity reader = Robolectric.buildActivity(ReaderPrivateActivity.class, (Intent) startReader(issue.getPath(), null)).setup().get();

        await(reader::isFinishing);
        assertEquals(0, ((ViewGroup) reader.findViewById(android.R.id.content)).getChildCount());
    }
}
