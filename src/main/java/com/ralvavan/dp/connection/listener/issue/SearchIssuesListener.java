/*
 * Receives the IssueInfo items a search returned and the ConnectionError telling whether the
 * search succeeded.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import java.util.List;

public interface SearchIssuesListener {

    void onSearchIssuesFinished(List<IssueInfo> searchIssuesInfo, ConnectionError error);
}
