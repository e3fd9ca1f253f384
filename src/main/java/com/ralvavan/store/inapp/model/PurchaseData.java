/*
 * Extends TransactionData with the fields requestPurchase adds: the store order id as request id,
 * the serialized developer payload, and the issue, subscription and title ids taken from that
 * payload. The accessors are plain and do no checks, so any field may be null when its key was
 * missing.
 */
package com.ralvavan.store.inapp.model;

/**
 * A purchase made through the store, with what the developer payload tells of it. Saved entries
 * are read back by the names of the private fields (KioskKitController.transformToTransactionData).
 */
public class PurchaseData extends TransactionData {

    private String _requestId;

    /**
     * Holds the payload as a JSON string; only a setter is shown for it.
     */
    private String _payload;

    private String _issueId;

    private String _subscriptionId;

    private String _titleId;

    public String getRequestId() {
        return _requestId;
    }

    public void setRequestId(String requestId) {
        _requestId = requestId;
    }

    public void setPayload(String payload) {
        _payload = payload;
    }

    public String getIssueId() {
        return _issueId;
    }

    public void setIssueId(String issueId) {
        _issueId = issueId;
    }

    public String getSubscriptionId() {
        return _subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        _subscriptionId = subscriptionId;
    }

    public String getTitleId() {
        return _titleId;
    }

    public void setTitleId(String titleId) {
        _titleId = titleId;
    }
}
