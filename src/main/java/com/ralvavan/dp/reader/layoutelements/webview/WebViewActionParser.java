/*
 * Parses one action element from a string with SAX through AVEActionParser. It then sends the
 * action either to the web view that received it or to the action's target. The web view must be
 * set before execute is called.
 */
package com.ralvavan.dp.reader.layoutelements.webview;

import android.util.Log;

import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.parser.AVEActionParser;

import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Runs an action a web view's page sent (&lt;action name="..." targetId="..." actionKey="..."/&gt;):
 * one aimed at the web view itself (targetId "self", its id or none) it executes, one aimed at
 * another element of the page that element executes.
 */
public class WebViewActionParser {

    private String _xml;
    private LEWebView _webViewExecutor;

    public WebViewActionParser(String xml) {
        _xml = xml;
    }

    public void setWebViewExecutor(LEWebView webViewExecutor) {
        _webViewExecutor = webViewExecutor;
    }

    /**
     * An action that can't be read is logged and dropped.
     */
    public void execute() {
        AVEActionParser parser = new AVEActionParser(null);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // Parsing errors are only logged; the parser's state is checked afterwards, so a
            // half-read action is dropped.
            factory.newSAXParser().parse(new InputSource(new StringReader(_xml)), parser);
        } catch (Exception e) {
            Log.e("WebViewActionParser", "can't read the action " + _xml, e);
        }
        AveGenAction action = parser.getAction();
        // An action is run only when the parser produced one and also reports it finished.
        if (action == null || !parser.isDone()) {
            Log.e("WebViewActionParser", "no action in " + _xml);
            return;
        }
        String target = action.getContentID();
        // No target, "self", or the web view's own id means the web view runs the action itself;
        // any other id is handed to performOnAveAction.
        if (target == null || target.equals("self") || target.equals(_webViewExecutor.getLayoutElementDescription().getID())) {
            _webViewExecutor.executeGenAction(action);
        } else {
            _webViewExecutor.performOnAveAction(action);
        }
    }
}
