package com.ralvavan.dp.reader.model;

/**
 * What the reader is given from outside the document (Intent extras), shared by the pages and
 * their layout elements.
 */
public class ReaderSettings {

    private IssueData _issueData;
    private boolean _fitInBestLayout;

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
}
