package com.ralvavan.dp.connection;

/**
 * The kiosk kit's access to the content server.
 */
public class ConnectionHelper {

    /**
     * Name of the asset that holds the application id and the server's address.
     */
    public static String CERTIFICATE_DEFAULT_LOCATION = "certificat.aveapp";

    public static boolean LOG_ENABLE = false;

    public enum AccountConnectionType {
        AvePublishingType
    }
}
