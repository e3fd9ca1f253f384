/*
 * Gathers what comes from outside the document. Page.add passes one instance by reference to every
 * element, so a value set here later is still seen by every page and element that holds it. A
 * getter whose setter never ran returns null, or false for the flag.
 */
package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.layoutelements.quizz.QuizzConnectionData;
import com.ralvavan.utils.web.server.WebServerControllerListener;

/**
 * What the reader is given from outside the document (Intent extras), shared by the pages and
 * their layout elements.
 */
public class ReaderSettings {

    private IssueData _issueData;
    private boolean _fitInBestLayout;
    private QuizzConnectionData _quizzConnectionData;
    private WebServerControllerListener _webServerControllerListener;

    public IssueData getIssueData() {
        return _issueData;
    }

    public void setIssueData(IssueData issueData) {
        _issueData = issueData;
    }

    public boolean isFitInBestLayout() {
        return _fitInBestLayout;
    }

    public void setFitInBestLayout(boolean fitInBestLayout) {
        _fitInBestLayout = fitInBestLayout;
    }

    public QuizzConnectionData getQuizzConnectionData() {
        return _quizzConnectionData;
    }

    public void setQuizzConnectionData(QuizzConnectionData quizzConnectionData) {
        _quizzConnectionData = quizzConnectionData;
    }

    public WebServerControllerListener getWebServerControllerListener() {
        return _webServerControllerListener;
    }

    public void setWebServerControllerListener(WebServerControllerListener webServerControllerListener) {
        _webServerControllerListener = webServerControllerListener;
    }
}
