/*
 * Pairs an error kind from a fixed list with an optional extra message and renders both as one
 * text through getMessage. The type is fixed at construction while the extra message can be set
 * later, so each request needs its own instance to keep messages apart.
 */
package com.ralvavan.dp.connection.error;

/**
 * Result of a call to the content server. Every callback of the connection layer gets one;
 * {@link ConnectionErrorType#NoError} means success.
 */
public class ConnectionError {

    /**
     * Each constant carries a fixed English sentence, used as the first part of getMessage.
     */
    public enum ConnectionErrorType {
        NoError("No error."),
        DemoEnable("The demo mode is enabled."),
        BadParameterError("A parameter of the request is missing or wrong."),
        BadLoginError("The login or the password is wrong."),
        SessionExistError("A session is already open."),
        NoConnectionError("No network connection is available."),
        ConnectionCouldNotBeEstablishedError("The connection to the server could not be established."),
        TimeOutError("The server did not answer in time."),
        ActionFailedError("The server could not carry out the request."),
        NoIssuesError("No issue was found."),
        NoTitlesError("No title was found."),
        NoTransactionsToRestore("There is no purchase to restore."),
        BadMarketPlaceError("The store of this device is not supported."),
        LocationUnavailable("The location of the device is not available."),
        UserCancelNoError("The purchase was cancelled."),
        SubscriptionAlreadyBoughtError("This subscription is already bought."),
        IssueAlreadyBoughtError("This issue is already bought."),
        ConsumableAlreadyBoughtError("This item is already bought."),
        InAppProductSkuError("This product is not available in the store."),
        PushServiceError("The push service failed."),
        PushServiceMissing("The push service is missing on this device."),
        PushServiceUpdateRequired("The push service needs an update."),
        PushServiceDisabled("The push service is disabled."),
        PushServiceInvalid("The push service is not valid.");

        /**
         * Read directly by getMessage, which can reach this private field because the enum is
         * nested in ConnectionError; it has no getter.
         */
        private final String _message;

        ConnectionErrorType(String message) {
            _message = message;
        }
    }

    private final ConnectionErrorType _type;

    /**
     * Optional text appended after the type's sentence; null means none, and setting null again
     * removes it.
     */
    private String _aditionalMessage;

    public ConnectionError(ConnectionErrorType type) {
        _type = type;
    }

    public ConnectionErrorType getType() {
        return _type;
    }

    /**
     * @return the text of the error type, followed by the additional message when one is set.
     */
    public String getMessage() {
        // Example: BadLoginError with the additional message "Try again" gives "The login or the
        // password is wrong. Try again"; with none set, only the first sentence is returned.
        return _aditionalMessage == null ? _type._message : _type._message + " " + _aditionalMessage;
    }

    public void setAditionalMessage(String aditionalMessage) {
        _aditionalMessage = aditionalMessage;
    }
}
