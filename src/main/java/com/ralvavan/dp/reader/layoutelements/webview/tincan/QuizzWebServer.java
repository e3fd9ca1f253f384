/*
 * A small HTTP server on the loopback port answers web quiz requests. For every method except
 * OPTIONS, it reads the body by its content length and packs the method, path, query and body,
 * together with the configured endpoint and credentials, into a map for the controller listener.
 * It answers 204 with an empty body. Every answer carries CORS headers, including OPTIONS
 * preflights and error answers. The endpoint and credential setters must be called before requests
 * arrive, or the map carries null.
 */
package com.ralvavan.dp.reader.layoutelements.webview.tincan;

import android.content.Context;
import android.util.Log;

import com.ralvavan.utils.web.server.NanoHTTPD;
import com.ralvavan.utils.web.server.QuizzWebServerControllerListener;
import com.ralvavan.utils.web.server.WebServerControllerListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The local learning record store of web quizzes (see QuizzConnectionData.getQuizzConnectionParams),
 * on the device's loopback. Each request a quiz sends (an xAPI statement, state...) goes to the
 * controller listener, with the real store's endpoint and credentials, for it to pass on; the
 * quiz gets an empty answer.
 */
public class QuizzWebServer extends NanoHTTPD {

    private static final String LOG_TAG = "QuizzWebServer";
    public static final int PORT = 8766;
    public static final String URL = "http://127.0.0.1:" + PORT + "/";
    /**
     * Keys of the request in the listener's map, besides the EDUCATION_DATAMAP_ENDPOINT,
     * _USERNAME and _PASSWORD of the store.
     */
    public static final String REQUEST_METHOD = "EDUCATION_DATAMAP_REQUEST_METHOD";
    public static final String REQUEST_PATH = "EDUCATION_DATAMAP_REQUEST_PATH";
    public static final String REQUEST_QUERY = "EDUCATION_DATAMAP_REQUEST_QUERY";
    public static final String REQUEST_BODY = "EDUCATION_DATAMAP_REQUEST_BODY";

    private WebServerControllerListener _webServerController;
    private String _endpoint;
    private String _userName;
    private String _password;

    public QuizzWebServer(Context context) {
        super("127.0.0.1", PORT);
    }

    public void setWebServerController(WebServerControllerListener webServerController) {
        _webServerController = webServerController;
    }

    public void setEndpoint(String endpoint) {
        _endpoint = endpoint;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public void setPassword(String password) {
        _password = password;
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        // OPTIONS is the browser's preflight; it gets 200 at once and is not passed on.
        if (session.getMethod() == Method.OPTIONS) {
            response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
        } else {
            try {
                String length = session.getHeaders().get("content-length");
                // Without a content-length header the body is empty. For example, "12" reads
                // exactly 12 bytes, and a value that isn't a number ends in a 400.
                byte[] body = new byte[length != null ? Integer.parseInt(length) : 0];
                // readFully blocks until the whole length has arrived; a body shorter than
                // announced throws EOFException, an IOException, and ends in a 400.
                new DataInputStream(session.getInputStream()).readFully(body);
                // With any other kind of controller, or none, the body is still read but nothing
                // is passed on, and the quiz still gets 204.
                if (_webServerController instanceof QuizzWebServerControllerListener) {
                    Map<String, Object> request = new HashMap<String, Object>();
                    request.put("EDUCATION_DATAMAP_ENDPOINT", _endpoint);
                    request.put("EDUCATION_DATAMAP_USERNAME", _userName);
                    request.put("EDUCATION_DATAMAP_PASSWORD", _password);
                    request.put(REQUEST_METHOD, session.getMethod().name());
                    request.put(REQUEST_PATH, session.getUri());
                    request.put(REQUEST_QUERY, session.getQueryParameterString());
                    // The body is decoded as UTF-8 text.
                    request.put(REQUEST_BODY, new String(body, "UTF-8"));
                    ((QuizzWebServerControllerListener) _webServerController).onRequestReceived(request);
                }
                response = newFixedLengthResponse(Response.Status.NO_CONTENT, MIME_PLAINTEXT, "");
            } catch (IOException | NumberFormatException e) {
                Log.e(LOG_TAG, "can't read " + session.getUri(), e);
                response = newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "");
            }
        }
        // The quiz page is a file: its requests come from another origin.
        response.addHeader("Access-Control-Allow-Origin", "*");
        // These headers are added to every answer, errors included, so the page can read the
        // status.
        response.addHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        response.addHeader("Access-Control-Allow-Headers", "Authorization, Content-Type, X-Experience-API-Version");
        return response;
    }
}
