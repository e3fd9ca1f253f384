/*
 * Gives the SourceInfo for an issue id with its ConnectionError; same shape as SourceListener but
 * a distinct type.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;

public interface SourceIssueListener {

    void onSourceIssueFinished(String issueId, SourceInfo sourceInfo, ConnectionError error);
}
