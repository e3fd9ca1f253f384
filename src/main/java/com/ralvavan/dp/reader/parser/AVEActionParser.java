/*
 * SAX handler for a single action element. The first action start tag creates the AveGenAction
 * from its name, targetId and actionKey attributes, and every event is written back into an XML
 * string. A depth count of open action tags tells when the outer action closes; at that point the
 * XML is stored on the action and isDone turns true. The action's own start tag must be the first
 * event fed to it.
 */
package com.ralvavan.dp.reader.parser;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.actions.AveGenAction;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one action element, &lt;action name="..." targetId="..." actionKey="..."/&gt;, into an
 * AveGenAction that keeps the element's XML.
 */
public class AVEActionParser extends DefaultHandler {

    private AVEDocument _aveDocument;
    private DefaultHandler _parentParser;
    private AveGenAction _action;
    /**
     * Counts the action tags now open; a nested action raises it but creates no new action.
     */
    private int _depth;
    private StringBuilder _xml = new StringBuilder();

    public AVEActionParser(AVEDocument aveDocument) {
        _aveDocument = aveDocument;
    }

    public void setParentParser(DefaultHandler parentParser) {
        _parentParser = parentParser;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("action")) {
            if (_action == null) {
                _action = new AveGenAction(attributes.getValue("name"));
                _action.setContentId(attributes.getValue("targetId"));
                _action.setActionKey(attributes.getValue("actionKey"));
            }
            _depth++;
        }
        // Tags and attributes are rebuilt from the SAX values with escaping, so the stored XML is
        // re-serialised: namespace prefixes, comments and the original attribute quoting are not
        // kept.
        _xml.append('<').append(localName);
        for (int i = 0; i < attributes.getLength(); i++) {
            _xml.append(' ').append(attributes.getLocalName(i)).append("=\"").append(escape(attributes.getValue(i))).append('"');
        }
        _xml.append('>');
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        _xml.append("</").append(localName).append('>');
        // The XML is stored only when the outermost action closes. For <action><action/></action>,
        // depth goes 1, 2, 1, 0.
        if (localName.equals("action") && --_depth == 0) {
            _action.setActionXml(_xml.toString());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        _xml.append(escape(new String(ch, start, length)));
    }

    public boolean isDone() {
        return _action != null && _depth == 0;
    }

    public AveGenAction getAction() {
        return _action;
    }

    /**
     * & is replaced first, so the entities that the later replaces add are not escaped a second
     * time.
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
