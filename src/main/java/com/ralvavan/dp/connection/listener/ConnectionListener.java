/*
 * One interface gathering every connection callback: it inherits the all-issues, notification
 * subscribe and unsubscribe and transaction restore callbacks and adds the account, issue media,
 * metadata, subscription and purchase ones. Most report their outcome through a ConnectionError,
 * where NoError is success.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.utils.zave.ZavePart;
import java.util.HashMap;
import java.util.List;

public interface ConnectionListener extends AllIssuesListener, OnNotificationSubscribedListener, OnNotificationUnsubscribedListener, OnTransactionRestoredListener {

    void onConnectionEtablished(ConnectionError error);

    /**
     * The thumb, mini thumb, preview and summary callbacks receive only an info map, so they carry
     * no separate ConnectionError.
     */
    void onIssueThumbFinished(HashMap<String, Object> thumbInfo);

    void onIssueMiniThumbFinished(HashMap<String, Object> miniThumbInfo);

    void onIssuePreviewFinished(HashMap<String, Object> previewInfo);

    void onIssueSummaryFinished(HashMap<String, Object> summaryInfo);

    /**
     * Delivers a url together with the hashUBIH and kind strings, the ConnectionError and a list
     * of ZavePart items.
     */
    void onIssueSourceFinished(String issueId, String url, String hashUBIH, String kind, ConnectionError error, List<ZavePart> parts);

    void onIssuesMetadataFinished(HashMap<String, Object> metadata, ConnectionError error);

    void onUserSubscriptionsFinished(String titleId, List<ProductInfo> userSubscriptions, ConnectionError error);

    void onLookUpAccountFinished(ConnectionError error);

    void onAccountCreationFinished(ConnectionError error);

    void onAccountLinked(ConnectionError error);

    void onAccountUnlinked(ConnectionError error);

    void onProductAdded(String receiptJson, String signature, ConnectionError error);
}
