/*
 * An immutable pair of a sku and its price string, as handed to InAppBillingItemDatasListener.
 */
package com.ralvavan.store.inapp.model;

/**
 * An item the store sells, with its price as the store shows it.
 */
public class ItemData {

    private final String _sku;

    private final String _price;

    public ItemData(String sku, String price) {
        _sku = sku;
        _price = price;
    }

    public String getSku() {
        return _sku;
    }

    public String getPrice() {
        return _price;
    }
}
