/*
 * Turns one product map from the content server into a read-only object, reading each string under
 * its key with a fallback default. A map that holds a "subscriptions" list also yields child
 * ProductInfo objects, built the same way, so the constructor builds the whole tree recursively.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A product of a title (a single issue product or a subscription) as the content server
 * describes it.
 */
public class ProductInfo {

    private String _productId;

    private String _sku;

    private String _name;

    private String _kind;

    private String _typeOfIssue;

    private String _subscriptionInterval;

    private List<ProductInfo> _subscriptionProducts;

    /**
     * Every string field defaults to empty when its key is absent, except the subscription
     * interval, which defaults to null, so an absent interval can be told apart from an empty one.
     */
    public ProductInfo(HashMap<String, Object> info) {
        _productId = CollectionsUtils.optStringFromMap(info, "id", "");
        _sku = CollectionsUtils.optStringFromMap(info, "sku", "");
        _name = CollectionsUtils.optStringFromMap(info, "name", "");
        _kind = CollectionsUtils.optStringFromMap(info, "kind", "");
        _typeOfIssue = CollectionsUtils.optStringFromMap(info, "typeOfIssue", "");
        _subscriptionInterval = CollectionsUtils.optStringFromMap(info, "subscriptionInterval", null);
        // A subscription family lists its subscriptions; other products have none (null).
        List<HashMap<String, Object>> subscriptions = CollectionsUtils.optHashMapListFromMap(info, "subscriptions", null);
        if (subscriptions != null) {
            // The list is made only when the key is present, so an empty server list gives an
            // empty list, not null.
            _subscriptionProducts = new ArrayList<ProductInfo>();
            for (HashMap<String, Object> subscription : subscriptions) {
                _subscriptionProducts.add(new ProductInfo(subscription));
            }
        }
    }

    public String getProductId() {
        return _productId;
    }

    public String getSku() {
        return _sku;
    }

    public String getName() {
        return _name;
    }

    public String getKind() {
        return _kind;
    }

    public String getTypeOfIssue() {
        return _typeOfIssue;
    }

    public String getSubscriptionInterval() {
        return _subscriptionInterval;
    }

    /**
     * Returns the list itself, so a caller that changes it changes this product's children.
     */
    public List<ProductInfo> getSubscriptionProducts() {
        return _subscriptionProducts;
    }
}
