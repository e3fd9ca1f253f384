/*
 * Collects the action descriptions found under one XML element from SAX events that an enclosing
 * parser passes on. The first start tag it receives names the root, and a count of open tags with
 * that name tells isDone when the root has closed. Tags from an action element onward are
 * forwarded to an AVEActionParser, and each finished action is kept in a sorted set that
 * getAveActions copies out.
 */
package com.ralvavan.dp.reader.parser;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parsing the actions of a layout element
 *
 */
public class AVEActionsParser<T extends LayoutElementDescription> extends DefaultHandler {

    private AVEDocument _aveDocument;
    private AVEActionParser _actionParser;
    private String _rootElement;
    private int _rootElementInc = 0;

    private AveActionDescription.TriggerType _actionTriggerType;
    private String contentID;
    private Integer timeLeft;
    private Integer score;

    private AveActionDescription _actionDescription;

    protected T _layoutElementDescription;
    protected DefaultHandler _parentParser;

    /**
     * A TreeSet, so actions are ordered by AveActionDescription's own comparison, and an action
     * that compares equal to a stored one is not added again.
     */
    private SortedSet<AveActionDescription> _actionsDescription;

    public AVEActionsParser(AVEDocument aveDocument) {
        super();

        _aveDocument = aveDocument;
        _actionsDescription = new TreeSet<AveActionDescription>();
    }

    public void setLayoutElementDescription(T layoutElementDescription) {
        this._layoutElementDescription = layoutElementDescription;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // Only same-named tags move the count: for <actions><action/></actions> it rises to 1 and
        // falls back to 0 at the closing tag, while nested elements with other names leave it
        // alone.
        if (_rootElement == null) {
            this._rootElement = localName;
        }

        if (_rootElement != null && _rootElement.contentEquals(localName)) {
            _rootElementInc++;
        }

        // While an action is open, every start tag, a nested action included, goes to the child
        // parser; a new child is made only at an action tag outside any open action.
        if (_actionParser != null) {
            _actionParser.startElement(uri, localName, qName, attributes);
        } else if (localName.contentEquals("action") && _actionParser == null) {
            _actionParser = new AVEActionParser(_aveDocument);
            _actionParser.setParentParser(this._parentParser);
            _actionParser.startElement(uri, localName, qName, attributes);
        }
    }

    /**
     * Expects setLayoutElementDescription to have been called first; actions passed here go to the
     * layout element and are not added to the sorted set.
     */
    protected void addActionToLayoutElement(AveActionDescription actionDescription){
        _layoutElementDescription.addAveAction(actionDescription);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        // Needs startElement to have run first, since _rootElement is only set there.
        if (this._rootElement.contentEquals(localName)) {
            _rootElementInc--;
        }

        if (localName.contentEquals("action") && _actionParser != null) {
            _actionParser.endElement(uri, localName, qName);
            // The child parser is dropped only once it reports done, so the end tag of an inner
            // action keeps it alive; a null action is discarded.
            if (_actionParser.isDone()){
                _actionDescription = _actionParser.getAction();
                if (_actionDescription != null) {
                    this._actionsDescription.add(_actionDescription);
                }
                _actionParser = null;
            }

        } else if (localName.contentEquals("actions")) {
            _actionTriggerType = AveActionDescription.TriggerType.Click;

        } else if (localName.contentEquals("scrollActions")) {
            _actionTriggerType = AveActionDescription.TriggerType.Click;

        }

        // An action end tag already went to the parser above.
        if (_actionParser != null && !localName.contentEquals("action")) {
            _actionParser.endElement(uri, localName, qName);
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // Text outside an open action is ignored.
        if (_actionParser != null) {
            _actionParser.characters(ch, start, length);
        }

    }

    public boolean isDone() {
        return _rootElementInc == 0 && _rootElement != null;
    }

    public List<AveActionDescription> getAveActions() {
        return new ArrayList<AveActionDescription>(this._actionsDescription);
    }

    public void setParentParser(DefaultHandler defaultHandler) {
        this._parentParser = defaultHandler;
    }

}
