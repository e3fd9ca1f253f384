/*
 * Reads a quiz element tag into a LEElementQuizzDescription, then adds one answer for each answer
 * child as it closes. The correct flag is read at the answer's start tag and kept until its end
 * tag, where the text LEParser collected is trimmed and added.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;

import org.xml.sax.Attributes;

/**
 * &lt;quizzElement type="textChoice|multiChoice" defaultText="..."&gt; with
 * &lt;answer correct="1"&gt;text&lt;/answer&gt; children, kept in document order.
 */
public class LEElementQuizzParser extends LEParser<LEElementQuizzDescription> {

    private boolean _answerCorrect;

    public LEElementQuizzParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    protected LEElementQuizzDescription createDescription(Attributes attributes) {
        // The description starts as a text-choice element, and the type attribute then sets the
        // type read from the file.
        LEElementQuizzDescription description = new LEElementQuizzDescription(LEElementQuizzDescription.ELEMENT_TYPE_TEXTCHOICE);
        description.setElementType(attributes.getValue("type"));
        description.setDefaultText(attributes.getValue("defaultText"));
        return description;
    }

    @Override
    protected void startChild(String localName, Attributes attributes) {
        if (localName.equals("answer")) {
            _answerCorrect = Constants.parseBoolean(attributes.getValue("correct"));
        }
    }

    @Override
    protected void endChild(String localName, String text) {
        if (localName.equals("answer")) {
            // For <answer correct="1"> Paris </answer>, this adds "Paris" with the flag read at
            // its start tag.
            _layoutElementDescription.addAnswer(text.trim(), _answerCorrect);
        }
    }
}
