/*
 * Builds an LEWebViewDescription from a webview element. The opening tag's attributes give the
 * source, the scroll and scale flags, preload and an optional fallback image, and child tags add
 * scrollable zones and keyed action lists. For a webAction child, startChild remembers its key,
 * isActionGroup tells the base parser to gather the actions inside it, and endActionGroup files
 * them under that key, so the key must be set before the group ends. Every file path is resolved
 * against the current page's resources path.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWebViewDescription;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * &lt;webview src="file, folder or URL" scroll="1" scale="1" scrollContents="0" preload="0"
 * alternateImage="file"&gt; with &lt;scrollableZone .../&gt; children and &lt;webAction
 * key="..."&gt; action lists the page runs by key.
 */
public class LEWebViewParser extends LEParser<LEWebViewDescription> {

    /**
     * Key of the webAction being read: set in startChild, read in endActionGroup, and overwritten
     * by the next webAction.
     */
    private String _webActionKey;

    public LEWebViewParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    protected LEWebViewDescription createDescription(Attributes attributes) {
        LEWebViewDescription description = new LEWebViewDescription();
        description.setFileSource(new FileSource(_page.getResourcesPath(), attributes.getValue("src")));
        // scroll and scale are set only when the attribute is present, so the description keeps
        // its own defaults otherwise; scrollContents and preload are parsed even when absent.
        if (attributes.getValue("scroll") != null) {
            description.setCanScroll(Constants.parseBoolean(attributes.getValue("scroll")));
        }
        if (attributes.getValue("scale") != null) {
            description.setCanScale(Constants.parseBoolean(attributes.getValue("scale")));
        }
        description.enableScrollContents(Constants.parseBoolean(attributes.getValue("scrollContents")));
        description.setRequestedPreload(Constants.parseBoolean(attributes.getValue("preload")));
        if (attributes.getValue("alternateImage") != null) {
            // The alternate image is a plain image description with its own FileSource on the same
            // resources path as the main source.
            LEImageDescription image = new LEImageDescription();
            image.setFileSource(new FileSource(_page.getResourcesPath(), attributes.getValue("alternateImage")));
            description.setAlternateImageDescription(image);
        }
        return description;
    }

    @Override
    protected void startChild(String localName, Attributes attributes) {
        if (localName.equals("scrollableZone")) {
            _layoutElementDescription.addScrollableZone(LEWebViewDescription.ScrollableZone.createFromAttributes(attributes));
        } else if (localName.equals("webAction")) {
            _webActionKey = attributes.getValue("key");
        }
    }

    @Override
    protected boolean isActionGroup(String localName) {
        // Only webAction children collect actions; a scrollableZone is read whole from its own
        // attributes in startChild.
        return localName.equals("webAction");
    }

    @Override
    protected void endActionGroup(String localName, List<AveActionDescription> actions) {
        _layoutElementDescription.addAveActionsList(_webActionKey, actions);
    }
}
