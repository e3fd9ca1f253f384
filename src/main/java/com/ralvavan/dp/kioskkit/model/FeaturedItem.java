/*
 * OrmLite entity for the featured_item table, built from a FeaturedItemInfo by copying its seven
 * values. The info's id becomes the primary key, and the key column groups the items that belong
 * to one list.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;

/**
 * A featured item (a banner of the store's home) as the kiosk kit stores it, under the key of the
 * list it belongs to.
 */
@DatabaseTable(tableName = "featured_item")
public class FeaturedItem {

    @DatabaseField(columnName = "id", id = true)
    private String _id;

    @DatabaseField(columnName = "key")
    private String _key;

    /**
     * The column name index is an SQL keyword, so raw SQL that refers to it must quote it.
     */
    @DatabaseField(columnName = "index")
    private int _index;

    @DatabaseField(columnName = "type")
    private String _type;

    @DatabaseField(columnName = "itemId")
    private String _itemId;

    @DatabaseField(columnName = "imageId")
    private String _imageId;

    @DatabaseField(columnName = "title")
    private String _title;

    /**
     * No-argument constructor for OrmLite when it reads rows.
     */
    FeaturedItem() {
    }

    public FeaturedItem(FeaturedItemInfo featuredItemInfo) {
        _id = featuredItemInfo.getId();
        _key = featuredItemInfo.getKey();
        _index = featuredItemInfo.getIndex();
        _type = featuredItemInfo.getType();
        _itemId = featuredItemInfo.getItemId();
        _imageId = featuredItemInfo.getImageId();
        _title = featuredItemInfo.getTitle();
    }
}
