/*
 * Turns an image element tag into a LEImageDescription. Its file source is the src attribute,
 * looked up in the current page's resources folder; LEParser sets _page before createDescription
 * runs.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import org.xml.sax.Attributes;

/**
 * &lt;image src="file in the page's resources"/&gt;
 */
public class LEImageParser extends LEParser<LEImageDescription> {

    public LEImageParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    protected LEImageDescription createDescription(Attributes attributes) {
        LEImageDescription description = new LEImageDescription();
        description.setFileSource(new FileSource(_page.getResourcesPath(), attributes.getValue("src")));
        return description;
    }
}
