/*
 * A mutable holder for a purchase the store reports: receipt JSON, signature, billing API version
 * and a sandbox flag. InAppManager fills the first three both for restored and for new purchases,
 * and the sandbox flag stays false unless it is set.
 */
package com.ralvavan.store.inapp.model;

/**
 * A purchase the store reports: its receipt (the store's purchase JSON) and signature.
 */
public class TransactionData {

    private String _receipJson;

    private String _signature;

    private String _apiVersion;

    private boolean _isSandboxMode;

    public String getReceipJson() {
        return _receipJson;
    }

    public void setReceipJson(String receipJson) {
        _receipJson = receipJson;
    }

    public String getSignature() {
        return _signature;
    }

    public void setSignature(String signature) {
        _signature = signature;
    }

    public String getApiVersion() {
        return _apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        _apiVersion = apiVersion;
    }

    public boolean isSandboxMode() {
        return _isSandboxMode;
    }

    public void setIsSandboxMode(boolean isSandboxMode) {
        _isSandboxMode = isSandboxMode;
    }
}
