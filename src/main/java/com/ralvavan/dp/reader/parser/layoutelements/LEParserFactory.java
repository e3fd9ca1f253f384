/*
 * Maps a layout-element tag name, ignoring case, to a new parser for that element.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Gives the parser of a layout-element tag.
 */
public class LEParserFactory {

    /**
     * @return the tag's parser (ignoring case); for a tag of an element the reader does not have,
     * a parser that leaves the element out, so the elements after it are still read
     */
    public static LEParser<? extends LayoutElementDescription> getLayoutElementParser(AVEDocument aveDocument, String tagName) {
        // Every call returns a new parser, because each parser holds the state of one element.
        if (tagName.equalsIgnoreCase("image")) {
            return new LEImageParser(aveDocument);
        } else if (tagName.equalsIgnoreCase("webview")) {
            return new LEWebViewParser(aveDocument);
        } else if (tagName.equalsIgnoreCase("quizz")) {
            return new LEQuizzParser(aveDocument);
        } else if (tagName.equalsIgnoreCase("quizzElement")) {
            return new LEElementQuizzParser(aveDocument);
        } else if (tagName.equalsIgnoreCase("multipleDragDrop")) {
            return new LEMultipleDragDropParser(aveDocument);
        } else if (tagName.equalsIgnoreCase("marker")) {
            return new LEMarkerParser(aveDocument);
        } else if (tagName.equalsIgnoreCase("pdf")) {
            return new LEBackgroundPDFParser(aveDocument);
        }
        // Unknown tags get the base parser, whose createDescription returns null: the tag and its
        // children are read through, and no element is made.
        return new LEParser<LayoutElementDescription>(aveDocument);
    }
}
