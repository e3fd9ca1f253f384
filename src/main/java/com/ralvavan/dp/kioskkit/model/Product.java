/*
 * Maps one product row for ORMLite and fills it from server ProductInfo. getProductFromProductInfo
 * creates a row, and updateProductFromProductInfo overwrites only the server-given fields, so
 * price, subscription state and family survive an update. A product links to a family product in
 * the same table, and the family sees its members through the subscriptions collection.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A product of a title (a subscription family, a subscription, a single issue) as the kiosk kit
 * stores it. Products sort by id.
 */
@DatabaseTable(tableName = "product")
public class Product implements Comparable<Product> {

    @DatabaseField(columnName = "id", id = true)
    private String _id;

    @DatabaseField(columnName = "titleId", foreign = true)
    private Title _title;

    @DatabaseField(columnName = "sku")
    private String _sku;

    @DatabaseField(columnName = "label")
    private String _label;

    /**
     * Stored as the kind's string; getKind maps it back to the enum.
     */
    @DatabaseField(columnName = "kind")
    private String _kind;

    @DatabaseField(columnName = "typeOfIssue")
    private String _typeOfIssue;

    @DatabaseField(columnName = "subscriptionInterval")
    private String _subscriptionInterval;

    @DatabaseField(columnName = "price")
    private String _price;

    @DatabaseField(columnName = "isSubscribed")
    private boolean _isSubscribed;

    /**
     * Self-reference: only the family's id goes into subscriptionFamilyId.
     */
    @DatabaseField(columnName = "subscriptionFamilyId", foreign = true)
    private Product _subscriptionFamily;

    /**
     * foreignFieldName names the _subscriptionFamily field, so the collection holds the products
     * whose subscriptionFamilyId is this product's id.
     */
    @ForeignCollectionField(columnName = "subscriptions", foreignFieldName = "_subscriptionFamily")
    private ForeignCollection<Product> _subscriptions;

    /**
     * Public no-argument constructor, used by the factory and needed by ORMLite to build rows.
     */
    public Product() {
    }

    public static Product getProductFromProductInfo(ProductInfo productInfo, Title title) {
        Product product = new Product();
        product.updateProductFromProductInfo(productInfo, title);
        return product;
    }

    public void updateProductFromProductInfo(ProductInfo productInfo, Title title) {
        // The id is replaced too, so updating a row from another product's info gives it that
        // product's id.
        _id = productInfo.getProductId();
        _title = title;
        _sku = productInfo.getSku();
        _label = productInfo.getName();
        _kind = productInfo.getKind();
        _typeOfIssue = productInfo.getTypeOfIssue();
        _subscriptionInterval = productInfo.getSubscriptionInterval();
    }

    /**
     * @return a new id for a product the server does not know; such ids begin with "auto".
     */
    public static String getAutoId() {
        // "auto" plus the 36-character UUID string gives ids 40 characters long.
        return "auto" + UUID.randomUUID().toString();
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public Title getTitle() {
        return _title;
    }

    public String getSku() {
        return _sku;
    }

    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        _label = label;
    }

    /**
     * @return the kind, null for a kind that is not a ConnectionGlobals.ProductKind (e.g. "issue")
     */
    public ConnectionGlobals.ProductKind getKind() {
        // Linear search comparing each enum value's string with the stored one; a null or unknown
        // stored kind matches none and yields null.
        for (ConnectionGlobals.ProductKind kind : ConnectionGlobals.ProductKind.values()) {
            if (kind.getProductKind().equals(_kind)) {
                return kind;
            }
        }
        return null;
    }

    public void setKind(ConnectionGlobals.ProductKind kind) {
        // kind must not be null, since its string is read at once.
        _kind = kind.getProductKind();
    }

    public String getTypeOfIssue() {
        return _typeOfIssue;
    }

    public String getSubscriptionInterval() {
        return _subscriptionInterval;
    }

    public String getPrice() {
        return _price;
    }

    public void setPrice(String price) {
        _price = price;
    }

    public boolean isSubscribed() {
        return _isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        _isSubscribed = subscribed;
    }

    public Product getSubscriptionFamily() {
        return _subscriptionFamily;
    }

    public void setSubscriptionFamily(Product subscriptionFamily) {
        _subscriptionFamily = subscriptionFamily;
    }

    /**
     * @return the stored products whose family is this product.
     */
    public List<Product> getSubscriptions() {
        // A fresh list on each call, so changes to it never touch the stored collection.
        return _subscriptions == null ? new ArrayList<Product>() : new ArrayList<Product>(_subscriptions);
    }

    @Override
    public int compareTo(Product other) {
        // String.valueOf turns a null id into "null" instead of throwing, and the order is plain
        // string order: ids "10" and "9" sort with "10" first.
        return String.valueOf(_id).compareTo(String.valueOf(other._id));
    }
}
