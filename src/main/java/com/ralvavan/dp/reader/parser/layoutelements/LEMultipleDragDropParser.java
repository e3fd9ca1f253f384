/*
 * Builds a LEMultipleDragDropDescription from a multipleDragDrop tag and adds one
 * ActionZoneDragItemData for each data child. Each data tag counts as an action group, so LEParser
 * first calls startChild, which builds the pair from the attributes, and then feeds the data's
 * contents to a separate actions parser. When the data tag closes, endActionGroup gives the pair
 * those actions and stores it under its zone and item ids.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * &lt;multipleDragDrop&gt; with a &lt;data zone="zone element id" item="drag item element id"
 * type="0 hoover|1 drop" score="1" correct="1"&gt; child per pair, holding the actions the pair
 * runs.
 */
public class LEMultipleDragDropParser extends LEParser<LEMultipleDragDropDescription> {

    private LEMultipleDragDropDescription.ActionZoneDragItemData _data;

    public LEMultipleDragDropParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    @Override
    protected LEMultipleDragDropDescription createDescription(Attributes attributes) {
        return new LEMultipleDragDropDescription();
    }

    @Override
    protected boolean isActionGroup(String localName) {
        return localName.equals("data");
    }

    @Override
    protected void startChild(String localName, Attributes attributes) {
        if (localName.equals("data")) {
            // An inner-class instance, so it is tied to this element's description. A new one is
            // made for each data tag, so every pair keeps its own values.
            _data = _layoutElementDescription.new ActionZoneDragItemData();
            _data.setActionZoneId(attributes.getValue("zone"));
            _data.setDragItemId(attributes.getValue("item"));
            _data.setZoneType(LEMultipleDragDropDescription.ZoneType.decodeXML(Constants.parseInt(attributes.getValue("type"))));
            _data.setScore(Constants.parseFloat(attributes.getValue("score")));
            _data.setCorrect(Constants.parseBoolean(attributes.getValue("correct")));
        }
    }

    @Override
    protected void endActionGroup(String localName, List<AveActionDescription> actions) {
        // Depends on the _data that startChild built for the same data tag; LEParser calls
        // startChild before the group parser starts.
        _data.setAveActionDescription(actions);
        _layoutElementDescription.addData(_data.getActionZoneId(), _data.getDragItemId(), _data);
    }
}
