/*
 * Maps one element of a store model for ORMLite, holding only its id, its type and its owning
 * model.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.model.StoreElementInfo;

/**
 * An element of a store model as the kiosk kit stores it.
 */
@DatabaseTable(tableName = "store_element")
public class StoreElement {

    @DatabaseField(columnName = "id", id = true)
    private String _id;

    @DatabaseField(columnName = "storeModelId", foreign = true)
    private StoreModel _storeModel;

    @DatabaseField(columnName = "type")
    private StoreElementInfo.StoreElementType _type;

    StoreElement() {
    }

    /**
     * The model reference fills storeModelId, which is how StoreModel's storeElements collection
     * finds this row.
     */
    public StoreElement(StoreModel storeModel, StoreElementInfo storeElementInfo) {
        _id = storeElementInfo.getId();
        _storeModel = storeModel;
        _type = storeElementInfo.getType();
    }

    public String getId() {
        return _id;
    }
}
