package storestandin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * STAND-IN for the app store's billing service, which can't be had here (see README.md).
 *
 * It answers unpaid: a purchase ends as not paid, and the account owns no purchase to restore.
 * Only a test's own call to {@link #setPaid(String)} makes the next purchases of an item paid.
 * Every item costs {@link #PRICE}.
 */
public final class BillingService {

    public static final String API_VERSION = "3";

    public static final String PRICE = "CHF 9.00";

    /**
     * A paid purchase: its order id, the store's purchase JSON and its signature (empty: the
     * stand-in signs nothing).
     */
    public static final class Purchase {
        public final String orderId;
        public final String json;
        public final String signature;

        Purchase(String orderId, String json, String signature) {
            this.orderId = orderId;
            this.json = json;
            this.signature = signature;
        }
    }

    private static final Set<String> sPaidSkus = new HashSet<String>();

    private static final List<Purchase> sPurchases = new ArrayList<Purchase>();

    private BillingService() {
    }

    /**
     * For tests only: the next purchases of this item are paid.
     */
    public static synchronized void setPaid(String sku) {
        sPaidSkus.add(sku);
    }

    /**
     * For tests only: forgets the paid items and the purchases.
     */
    public static synchronized void reset() {
        sPaidSkus.clear();
        sPurchases.clear();
    }

    /**
     * @return the purchase, or null when the item is not paid.
     */
    public static synchronized Purchase purchase(String sku, String developerPayload) {
        if (!sPaidSkus.contains(sku)) {
            return null;
        }
        try {
            String orderId = UUID.randomUUID().toString();
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("developerPayload", developerPayload);
            Purchase purchase = new Purchase(orderId, json.toString(), "");
            sPurchases.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the purchases the account owns.
     */
    public static synchronized List<Purchase> getPurchases() {
        return new ArrayList<Purchase>(sPurchases);
    }
}
