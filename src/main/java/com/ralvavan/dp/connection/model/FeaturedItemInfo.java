/*
 * Builds one featured item's fields from a server map through CollectionsUtils lookups; with no
 * setters, each object stays as parsed.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

/**
 * A featured item (a banner of the store's home) as the content server describes it.
 */
public class FeaturedItemInfo {

    private String _id;

    private String _key;

    /**
     * Position of the item, an int; 0 is also the fallback value when read.
     */
    private int _index;

    /**
     * Kind of the item, kept as a raw string rather than an enum.
     */
    private String _type;

    private String _itemId;

    private String _imageId;

    private String _title;

    /**
     * Reads each key of the same name into its field, passing '' for strings and 0 for index as
     * fallback values.
     */
    public FeaturedItemInfo(HashMap<String, Object> info) {
        _id = CollectionsUtils.optStringFromMap(info, "id", "");
        _key = CollectionsUtils.optStringFromMap(info, "key", "");
        _index = CollectionsUtils.optIntFromMap(info, "index", 0);
        _type = CollectionsUtils.optStringFromMap(info, "type", "");
        _itemId = CollectionsUtils.optStringFromMap(info, "itemId", "");
        _imageId = CollectionsUtils.optStringFromMap(info, "imageId", "");
        _title = CollectionsUtils.optStringFromMap(info, "title", "");
    }

    public String getId() {
        return _id;
    }

    /**
     * @return the key (for example "phone" or "tablet") of the list the item belongs to.
     */
    public String getKey() {
        return _key;
    }

    public int getIndex() {
        return _index;
    }

    public String getType() {
        return _type;
    }

    public String getItemId() {
        return _itemId;
    }

    public String getImageId() {
        return _imageId;
    }

    public String getTitle() {
        return _title;
    }
}
