/*
 * Reads a marker tag into an empty LEMarkerDescription and keeps an Anchor that the caller takes
 * through getAnchor.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

import org.xml.sax.Attributes;

/**
 * &lt;marker anchor="name"/&gt;: the anchor is named by the "anchor" attribute, else by the
 * marker's id.
 */
public class LEMarkerParser extends LEParser<LEMarkerDescription> {

    private Anchor _anchor;

    public LEMarkerParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    protected LEMarkerDescription createDescription(Attributes attributes) {
        String name = attributes.getValue("anchor");
        // Without an anchor attribute, the marker's id names the anchor; with neither attribute,
        // the name passed is null.
        _anchor = new Anchor(name != null ? name : attributes.getValue("id"));
        return new LEMarkerDescription();
    }

    /**
     * @return the marker's anchor, null before the marker is read
     */
    public Anchor getAnchor() {
        return _anchor;
    }
}
