/*
 * SAX handler for one layout element and everything inside it. The element's first tag fetches the
 * current page from the parent document parser, asks createDescription for a description and fills
 * the common attributes into it. Later tags go to startChild and endChild, or, when isActionGroup
 * says so, to a separate actions parser until that group closes. All other events also reach the
 * inherited actions parser, and when it reports done, its actions are added to the description.
 * Subclasses override the hooks and read _page and _layoutElementDescription.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.parser.AVEActionsParser;
import com.ralvavan.dp.reader.parser.AVEDocumentParser;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads one layout element of a page: its tag's attributes make the description (id, frame
 * x/y/width/height in page units, name, typeId, backgroundColor, persistent, userInteraction, and
 * what the subclass reads), its actions go to the description when the tag closes. This base
 * makes no description: an element the reader does not have is read and left out.
 */
public class LEParser<T extends LayoutElementDescription> extends AVEActionsParser<T> {

    protected AVEDocument _aveDocument;
    /**
     * The page being read, known once the element's tag is read.
     */
    protected Page _page;
    /**
     * Non-null only while a child action group is being read; every SAX event then goes to it
     * alone.
     */
    private AVEActionsParser<T> _groupParser;
    private StringBuilder _text = new StringBuilder();

    public LEParser(AVEDocument aveDocument) {
        super(aveDocument);
        _aveDocument = aveDocument;
    }

    /**
     * @return the description the element's tag makes, null to leave the element out
     */
    protected T createDescription(Attributes attributes) {
        return null;
    }

    /**
     * A tag inside the element, outside its actions.
     */
    protected void startChild(String localName, Attributes attributes) {
    }

    /**
     * @param text the text the child tag holds
     */
    protected void endChild(String localName, String text) {
    }

    /**
     * @return true when the actions inside that child tag make a list of their own rather than
     * actions of the element
     */
    protected boolean isActionGroup(String localName) {
        return false;
    }

    protected void endActionGroup(String localName, List<AveActionDescription> actions) {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Cleared at every start tag, so the text endChild receives is only what came after the
        // most recent start tag, including any text of nested tags.
        _text.setLength(0);
        if (_groupParser != null) {
            _groupParser.startElement(uri, localName, qName, attributes);
            return;
        }
        // A null _page means this is the element's own tag. The parent parser must be an
        // AVEDocumentParser for the cast to succeed.
        if (_page == null) {
            _page = ((AVEDocumentParser) _parentParser).getCurrentPage();
            T description = createDescription(attributes);
            if (description != null) {
                readAttributes(description, attributes);
            }
            // Set even when the description is null, so an element the reader does not have is
            // still walked through and its actions are dropped at the end.
            setLayoutElementDescription(description);
        } else if (isActionGroup(localName)) {
            startChild(localName, attributes);
            // A fresh parser for each group, given the same parent, keeps the group's actions out
            // of the element's own list.
            _groupParser = new AVEActionsParser<T>(_aveDocument);
            _groupParser.setParentParser(_parentParser);
            _groupParser.startElement(uri, localName, qName, attributes);
            return;
        } else {
            startChild(localName, attributes);
        }
        // The element's own tag and its plain children also reach the inherited parser.
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (_groupParser != null) {
            _groupParser.endElement(uri, localName, qName);
            // Once the group parser is done, the hook receives its actions and routing returns to
            // this parser; the group's closing tag never reaches the inherited parser.
            if (_groupParser.isDone()) {
                endActionGroup(localName, _groupParser.getAveActions());
                _groupParser = null;
            }
            return;
        }
        super.endElement(uri, localName, qName);
        // A closing tag that leaves the inherited parser not done goes to endChild. The tag that
        // makes it done adds the gathered actions, and does so only when a description was made.
        if (!isDone()) {
            endChild(localName, _text.toString());
        } else if (_layoutElementDescription != null) {
            for (AveActionDescription action : getAveActions()) {
                addActionToLayoutElement(action);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (_groupParser != null) {
            _groupParser.characters(ch, start, length);
            return;
        }
        super.characters(ch, start, length);
        _text.append(ch, start, length);
    }

    public T getLayoutElementDescription() {
        return _layoutElementDescription;
    }

    private void readAttributes(T description, Attributes attributes) {
        description.setID(attributes.getValue("id"));
        description.setDisplayName(attributes.getValue("name"));
        description.setTypeID(attributes.getValue("typeId"));
        // Page units become fractions of the page size: x 256 on a page 1024 wide gives origin.x
        // 0.25, and a width of 512 gives 0.5.
        Constants.Size pageSize = _page.getSize();
        Constants.Rect frame = description.getRelativeFrame();
        frame.origin.x = Constants.parseFloat(attributes.getValue("x")) / pageSize.width;
        frame.origin.y = Constants.parseFloat(attributes.getValue("y")) / pageSize.height;
        frame.size.width = Constants.parseFloat(attributes.getValue("width")) / pageSize.width;
        frame.size.height = Constants.parseFloat(attributes.getValue("height")) / pageSize.height;
        // The colour is parsed only when present. Color.parseColor accepts #RRGGBB, #AARRGGBB or a
        // colour name, and throws IllegalArgumentException for anything else.
        if (attributes.getValue("backgroundColor") != null) {
            description.setBackgroundColor(Color.parseColor(attributes.getValue("backgroundColor")));
        }
        description.setPersistent(Constants.parseBoolean(attributes.getValue("persistent")));
        // Set only when the attribute is given, so otherwise the description keeps its own
        // default; persistent, above, is always set from the parsed value.
        if (attributes.getValue("userInteraction") != null) {
            description.setUserInteractionEnable(Constants.parseBoolean(attributes.getValue("userInteraction")));
        }
    }
}
