/*
 * Callbacks for controller-wide events: the login outcome, list and content updates, errors, and a
 * notice that names the issues whose data can be removed.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;

import java.util.List;

public interface KioskKitControllerListener {

    void onLoginCompleted(KioskKitController controller);
    void onLoginFailed(KioskKitController controller, ConnectionError error);
    void onIssueListUpdated(KioskKitController controller);
    void onIssueContentUpdated(KioskKitController controller, Issue issue);
    void onError(KioskKitController controller, ConnectionError error);
    /**
     * The only callback here that does not receive the controller.
     */
    void canRemoveDataForIssue(List<Issue> issues);
}
