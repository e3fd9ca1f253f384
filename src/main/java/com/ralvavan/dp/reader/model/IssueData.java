/*
 * Wraps an issue id. It is Serializable so it can travel as an Intent extra, and it has no setter,
 * so the id cannot change after construction.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * The issue a document belongs to (Intent extra "ExtraIssueData").
 */
public class IssueData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _issueId;

    public IssueData(String issueId) {
        _issueId = issueId;
    }

    public String getIssueId() {
        return _issueId;
    }
}
