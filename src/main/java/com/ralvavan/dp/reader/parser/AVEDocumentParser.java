/*
 * Abstract SAX handler that reads magazine.xml from an issue folder into a new AVEDocument. parse
 * runs a namespace-aware SAX parser with this handler, startDocument creates the document that the
 * subclass fills, and parse returns it once the whole file has been read. Subclasses track the
 * current article and page, which registerAnchor and the layout-element parsers read.
 */
package com.ralvavan.dp.reader.parser;

import android.content.Context;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Page;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers that read a document of an issue folder into an AVEDocument. The
 * layout-element sub-parsers ask it for the page being read.
 */
public abstract class AVEDocumentParser extends DefaultHandler {

    /**
     * The document's file inside the issue folder.
     */
    public static final String DOCUMENT_FILE_NAME = "magazine.xml";

    public static class Options {
        /**
         * Every layout, page and element takes the whole display.
         */
        public boolean uniformSizeInScreenFrame;
    }

    protected Context _context;
    protected String _documentPath;
    /**
     * Null until startDocument runs, and each parse starts a fresh document.
     */
    protected AVEDocument _aveDocument;

    public AVEDocumentParser(Context ctx, String documentPath) {
        _context = ctx;
        _documentPath = documentPath;
    }

    /**
     * Reads the issue folder's document.
     *
     * @return the whole document; a missing or broken document throws and gives none
     */
    public AVEDocument parse() throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handlers read localName, which only a namespace-aware parser fills.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(new File(_documentPath, DOCUMENT_FILE_NAME), this);
            return _aveDocument;
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is reported as a SAXException, so callers handle
            // only IOException and SAXException.
            throw new SAXException(e);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        _aveDocument = new AVEDocument();
        _aveDocument.setDocumentPath(_documentPath);
    }

    public abstract int getCurrentArticleIndex();

    public abstract int getCurrentPageInArticleIndex();

    public abstract Page getCurrentPage();

    /**
     * @return the file of that font in the issue folder's "fonts" folder
     */
    protected String getFontPath(String fontName) {
        // With document path "/issue" and font "Title", this gives "/issue/fonts/Title.ttf" on
        // Android. Nothing checks that the file exists.
        return _documentPath + File.separator + "fonts" + File.separator + fontName + ".ttf";
    }

    /**
     * Adds the anchor to the document, at the current article and page unless it has its own.
     */
    protected void registerAnchor(Anchor anchor) {
        // -1 marks an index that the anchor did not set itself. The article and page being read
        // fill it in, so the anchor points at the page where it was parsed.
        if (anchor.getArticleIndex() == -1) {
            anchor.setArticleIndex(getCurrentArticleIndex());
        }
        if (anchor.getPageIndexInArticle() == -1) {
            anchor.setPageIndexInArticle(getCurrentPageInArticleIndex());
        }
        _aveDocument.addAnchor(anchor);
    }
}
