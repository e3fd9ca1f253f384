/*
 * Holds mutable static settings and the enums that name issue filters, image types and product
 * kinds; the values are process-wide and shared by every caller.
 */
package com.ralvavan.dp.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings and enumerations shared by the connection layer and the kiosk kit.
 */
public class ConnectionGlobals {

    /**
     * Store of the application: "2" is Google, "4" is Amazon.
     */
    public static String MARKET_TYPE_ID = "2";

    public static boolean MARKET_INN_APP_SANDBOX_MODE = false;

    /**
     * A live mutable list, shared by all code that holds a reference to it.
     */
    public static List<String> APPLICATION_LICENCE_TYPE = new ArrayList<String>();

    public enum IssueAvailability {
        All, ReadyForSale, RemoveFromSale, SoldOut
    }

    public enum IssueImageType {
        AFDPConnectionIssueImageThumb
    }

    public enum ProductKind {
        /**
         * Carries its string form separately from the constant name.
         */
        Subscription("subscription");

        private final String _productKind;

        ProductKind(String productKind) {
            _productKind = productKind;
        }

        public String getProductKind() {
            return _productKind;
        }
    }
}
