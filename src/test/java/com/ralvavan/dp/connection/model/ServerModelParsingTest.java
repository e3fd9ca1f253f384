/*
 * Checks how the connection models turn the server's maps into objects, using maps built by hand
 * instead of a server reply. TitleInfo parses nested product and issue maps, and the application
 * id given to it is passed down to the issue and source hashes. SourceInfo and StoreModelInfo fall
 * back to defaults or an unknown constant where keys are missing or values do not match.
 */
package com.ralvavan.dp.connection.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvavan.utils.crypto.MD5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerModelParsingTest {

    /**
     * Arguments alternate between key and value. An odd count throws at i + 1, and every key must
     * be a String.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Describes one multi-part source: its own url becomes the first part, and the single
     * resources entry adds a second.
     */
    private static HashMap<String, Object> source() {
        return map("id", "s1", "url", "http://127.0.0.1/s1.zip", "hash", "h", "format", "avemag",
                "screenSize", "2xlarge", "kind", "MULTI_PART",
                "resources", new ArrayList<>(Arrays.asList(map("name", "p2", "url", "http://127.0.0.1/p2.zip"))));
    }

    @Test
    public void titleMapBecomesTitleWithProductsAndIssues() {
        HashMap<String, Object> product = map("id", "com.nzz.geschichte.abo", "kind", "subscription");
        HashMap<String, Object> issue = map("id", "i1", "titleId", "com.nzz.geschichte", "name", "Rom",
                "publicationDate", 1500000000L, "sources", new ArrayList<>(Arrays.asList(source())));
        TitleInfo title = new TitleInfo(map("id", "com.nzz.geschichte", "name", "NZZ Geschichte", "creationDate", "1000",
                "products", new ArrayList<>(Arrays.asList(map("product", product))),
                "issues", new ArrayList<>(Arrays.asList(map("issue", issue)))), "app");

        // Dates arrive in seconds and are kept in milliseconds: the string 1000 becomes 1000000,
        // and the long 1500000000 becomes 1500000000000.
        assertEquals(1000000L, title.getCreationDate().getTime());
        assertEquals("com.nzz.geschichte.abo", title.getProducts().get(0).getProductId());
        IssueInfo issueInfo = title.getIssues().get(0);
        assertEquals("i1", issueInfo.getId());
        assertEquals("com.nzz.geschichte", issueInfo.getTitleBundleId());
        assertEquals(1500000000000L, issueInfo.getPublicationDate().getTime());
        assertEquals("s1", issueInfo.getSourceInfos().get(0).getId());
        // The UBIH hash is the MD5 of the application id, the issue id and the source hash joined
        // together, here app, i1 and h.
        assertEquals(MD5.getHashString("app" + "i1" + "h"), issueInfo.getSourceInfos().get(0).getHashUBIH());
    }

    @Test
    public void sourceMapGivesFormatScreenSizeAndParts() {
        SourceInfo sourceInfo = new SourceInfo(source(), "app", "i1");

        assertEquals(SourceInfo.SourceFormatType.AVEMAG, sourceInfo.getFormatType());
        // The value 2xlarge maps to the XXLARGE constant.
        assertEquals(SourceInfo.SourceScreenSize.XXLARGE, sourceInfo.getScreenSize());
        assertEquals(SourceInfo.SourceKind.MULTI_PART, sourceInfo.getKind());
        List<com.ralvavan.utils.zave.ZavePart> parts = sourceInfo.getParts();
        // Two parts: the source url as the first part, then p2 from resources, which is not marked
        // first.
        assertEquals(2, parts.size());
        assertTrue(parts.get(0).isFirstPart());
        assertEquals("http://127.0.0.1/s1.zip", parts.get(0).getUrl());
        assertFalse(parts.get(1).isFirstPart());
        assertEquals("p2", parts.get(1).getName());
    }

    @Test
    public void copyOfAParsedSourceKeepsItsResolution() {
        HashMap<String, Object> source = source();
        source.put("resolution", "1536x2048");

        // The copy constructor must carry the resolution over, so it reads back unchanged after a
        // parse and a copy.
        assertEquals("1536x2048", new SourceInfo(new SourceInfo(source, "app", "i1")).getResolution());
    }

    @Test
    public void storeElementTypesInOtherCaseOrNewGiveTheirConstantOrUnknown() {
        StoreModelInfo storeModel = new StoreModelInfo(map("id", "home", "elements", new ArrayList<>(Arrays.asList(
                map("id", "e1", "type", "featured_item"), map("id", "e2", "type", "CAROUSEL")))));

        // Element type lookup ignores case, so featured_item matches FEATURED_ITEM. A name with no
        // constant, such as CAROUSEL, gives UNKNOWN instead of throwing.
        assertEquals(StoreElementInfo.StoreElementType.FEATURED_ITEM, storeModel.getElements().get(0).getType());
        assertEquals(StoreElementInfo.StoreElementType.UNKNOWN, storeModel.getElements().get(1).getType());
    }

    @Test
    public void absentKeysFallBackToDefaults() {
        // With no url key, the url comes from the source key. Format matching is case-sensitive
        // here, so avemag parses but AveMag gives UNKNOW. Screen size and density fall back to
        // LARGE and HDPI, and without a hash key the UBIH hash is empty while the url alone makes
        // one part.
        SourceInfo sourceInfo = new SourceInfo(map("source", "http://127.0.0.1/x.zip", "format", "AveMag"), "app", "i1");

        assertEquals(SourceInfo.SourceFormatType.UNKNOW, sourceInfo.getFormatType());
        assertEquals(SourceInfo.SourceScreenSize.LARGE, sourceInfo.getScreenSize());
        assertEquals(SourceInfo.SourceScreenDensity.HDPI, sourceInfo.getScreenDensity());
        assertEquals("http://127.0.0.1/x.zip", sourceInfo.getUrl());
        assertEquals("", sourceInfo.getHashUBIH());
        assertEquals(1, sourceInfo.getParts().size());
    }
}
