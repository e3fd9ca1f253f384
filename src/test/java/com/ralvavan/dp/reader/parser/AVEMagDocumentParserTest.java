/*
 * Tests that AVEMagDocumentParser turns an unpacked issue folder into an AVEDocument model. Each
 * test writes or edits the document file in a temporary folder, then parses it with the
 * application context. The results are checked for layouts, articles, pages, transitions, resource
 * paths, anchors, elements and their actions. Other tests check failures and tolerance: truncated
 * XML raises SAXException and a missing file raises IOException. An element type the reader lacks
 * is skipped without losing the elements after it. An action nested inside another stays part of
 * its parent.
 */
package com.ralvavan.dp.reader.parser;

import static com.ralvavan.dp.reader.ReaderActivityTest.unpackedSample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AVEMagDocumentParserTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private AVEDocument parse(File issue) throws IOException, SAXException {
        // The third constructor argument is left null in every test.
        return new AVEMagDocumentParser(RuntimeEnvironment.getApplication(), issue.getPath(), null).parse();
    }

    @Test
    public void sampleIssueBecomesDocument() throws Exception {
        File issue = unpackedSample(_tmp);
        AVEDocument doc = parse(issue);

        LayoutDescription layout = doc.getLayoutDesc("portrait");
        // The portrait layout's height is 1024, compared with a delta of 0.
        assertEquals(1024, layout.getSize().height, 0);
        assertEquals(LayoutDescription.LAYOUT_ORIENTATION_VERTICAL, layout.getOrientation());
        assertEquals(3, doc.getArticles().size());
        assertEquals("A short story", doc.getArticle(1).getTitle());
        assertEquals(2, doc.getArticle(1).getLayouts().get(0).getPages().size());

        // Article 1, page 0, given as article index and page index within the article, the indices
        // the anchors below also carry.
        Page story = doc.getPage(RuntimeEnvironment.getApplication(), 1, 0);
        assertEquals(PageTransition.TransitionType.FADE, story.getTransition().getType());
        assertEquals(0.5f, story.getTransition().getDuration(), 0);
        assertEquals(PageTransition.TransitionType.SLIDE, doc.getPage(RuntimeEnvironment.getApplication(), 0, 0).getTransition().getType());
        assertTrue(new File(story.getThumbnailFilePath()).isFile());
        assertTrue(new File(story.getPreviewFilePath()).isFile());
        // A resource name given with the part folder is used as is.
        assertEquals(new File(issue, ".zavePart/story").getPath() + File.separator,
                doc.getPage(RuntimeEnvironment.getApplication(), 1, 1).getResourcesPath());

        // The anchors' key set, compared as a list, shows they keep the order in which the
        // document declares them.
        assertEquals(Arrays.asList("start", "cover", "story-1", "story-end", "story-2", "quiz", "drag-and-drop"),
                Arrays.asList(doc.getAnchors().keySet().toArray()));
        Anchor storyEnd = doc.getAnchors().get("story-end");
        assertEquals(1, storyEnd.getArticleIndex());
        assertEquals(1, storyEnd.getPageIndexInArticle());

        LayoutElementDescription photo = story.getLayoutElements().get(1);
        // The frame is relative to the layout width: 84 pixels across 768 gives about 0.109.
        assertEquals(84.0 / 768, photo.getRelativeFrame().origin.x, 1e-9);
        assertTrue(new File(((LEImageDescription) photo).getFileSource().getAbsoluteFilePath()).isFile());
        assertEquals("web", ((AveGenAction) photo.getAveActions().get(0)).getContentID());
        LEWebViewDescription web = (LEWebViewDescription) story.getLayoutElements().get(2);
        assertEquals(Constants.FileSourceType.Folder, web.getFileSource().getType());
        assertEquals("photo", ((AveGenAction) web.getAveActionsList("showPhoto").get(0)).getContentID());
        assertEquals(1, web.getScrollableZones().size());

        Page quiz = doc.getPage(RuntimeEnvironment.getApplication(), 2, 0);
        LEElementQuizzDescription capital = (LEElementQuizzDescription) quiz.getLayoutElements().get(1);
        assertEquals(Arrays.asList("Bern", "Zurich"), capital.getChoices());
        assertEquals("Rhine", ((LEElementQuizzDescription) quiz.getLayoutElements().get(2)).getCorrectAnswer());
        assertEquals(Arrays.asList("capital", "river"), ((LEQuizzDescription) quiz.getLayoutElements().get(3)).getLayoutElementIds());
        assertEquals("check", ((AveGenAction) quiz.getLayoutElements().get(4).getAveActions().get(0)).getActionName());

        // The sixth element on the second page of article 2.
        LEMultipleDragDropDescription dnd = (LEMultipleDragDropDescription) doc.getPage(RuntimeEnvironment.getApplication(), 2, 1).getLayoutElements().get(5);
        // Looked up by zone id first, then drag-item id.
        LEMultipleDragDropDescription.ActionZoneDragItemData red = dnd.getActionZonesDataMap().getActionZoneDragItemData("zone-red", "item-red");
        assertTrue(red.isCorrect());
        assertEquals(LEMultipleDragDropDescription.ZoneType.DROP, red.getZoneType());
        assertEquals(1, red.getAveActionDescriptions().size());
        assertFalse(dnd.getActionZonesDataMap().getActionZoneDragItemData("zone-red", "item-blue").isCorrect());
        // Maps an element id to its page: x is the article index (2) and y the page index within
        // it (1), matching getPage(…, 2, 1) above.
        assertEquals(2, doc.getLayoutElementByPage().get("dnd").x);
        assertEquals(1, doc.getLayoutElementByPage().get("dnd").y);
    }

    @Test
    public void missingOrBrokenDocumentIsAnError() throws Exception {
        File issue = unpackedSample(_tmp);
        File document = new File(issue, AVEDocumentParser.DOCUMENT_FILE_NAME);
        String xml = FileUtils.readFileToString(document, StandardCharsets.UTF_8);
        // Cuts the file just before the first "<quizz " tag, which leaves the XML unclosed.
        FileUtils.writeStringToFile(document, xml.substring(0, xml.indexOf("<quizz ")), StandardCharsets.UTF_8);
        try {
            parse(issue);
            fail("a broken document gave a document");
        } catch (SAXException expected) {
        }
        // Parsing again with the file gone raises IOException, not SAXException.
        document.delete();
        try {
            parse(issue);
            fail("a missing document gave a document");
        } catch (IOException expected) {
        }
    }

    @Test
    public void elementTheReaderLacksIsLeftOutAndLaterElementsAreRead() throws Exception {
        File issue = _tmp.newFolder("other");
        // A minimal document: a layout L 1024 wide and one article with two pages. The first page
        // holds a video, which the reader has no element for, followed by a marker.
        FileUtils.writeStringToFile(new File(issue, AVEDocumentParser.DOCUMENT_FILE_NAME),
                "<doc><infos><layouts><layout id=\"L\" width=\"1024\"/></layouts></infos><articles><article id=\"a\">"
                        + "<layouts><layout id=\"L\"><page><video id=\"v\"><source/></video><marker id=\"m1\"/></page>"
                        + "<page><marker id=\"m2\"/></page></layout></layouts></article></articles></doc>", StandardCharsets.UTF_8);
        AVEDocument doc = parse(issue);

        // The video is dropped and marker m1 kept, so the first page has one element. The second
        // page still reads m2.
        assertEquals(1, doc.getPage(RuntimeEnvironment.getApplication(), 0, 0).getLayoutElements().size());
        assertEquals("m2", doc.getPage(RuntimeEnvironment.getApplication(), 0, 1).getLayoutElements().get(0).getID());
    }

    @Test
    public void actionHoldingAnActionIsOneActionAndTheNextActionIsRead() throws Exception {
        File issue = _tmp.newFolder("nested");
        // The image's play action holds a stop action, and a show action follows it.
        FileUtils.writeStringToFile(new File(issue, AVEDocumentParser.DOCUMENT_FILE_NAME),
                "<doc><infos><layouts><layout id=\"L\" width=\"1024\"/></layouts></infos><articles><article id=\"a\">"
                        + "<layouts><layout id=\"L\"><page><image id=\"i\" src=\"i.png\"><actions>"
                        + "<action name=\"play\" targetId=\"v\"><action name=\"stop\" targetId=\"v\"/></action>"
                        + "<action name=\"show\" targetId=\"m\"/></actions></image></page></layout></layouts></article></articles></doc>",
                StandardCharsets.UTF_8);
        LayoutElementDescription image = parse(issue).getPage(RuntimeEnvironment.getApplication(), 0, 0).getLayoutElements().get(0);

        // The nested stop does not count as an action of its own, so the image has two.
        assertEquals(2, image.getAveActions().size());
        AveGenAction play = (AveGenAction) image.getAveActions().get(0);
        assertEquals("play", play.getActionName());
        // The outer action's XML is written back with explicit end tags in place of the
        // self-closing form, the nested action included.
        assertEquals("<action name=\"play\" targetId=\"v\"><action name=\"stop\" targetId=\"v\"></action></action>", play.getActionXml());
        assertEquals("show", ((AveGenAction) image.getAveActions().get(1)).getActionName());
    }
}
