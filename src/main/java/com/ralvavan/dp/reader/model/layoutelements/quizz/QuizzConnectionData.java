/*
 * Serializable holder of a learning record store connection and of the learner's identity, all set
 * once by the constructor. getQuizzConnectionParams turns the credentials and the identity into
 * the URL query a web quiz is launched with. That query points the quiz at the local quiz server
 * rather than at the stored endpoint.
 */
package com.ralvavan.dp.reader.model.layoutelements.quizz;

import android.util.Base64;

import com.ralvavan.dp.reader.layoutelements.webview.tincan.QuizzWebServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Where and as whom the quizzes' learning records (xAPI statements) go: the learning record
 * store's endpoint and credentials, and the reader's account and name. The host app hands it to
 * the reader in its Intent (extra "ExtraQuizzConnectionModel").
 */
public class QuizzConnectionData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _endPoint;
    private String _userName;
    private String _password;
    private String _accountHomePage;
    private String _accountName;
    private String _actorName;
    private String _actorMail;

    public QuizzConnectionData(String endPoint, String userName, String password, String accountHomePage, String accountName,
                               String actorName, String actorMail) {
        _endPoint = endPoint;
        _userName = userName;
        _password = password;
        _accountHomePage = accountHomePage;
        _accountName = accountName;
        _actorName = actorName;
        _actorMail = actorMail;
    }

    public String getEndPoint() {
        return _endPoint;
    }

    public String getUserName() {
        return _userName;
    }

    public String getPassword() {
        return _password;
    }

    public String getAccountHomePage() {
        return _accountHomePage;
    }

    public String getAccountName() {
        return _accountName;
    }

    public String getActorName() {
        return _actorName;
    }

    public String getActorMail() {
        return _actorMail;
    }

    /**
     * @return the launch query of a web quiz (?endpoint=&auth=&actor=): it sends its statements
     * to the local quiz server, which hands them on
     */
    public String getQuizzConnectionParams() {
        try {
            // The actor is an xAPI Agent identified by a mailto mbox. org.json's put drops a key
            // whose value is null, so a null actor name leaves "name" out of the object.
            JSONObject actor = new JSONObject().put("objectType", "Agent").put("name", _actorName).put("mbox", "mailto:" + _actorMail);
            // HTTP Basic credentials: user "a" and password "b" give "a:b", which is "YTpi" in
            // Base64, so auth is "Basic YTpi". NO_WRAP keeps the encoded value on one line.
            String auth = "Basic " + Base64.encodeToString((_userName + ":" + _password).getBytes("UTF-8"), Base64.NO_WRAP);
            // Each value is form-encoded so that braces, quotes, colons and spaces cannot break
            // the query; for example "Basic YTpi" becomes "Basic+YTpi".
            return "?endpoint=" + URLEncoder.encode(QuizzWebServer.URL, "UTF-8") + "&auth=" + URLEncoder.encode(auth, "UTF-8")
                    + "&actor=" + URLEncoder.encode(actor.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so these checked exceptions are
            // rethrown unchecked rather than declared to callers.
            throw new IllegalStateException(e);
        }
    }
}
