/*
 * Maps a stored store model with its display name, locale and default flag; its elements are
 * separate rows that point back to it and arrive through a foreign collection.
 */
package com.ralvavan.dp.kioskkit.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralvavan.dp.connection.model.StoreModelInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A store model (the server-defined layout of the store) as the kiosk kit stores it.
 */
@DatabaseTable(tableName = "store_model")
public class StoreModel {

    @DatabaseField(columnName = "id", id = true)
    private String _id;

    @DatabaseField(columnName = "displayName")
    private String _displayName;

    @DatabaseField(columnName = "locale")
    private String _locale;

    @DatabaseField(columnName = "isDefault")
    private boolean _isDefault;

    @ForeignCollectionField(columnName = "storeElements")
    private ForeignCollection<StoreElement> _storeElements;

    StoreModel() {
    }

    /**
     * Only the scalar fields come from the info; the elements are not created here and must be
     * stored as StoreElement rows of their own.
     */
    public StoreModel(StoreModelInfo storeModelInfo) {
        _id = storeModelInfo.getId();
        _displayName = storeModelInfo.getDisplayName();
        _locale = storeModelInfo.getLocale();
        _isDefault = storeModelInfo.getDefault();
    }

    /**
     * @return the stored elements of the model; empty for a model that is not stored.
     */
    public List<StoreElement> getStoreElements() {
        // Copies into a fresh list on each call, so callers may change the result freely.
        return _storeElements == null ? new ArrayList<StoreElement>() : new ArrayList<StoreElement>(_storeElements);
    }
}
