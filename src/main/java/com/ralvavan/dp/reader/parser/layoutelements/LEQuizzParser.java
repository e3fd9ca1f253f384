/*
 * Turns a quizz element's attributes into an LEQuizzDescription, then gathers the ids of its
 * element children so the quizz knows which layout elements hold its questions. createDescription
 * runs first, on the opening tag; startChild then runs once for each child tag and appends to the
 * description being built.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEQuizzDescription;

import org.xml.sax.Attributes;

/**
 * &lt;quizz autoSave="0" maxScore="10" activityId="" activityName="" activityDescription=""
 * tincan="0"&gt; with an &lt;element id="..."/&gt; child per question element.
 */
public class LEQuizzParser extends LEParser<LEQuizzDescription> {

    public LEQuizzParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    protected LEQuizzDescription createDescription(Attributes attributes) {
        LEQuizzDescription description = new LEQuizzDescription();
        description.setAutoSave(Constants.parseBoolean(attributes.getValue("autoSave")));
        // The 0 passed here is the fallback value for maxScore; autoSave and tincan both go
        // through Constants.parseBoolean.
        description.setMaxScore(Constants.parseInt(attributes.getValue("maxScore"), 0));
        description.setActivityId(attributes.getValue("activityId"));
        description.setActivityName(attributes.getValue("activityName"));
        description.setActivityDescription(attributes.getValue("activityDescription"));
        description.setUseTincan(Constants.parseBoolean(attributes.getValue("tincan")));
        return description;
    }

    @Override
    protected void startChild(String localName, Attributes attributes) {
        if (localName.equals("element")) {
            // Ids are appended in document order, and any child tag other than element is ignored.
            _layoutElementDescription.addLayoutElementId(attributes.getValue("id"));
        }
    }
}
