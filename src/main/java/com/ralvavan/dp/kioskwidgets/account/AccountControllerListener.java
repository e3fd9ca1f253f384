/*
 * The controller hands over its action target through addAccountActionListener, then reports each
 * link or unlink outcome together with its ConnectionError.
 */
package com.ralvavan.dp.kioskwidgets.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * An account UI: it gets the controller to act through (null when detached) and the results.
 */
public interface AccountControllerListener {

    void addAccountActionListener(AccountActionListener accountActionListener);

    /**
     * @param user the linked login, null when the link failed or was declined
     */
    void onAccountLinked(String user, ConnectionError error);

    void onAccountUnlinked(ConnectionError error);
}
