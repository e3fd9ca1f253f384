/*
 * Two account actions; onLinkAccount takes the password before the login.
 */
package com.ralvavan.dp.kioskwidgets.account;

/**
 * The account actions a UI hands to its AccountController.
 */
public interface AccountActionListener {

    void onLinkAccount(String password, String login, boolean checkMailFormat);

    void onUnlinkAccount();
}
