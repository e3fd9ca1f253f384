package com.ralvavan.dp.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.layoutelements.webview.tincan.QuizzWebServer;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;
import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.parser.AVEDocumentParser;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The web view, quiz and drag-and-drop elements of the sample issue's pages. */
@RunWith(RobolectricTestRunner.class)
public class ReaderElementsTest {

    private static final QuizzConnectionData CONNECTION = new QuizzConnectionData("http://127.0.0.1/lrs/", "user", "secret",
            "http://127.0.0.1/", "reader", "A Reader", "reader@example.com");

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** The app's listener of the quizzes: keeps what it is given. */
    static class RecordingListener implements QuizzWebServerControllerListener {
        static final List<Map<String, Object>> sRequests = new ArrayList<Map<String, Object>>();

        @Override
        public void onRequestReceived(Map<String, Object> request) {
            sRequests.add(request);
        }
    }

    private static void touch(View root, int action, Constants.Point point, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, (float) point.x, (float) point.y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger tapping the middle of the element. */
    private static void tap(View element) {
        Constants.Point point = center(element);
        long down = SystemClock.uptimeMillis();
        touch(element.getRootView(), MotionEvent.ACTION_DOWN, point, down);
        touch(element.getRootView(), MotionEvent.ACTION_UP, point, down);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Constants.Point center(View element) {
        return ((LayoutElement<?>) element).getRectInScreenPhone().getCenter();
    }

    /** A finger dragging from one point to the other. */
    private static void drag(View root, Constants.Point start, Constants.Point end) {
        long down = SystemClock.uptimeMillis();
        touch(root, MotionEvent.ACTION_DOWN, start, down);
        for (int i = 1; i <= 10; i++) {
            touch(root, i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                    new Constants.Point(start.x + (end.x - start.x) * i / 10, start.y + (end.y - start.y) * i / 10), down);
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Makes the change to the issue's document. */
    private static void replaceInDocument(File issue, String text, String replacement) throws Exception {
        File document = new File(issue, AVEDocumentParser.DOCUMENT_FILE_NAME);
        FileUtils.writeStringToFile(document, FileUtils.readFileToString(document, StandardCharsets.UTF_8).replace(text, replacement), StandardCharsets.UTF_8);
    }

    /** The first line of the popup a quiz shows when checked. */
    private static String checkResult() {
        ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        return ((TextView) popup.getChildAt(0)).getText().toString();
    }

    @Test
    public void webViewLoadsItsPageFromTheIssueAndExchangesActionsWithIt() throws Exception {
        File issue = ReaderActivityTest.unpackedSample(_tmp);
        ReaderView readerView = ReaderActivityTest.show(issue, new PagePositionLocation(1, 0, 0))._readerView;
        LayoutContainer page = readerView.getCurrentLayoutContainer();
        WebView view = (WebView) ((LEWebView) page.getChildrenCollection().get("web")).getChildAt(0);
        ShadowWebView webView = shadowOf(view);
        ReaderActivityTest.await(() -> webView.getLastLoadedUrl() != null);
        assertEquals("file://" + new File(issue, ".zavePart/story/web/index.html").getPath(), webView.getLastLoadedUrl());

        // The page loads, then tells the reader it is ready.
        webView.performSuccessfulPageLoadClientCallbacks();
        LEWebView.WebViewJavascriptInterface page2reader = (LEWebView.WebViewJavascriptInterface) webView.getJavascriptInterface("WebViewJsInterface");
        // The page keeps its data under the issue's id.
        assertNotNull(webView.getJavascriptInterface("AFAndroidLocalStorage"));
        page2reader.JsActionToAndroid("<action name='readyToDisplay' targetId='self'/>");
        ReaderActivityTest.awaitLoaded(readerView);

        // The photo's action is for the web view: it goes to the page.
        tap(page.getChildrenCollection().get("photo"));
        assertEquals("afdp.callInAction(\"<action name='play' targetId='web'></action>\");", webView.getLastEvaluatedJavascript());

        // A game's score: the reader asks the page for it, shows it, and tells the page when it is saved.
        page2reader.JsActionToAndroid("<action name='saveScore' targetId='self'/>");
        shadowOf(getMainLooper()).idle();
        assertEquals("WebViewJsInterface.passDictValue(0, afdp.afDict['score']);", webView.getLastEvaluatedJavascript());
        page2reader.passDictValue("0", "120");
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(getMainLooper()).idle();
        assertEquals("afdp.callInAction(\"<action targetId='self' name='didSaveScore' />\");", webView.getLastEvaluatedJavascript());

        // A Motion Composer document's script gets the reader's extensions.
        File mzDoc = new File(issue, "mzDoc.js");
        FileUtils.writeStringToFile(mzDoc, "var mz = 1;", StandardCharsets.UTF_8);
        WebResourceResponse script = webView.getWebViewClient().shouldInterceptRequest(null, "file://" + mzDoc.getPath() + "#page");
        assertTrue(IOUtils.toString(script.getData(), script.getEncoding()).startsWith("var mz = 1;\n/* The reader's extensions"));

        // A link to a remote page opens in the browser, not in the view that holds the reader's bridges.
        assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/"));
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/", browser.getDataString());
        assertEquals("file://" + new File(issue, ".zavePart/story/web/index.html").getPath(), webView.getLastLoadedUrl());
    }

    @Test
    public void webQuizLoadsWithItsLaunchQueryAndTheLocalServerHandsItsStatementsToTheListener() throws Exception {
        RecordingListener.sRequests.clear();
        File quiz = _tmp.newFolder("quiz");
        FileUtils.writeStringToFile(new File(quiz, "index.html"), "<html></html>", StandardCharsets.UTF_8);
        LEWebViewDescription description = new LEWebViewDescription();
        description.setTypeID("com.ralvavan.quizz2");
        description.setFileSource(new FileSource(_tmp.getRoot().getPath(), "quiz"));
        description.setReaderSettings(new ReaderSettings());
        description.getReaderSettings().setQuizzConnectionData(CONNECTION);
        description.getReaderSettings().setWebServerControllerListener(new RecordingListener());
        LEWebView web = new LEWebView(Robolectric.buildActivity(Activity.class).setup().get());
        web.setLayoutElementDescription(description);
        shadowOf(getMainLooper()).idle();
        web.layout(0, 0, 100, 100);

        web.loadFromDescription();
        assertEquals("file://" + new File(quiz, "index.html").getPath() + CONNECTION.getQuizzConnectionParams(),
                shadowOf((WebView) web.getChildAt(0)).getLastLoadedUrl());
        assertTrue(CONNECTION.getQuizzConnectionParams().startsWith("?endpoint=http%3A%2F%2F127.0.0.1%3A8766%2F&"));
        HttpURLConnection statement = (HttpURLConnection) new URL(QuizzWebServer.URL + "statements?statementId=1").openConnection();
        statement.setRequestMethod("PUT");
        statement.setDoOutput(true);
        statement.getOutputStream().write("{\"verb\":{}}".getBytes(StandardCharsets.UTF_8));
        assertEquals(204, statement.getResponseCode());
        assertEquals(1, RecordingListener.sRequests.size());
        assertEquals("{\"verb\":{}}", RecordingListener.sRequests.get(0).get(QuizzWebServer.REQUEST_BODY));
        assertEquals("http://127.0.0.1/lrs/", RecordingListener.sRequests.get(0).get("EDUCATION_DATAMAP_ENDPOINT"));
    }

    @Test
    public void quizIsAnsweredCheckedAndItsScoreSubmittedToItsListener() throws Exception {
        RecordingListener.sRequests.clear();
        ReaderView readerView = ReaderActivityTest.show(ReaderActivityTest.unpackedSample(_tmp), new PagePositionLocation(2, 0, 0),
                IReaderFactory.READER_EXTRA_OPTION_QUIZZ_CONNECTION_MODEL, CONNECTION,
                IReaderFactory.READER_EXTRA_OPTION_QUIZZ_REQUEST_CONTROLLER, new RecordingListener())._readerView;
        LayoutContainer page = readerView.getCurrentLayoutContainer();
        ReaderActivityTest.await(() -> page.getChildrenCollection().get("check").getWidth() > 0);

        // The text question takes the keyboard, the other one offers its answers.
        ViewGroup capital = page.getChildrenCollection().get("capital");
        tap(capital);
        EditText capitalText = (EditText) capital.getChildAt(0);
        assertTrue(capitalText.isFocused());
        capitalText.setText("Bern");
        ViewGroup river = page.getChildrenCollection().get("river");
        tap(river);
        ListView answers = (ListView) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0);
        answers.performItemClick(null, 1, 1);
        assertEquals("Rhine", ((EditText) river.getChildAt(0)).getText().toString());

        tap(page.getChildrenCollection().get("check"));
        assertEquals(Color.GREEN, capitalText.getCurrentTextColor());
        assertEquals("100 % richtig", checkResult());

        tap(page.getChildrenCollection().get("submit"));
        List<Map<String, Object>> requests = RecordingListener.sRequests;
        assertEquals(4, requests.size());
        assertEquals("launched", requests.get(0).get("EDUCATION_DATAMAP_VERB_DISPLAY"));
        assertEquals("urn:nzzg-sample:quiz", requests.get(0).get("EDUCATION_DATAMAP_OBJECT_ID"));
        assertEquals("http://127.0.0.1/lrs/", requests.get(0).get("EDUCATION_DATAMAP_ENDPOINT"));
        assertEquals("Bern", requests.get(1).get("EDUCATION_DATAMAP_RESULT_REPONSE"));
        assertEquals("Rhine", requests.get(2).get("EDUCATION_DATAMAP_RESULT_REPONSE"));
        assertEquals("completed", requests.get(3).get("EDUCATION_DATAMAP_VERB_DISPLAY"));
        assertEquals(true, requests.get(1).get("EDUCATION_DATAMAP_RESULT_SUCESS"));

        // A wrong answer is submitted as wrong.
        capitalText.setText("Zurich");
        tap(page.getChildrenCollection().get("submit"));
        assertEquals(8, requests.size());
        assertEquals("Zurich", requests.get(5).get("EDUCATION_DATAMAP_RESULT_REPONSE"));
        assertEquals(false, requests.get(5).get("EDUCATION_DATAMAP_RESULT_SUCESS"));
    }

    @Test
    public void autoSavedQuizOfUnnamedFieldsKeepsItsAnswersWhenItsPageIsLeftAndSubmitsThem() throws Exception {
        RecordingListener.sRequests.clear();
        File issue = ReaderActivityTest.unpackedSample(_tmp);
        replaceInDocument(issue, "autoSave=\"0\"", "autoSave=\"1\"");
        replaceInDocument(issue, " name=\"Capital\"", "");
        replaceInDocument(issue, " name=\"River\"", "");
        ReaderView readerView = ReaderActivityTest.show(issue, new PagePositionLocation(2, 0, 0),
                IReaderFactory.READER_EXTRA_OPTION_QUIZZ_CONNECTION_MODEL, CONNECTION,
                IReaderFactory.READER_EXTRA_OPTION_QUIZZ_REQUEST_CONTROLLER, new RecordingListener())._readerView;
        ReaderActivityTest.await(() -> readerView.getCurrentLayoutContainer().getChildrenCollection().get("check").getWidth() > 0);
        ((EditText) readerView.getCurrentLayoutContainer().getChildrenCollection().get("capital").getChildAt(0)).setText("Bern");

        readerView.goToLocation(new PagePositionLocation(0, 0, 0), false);
        ReaderActivityTest.awaitLoaded(readerView);
        readerView.goToLocation(new PagePositionLocation(2, 0, 0), false);
        ReaderActivityTest.await(() -> readerView.getCurrentLayoutContainer().getChildrenCollection().get("check").getWidth() > 0);
        assertEquals("Bern", ((EditText) readerView.getCurrentLayoutContainer().getChildrenCollection().get("capital").getChildAt(0)).getText().toString());

        tap(readerView.getCurrentLayoutContainer().getChildrenCollection().get("submit"));
        assertEquals(4, RecordingListener.sRequests.size());
        assertEquals("Bern", RecordingListener.sRequests.get(1).get("EDUCATION_DATAMAP_RESULT_REPONSE"));
        assertEquals("", RecordingListener.sRequests.get(2).get("EDUCATION_DATAMAP_RESULT_REPONSE"));
    }

    @Test
    public void dragItemsAreDroppedOnZonesCheckedAndReset() throws Exception {
        ReaderView readerView = ReaderActivityTest.show(ReaderActivityTest.unpackedSample(_tmp), new PagePositionLocation(2, 1, 0))._readerView;
        LayoutContainer page = readerView.getCurrentLayoutContainer();
        ReaderActivityTest.await(() -> page.getChildrenCollection().get("reset").getWidth() > 0);
        LayoutElement<?> blue = page.getChildrenCollection().get("item-blue");
        LayoutElement<?> redZone = page.getChildrenCollection().get("zone-red");
        Constants.Point start = new Constants.Point(blue.getBounds().origin.x, blue.getBounds().origin.y);

        // The blue square dropped on the red zone is a wrong answer for that zone.
        drag(readerView.getRootView(), center(blue), center(redZone));
        assertTrue(redZone.getBounds().contains(blue.getBounds().getCenter()));
        assertEquals(Math.round(blue.getBounds().origin.x), blue.getLeft());
        tap(page.getChildrenCollection().get("dnd-check"));
        assertEquals("50 % richtig", checkResult());

        // Reset takes it back to where it started.
        tap(page.getChildrenCollection().get("reset"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(start.x, blue.getBounds().origin.x, 0.5);
        assertEquals(start.y, blue.getBounds().origin.y, 0.5);
        tap(page.getChildrenCollection().get("dnd-check"));
        assertEquals("100 % richtig", checkResult());
    }

    @Test
    public void dragItemIsDroppedWhenTheDescriptionNamesAZoneOrItemNotOnThePage() throws Exception {
        File issue = ReaderActivityTest.unpackedSample(_tmp);
        replaceInDocument(issue, "<data zone=\"zone-red\" item=\"item-blue\"", "<data zone=\"zone-green\" item=\"item-blue\" type=\"1\"/>"
                + "<data zone=\"zone-red\" item=\"item-green\" type=\"1\"/><data zone=\"zone-red\" item=\"item-blue\"");
        ReaderView readerView = ReaderActivityTest.show(issue, new PagePositionLocation(2, 1, 0))._readerView;
        LayoutContainer page = readerView.getCurrentLayoutContainer();
        ReaderActivityTest.await(() -> page.getChildrenCollection().get("reset").getWidth() > 0);
        LayoutElement<?> blue = page.getChildrenCollection().get("item-blue");
        LayoutElement<?> redZone = page.getChildrenCollection().get("zone-red");

        // Dropped between its start and the red zone, in no zone.
        Constants.Point start = center(blue);
        drag(readerView.getRootView(), start, new Constants.Point((start.x + center(redZone).x) / 2, (start.y + center(redZone).y) / 2));
        assertTrue(blue.getBounds().getCenter().y > start.y);
        assertFalse(redZone.getBounds().contains(blue.getBounds().getCenter()));
    }
}
