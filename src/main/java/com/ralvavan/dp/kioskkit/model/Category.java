/*
 * OrmLite entity mapped to the category table. The string id is the primary key and is set by the
 * caller, not generated. List-like values such as image ids and metadata are kept as single
 * strings, and the parent category is a foreign field that is stored by its id in
 * categoryParentId.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;

/**
 * A category of the store as the kiosk kit stores it.
 */
@DatabaseTable(tableName = "category")
public class Category {

    @DatabaseField(columnName = "id", id = true)
    private String _id;

    @DatabaseField(columnName = "name")
    private String _name;

    @DatabaseField(columnName = "description")
    private String _description;

    @DatabaseField(columnName = "itemsCount")
    private int _itemsCount;

    @DatabaseField(columnName = "subcategoriesCount")
    private int _subcategoriesCount;

    /**
     * Image id lists are kept as raw strings; their format is whatever the caller of the setter
     * passes.
     */
    @DatabaseField(columnName = "headerImagesIds")
    private String _headerImagesIdsString;

    @DatabaseField(columnName = "imagesIds")
    private String _imagesIdsString;

    @DatabaseField(columnName = "headerText")
    private String _headerText;

    @DatabaseField(columnName = "metaDatas")
    private String _metaDatasString;

    /**
     * Enum column; by default OrmLite stores the constant's name, so renaming a constant leaves
     * rows that were already stored unreadable.
     */
    @DatabaseField(columnName = "typeOfItems")
    private CategoryTypeOfItems _typeOfItems;

    /**
     * Without foreignAutoRefresh, only the parent's id is loaded, so a fetched parent has its
     * other fields empty until it is refreshed.
     */
    @DatabaseField(columnName = "categoryParentId", foreign = true)
    private Category _categoryParent;

    /**
     * The no-argument constructor lets OrmLite build instances when it reads rows.
     */
    public Category() {
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setItemsCount(int itemsCount) {
        _itemsCount = itemsCount;
    }

    public void setSubcategoriesCount(int subcategoriesCount) {
        _subcategoriesCount = subcategoriesCount;
    }

    public void setHeaderImagesIdsString(String headerImagesIdsString) {
        _headerImagesIdsString = headerImagesIdsString;
    }

    public void setImagesIdsString(String imagesIdsString) {
        _imagesIdsString = imagesIdsString;
    }

    public void setHeaderText(String headerText) {
        _headerText = headerText;
    }

    public void setMetaDatasString(String metaDatasString) {
        _metaDatasString = metaDatasString;
    }

    public CategoryTypeOfItems getTypeOfItems() {
        return _typeOfItems;
    }

    public void setTypeOfItems(CategoryTypeOfItems typeOfItems) {
        _typeOfItems = typeOfItems;
    }

    public void setCategoryParent(Category categoryParent) {
        _categoryParent = categoryParent;
    }
}
