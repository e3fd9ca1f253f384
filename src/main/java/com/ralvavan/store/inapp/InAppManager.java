/*
 * Wraps BillingService for purchases, restores and prices. requestPurchase and
 * requestRestoreTransactions call the service on the calling thread, build PurchaseData or
 * TransactionData from its results, and post the listener call through SafeHandler;
 * requestItemData answers directly. The developer payload map is serialized into the purchase and
 * also read back directly to fill the issue, subscription and title ids.
 */
package com.ralvavan.store.inapp;

import com.ralvavan.store.inapp.InAppManagerFactory.InAppStoreProfile;
import com.ralvavan.store.inapp.model.ItemData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.SafeHandler;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import storestandin.BillingService;

/**
 * Buys items, restores purchases and reads prices through the billing service of the in-app
 * store. Purchase and restore results are delivered on the main thread.
 */
public class InAppManager {

    public enum InAppItemType {
        inapp, subs
    }

    public interface InAppBillingPurchaseListener {

        /**
         * @return true when the manager is to report the purchase as validated; false when the
         * listener validates the purchase itself.
         */
        boolean onRequestShouldBeValidated(PurchaseData purchaseData);

        void onInAppPurchaseValidated(String productId, String purchaseRequestId);

        /**
         * @param type 2 already owned, 3 cancelled by the user, 4 unknown item, 5 consumable
         *             already bought, any other value a failure.
         */
        void onInAppPurchaseError(int type, String message, boolean errorMessageAlreadyShown);
    }

    public interface InAppBillingRestoreListener {

        void onTransactionsRestored(List<TransactionData> transactions);

        void onTransactionsFailed(int code, String message);
    }

    public interface InAppBillingItemDatasListener {

        void onItemDataReceived(List<ItemData> itemDatas);
    }

    /**
     * The purchase error type of a purchase that was not paid.
     */
    private static final int ERROR_NOT_PAID = 1;

    /**
     * The profile InAppManagerFactory created this manager for.
     */
    private final InAppStoreProfile _inAppStoreProfile;

    InAppManager(InAppStoreProfile inAppStoreProfile) {
        _inAppStoreProfile = inAppStoreProfile;
    }

    public InAppStoreProfile getInAppStoreProfile() {
        return _inAppStoreProfile;
    }

    public boolean isItemDataSupported() {
        return true;
    }

    public boolean isRestoreTransactionsEnabled() {
        return true;
    }

    /**
     * The developer payload goes with the purchase; its "issueId", "subscriptionId" and "titleId"
     * come back in the PurchaseData.
     */
    public void requestPurchase(final String sku, InAppItemType itemType, final HashMap<String, String> developerPayload,
                                final InAppBillingPurchaseListener listener) {
        // Serialized once, and the same string is sent to the service and kept in the
        // PurchaseData, so both carry identical payload text.
        final String payload = new JSONObject(developerPayload).toString();
        // Runs on the calling thread before anything is posted; a null result is treated as a
        // purchase that was not paid.
        final BillingService.Purchase purchase = BillingService.purchase(sku, payload);
        SafeHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    // The message names the sku, and false tells the listener that no message has
                    // been shown for this error yet.
                    listener.onInAppPurchaseError(ERROR_NOT_PAID, "The purchase of " + sku + " was not paid.", false);
                    return;
                }
                PurchaseData purchaseData = new PurchaseData();
                purchaseData.setReceipJson(purchase.json);
                purchaseData.setSignature(purchase.signature);
                purchaseData.setApiVersion(BillingService.API_VERSION);
                purchaseData.setPayload(payload);
                // The store's order id becomes the request id that onInAppPurchaseValidated
                // receives.
                purchaseData.setRequestId(purchase.orderId);
                // These ids are read from the map rather than from the JSON string, so a missing
                // key gives null.
                purchaseData.setIssueId(developerPayload.get("issueId"));
                purchaseData.setSubscriptionId(developerPayload.get("subscriptionId"));
                purchaseData.setTitleId(developerPayload.get("titleId"));
                // When the listener returns false, nothing more is called here and the listener
                // carries out the validation itself.
                if (listener.onRequestShouldBeValidated(purchaseData)) {
                    listener.onInAppPurchaseValidated(sku, purchaseData.getRequestId());
                }
            }
        });
    }

    public void requestRestoreTransactions(final InAppBillingRestoreListener listener) {
        final List<TransactionData> transactions = new ArrayList<TransactionData>();
        // Each purchase the service reports becomes a TransactionData with receipt, signature and
        // API version, and its sandbox flag keeps its default false.
        for (BillingService.Purchase purchase : BillingService.getPurchases()) {
            TransactionData transaction = new TransactionData();
            transaction.setReceipJson(purchase.json);
            transaction.setSignature(purchase.signature);
            transaction.setApiVersion(BillingService.API_VERSION);
            transactions.add(transaction);
        }
        SafeHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The list is complete before the post, so an empty list is still delivered.
                listener.onTransactionsRestored(transactions);
            }
        });
    }

    /**
     * Answers on the calling thread.
     */
    public void requestItemData(Set<String> skus, InAppBillingItemDatasListener listener) {
        List<ItemData> itemDatas = new ArrayList<ItemData>();
        for (String sku : skus) {
            // Every sku gets the same BillingService.PRICE: for skus "a" and "b" the list holds
            // two items with that price, in the set's iteration order.
            itemDatas.add(new ItemData(sku, BillingService.PRICE));
        }
        listener.onItemDataReceived(itemDatas);
    }
}
