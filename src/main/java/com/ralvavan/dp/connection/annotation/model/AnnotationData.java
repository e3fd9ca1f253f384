/*
 * Serializable holder for a server URL, application id and session, so it can travel as an Intent
 * extra; every value stays null until set is called.
 */
package com.ralvavan.dp.connection.annotation.model;

import java.io.Serializable;

/**
 * The account's annotation data, as the connection layer hands it to the kiosk kit: where and in
 * which session the reader synchronises the annotations (the reader's Intent extra
 * "ExtraAnnotationConnectionModel").
 */
public class AnnotationData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _serverUrl;
    private String _applicationId;
    private String _session;

    /**
     * Replaces all three values together, so changing one means passing the current other two back
     * in.
     */
    public void set(String serverUrl, String applicationId, String session) {
        _serverUrl = serverUrl;
        _applicationId = applicationId;
        _session = session;
    }

    public String getServerUrl() {
        return _serverUrl;
    }

    public String getApplicationId() {
        return _applicationId;
    }

    /**
     * @return the content server's session, null when none was open
     */
    public String getSession() {
        return _session;
    }
}
