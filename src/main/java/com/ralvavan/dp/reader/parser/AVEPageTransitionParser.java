/*
 * Collects one page transition from a transition element and its type child into a PageTransition
 * created with the parser. The caller forwards start events while the transition is open, then
 * reads the result with getPageTransition. Only startElement changes the result: endElement only
 * logs and characters ignores text.
 */
package com.ralvavan.dp.reader.parser;

import android.util.Log;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.PageTransition;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the transition of a page.
 */
public class AVEPageTransitionParser {

    private static String LOG_TAG = "AVEPageTransitionParser";

    private PageTransition _pageTransition;

    public AVEPageTransitionParser() {
        _pageTransition = new PageTransition();
    }

    public PageTransition getPageTransition() {
        return _pageTransition;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The transition tag supplies duration and id; a missing attribute leaves that field at
        // the PageTransition default.
        if (_pageTransition != null && localName.equalsIgnoreCase("transition")) {
                if (attributes.getValue("duration") != null) {
                    _pageTransition.setDuration(Constants.parseFloat(attributes.getValue("duration")));
                }
                if (attributes.getValue("id") != null) {
                    _pageTransition.setId(attributes.getValue("id"));
                }

        } else if (_pageTransition != null && localName.equalsIgnoreCase("type")) {
            if (attributes.getValue("useFade") != null) {
                _pageTransition.setUseFade(Constants.parseBoolean(attributes.getValue("useFade")));
            }
            if (attributes.getValue("parallaxType") != null) {
                _pageTransition.setParallaxType(PageTransition.ParallaxType.getParallaxType(Constants.parseInt(attributes.getValue("parallaxType"))));
            }
            if (attributes.getValue("parallaxAmplitude") != null) {
                _pageTransition.setParallaxAmplitude(Constants.parseFloat(attributes.getValue("parallaxAmplitude")));
            }
            if (attributes.getValue("typeId") != null) {
                _pageTransition.setType(PageTransition.TransitionType.getTransitionType(attributes.getValue("typeId")));
            }
        }
    }

    /**
     * No finalisation is needed, so the transition is complete as soon as its start tags have been
     * read.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        Log.d(LOG_TAG, "endElement does nothing.");
    }

    public void characters(char[] chars, int start, int length) throws SAXException {

    }

}
