/*
 * Turns a pdf element tag into a LEBackgroundPDFDescription that holds the file's source and the
 * page index to draw.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;

import org.xml.sax.Attributes;

/**
 * &lt;pdf src="file in the page's resources" page="page of the file, from 0 (default)"/&gt;
 */
public class LEBackgroundPDFParser extends LEParser<LEBackgroundPDFDescription> {

    public LEBackgroundPDFParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    protected LEBackgroundPDFDescription createDescription(Attributes attributes) {
        LEBackgroundPDFDescription description = new LEBackgroundPDFDescription();
        // The src file is looked up in the resources folder of the page being read. LEParser sets
        // _page before it calls createDescription, so _page is never null here.
        description.setFileSource(new FileSource(_page.getResourcesPath(), attributes.getValue("src")));
        description.setPageIndex(Constants.parseInt(attributes.getValue("page"), 0));
        return description;
    }
}
