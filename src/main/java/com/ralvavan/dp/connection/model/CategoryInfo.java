/*
 * Turns one category map from the content server into fields through CollectionsUtils lookups;
 * only the constructor sets them and there are no setters, so the object stays as parsed.
 */
package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.util.HashMap;

/**
 * A category of the store as the content server describes it.
 */
public class CategoryInfo {

    private String _categoryId;

    private String _name;

    private String _description;

    /**
     * Counts are kept as ints and read with 0 as the fallback value.
     */
    private int _itemsCount;

    private int _subcategoriesCount;

    /**
     * Image ids are held as one String each, not split into a list.
     */
    private String _headerImagesIds;

    private String _imagesIds;

    private String _headerText;

    /**
     * Extra key-value data of the category, kept as the raw nested map and returned as that same
     * object.
     */
    private HashMap<String, Object> _metadata;

    private String _typeOfItems;

    /**
     * The "id" key fills _categoryId; every other field reads the key of the same name. The
     * lookups pass '' for strings, 0 for the two counts and a new empty map for metadata as
     * fallback values.
     */
    public CategoryInfo(HashMap<String, Object> info) {
        _categoryId = CollectionsUtils.optStringFromMap(info, "id", "");
        _name = CollectionsUtils.optStringFromMap(info, "name", "");
        _description = CollectionsUtils.optStringFromMap(info, "description", "");
        _itemsCount = CollectionsUtils.optIntFromMap(info, "itemsCount", 0);
        _subcategoriesCount = CollectionsUtils.optIntFromMap(info, "subcategoriesCount", 0);
        _headerImagesIds = CollectionsUtils.optStringFromMap(info, "headerImagesIds", "");
        _imagesIds = CollectionsUtils.optStringFromMap(info, "imagesIds", "");
        _headerText = CollectionsUtils.optStringFromMap(info, "headerText", "");
        _metadata = CollectionsUtils.optHashMapFromMap(info, "metadata", new HashMap<String, Object>());
        _typeOfItems = CollectionsUtils.optStringFromMap(info, "typeOfItems", "");
    }

    public String getCategoryId() {
        return _categoryId;
    }

    public String getName() {
        return _name;
    }

    public String getDescription() {
        return _description;
    }

    public int getItemsCount() {
        return _itemsCount;
    }

    public int getSubcategoriesCount() {
        return _subcategoriesCount;
    }

    public String getHeaderImagesIds() {
        return _headerImagesIds;
    }

    public String getImagesIds() {
        return _imagesIds;
    }

    public String getHeaderText() {
        return _headerText;
    }

    public HashMap<String, Object> getMetadata() {
        return _metadata;
    }

    public String getTypeOfItems() {
        return _typeOfItems;
    }
}
