/*
 * Adds one callback that receives each request as a map. Because the parent interface is
 * Serializable, implementations and their fields must be serializable too.
 */
package com.ralvavan.utils.web.server;

import java.util.Map;

/**
 * Receives the quizzes' learning records (EDUCATION_DATAMAP_* keys): the scores a quiz of a page
 * submits, and the requests a web quiz sends to the local quiz server.
 */
public interface QuizzWebServerControllerListener extends WebServerControllerListener {

    void onRequestReceived(Map<String, Object> request);
}
