package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Data structure class that represent a {@link StoreElementInfo} (return by the
 * backend)
 *
 */
public class StoreElementInfo implements Serializable {

    /**
     * Used only as the label at the start of toString().
     */
    private static String LOG_TAG = "StoreElementInfo";

    /**
     * Enumeration which represents the {@link StoreElementInfo} type.
     */
    public enum StoreElementType {

        /**
         * Base {@link StoreModelInfo}.
         */
        STORE_MODEL,

        /**
         * Represent a category.
         */
        CATEGORY,

        /**
         * Represent a featured item.
         */
        FEATURED_ITEM,

        /**
         * Represent a view.
         */
        VIEW,

        /**
         * Unknown type.
         */
        UNKNOWN
    }

    /**
     * Id of the element.
     */
    protected String _id;

    /**
     * Type of the element.
     */
    protected StoreElementType _type;

    /**
     * Data for the item.
     */
    protected Map<String, Object> _data;

    /**
     * The default constructor.
     *
     * @param dataMap the data map.
     */
    public StoreElementInfo(HashMap<String, Object> dataMap) {
        _id = CollectionsUtils.optStringFromMap(dataMap, "id", "");
        // A missing "type" gives UNKNOWN, as does a string that names no constant in any case.
        try {
            _type = StoreElementType.valueOf(CollectionsUtils.optStringFromMap(dataMap, "type", "UNKNOWN").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            _type = StoreElementType.UNKNOWN;
        }
        // An absent "data" key gives an empty map, so _data is non-null after construction unless
        // setData(null) is called.
        _data = CollectionsUtils.optHashMapFromMap(dataMap, "data", new HashMap<String, Object>());
    }

    /**
     * This method is used to set id of the {@linkplain StoreElementInfo}
     *
     * @param id
     */
    public void setId(String id) {
        this._id = id;
    }

    /**
     * This method is used to get the Id of the {@linkplain StoreElementInfo}
     *
     * @return Id
     */
    public String getId() {
        return _id;
    }

    /**
     * This method is used to set type of the {@linkplain StoreElementInfo}
     *
     * @param type
     */
    public void setType(StoreElementType type) {
        this._type = type;
    }

    /**
     * This method is used to get the Type of the {@linkplain StoreElementInfo}
     *
     * @return Type
     */
    public StoreElementType getType() {
        return _type;
    }

    /**
     * This method is used to set data of the {@linkplain StoreElementInfo}
     *
     * @param data
     */
    public void setData(Map<String, Object> data) {
        this._data = data;
    }

    /**
     * This method is used to get the Data of the {@linkplain StoreElementInfo}
     *
     * @return Data
     */
    public Map<String, Object> getData() {
        return _data;
    }

    @Override
    public String toString() {
        // Only the number of data entries is printed, not their contents.
        return "{" + LOG_TAG + " - id:" + _id + " type:" + _type + " data:" + (_data == null ? "null" : _data.size()) + "}";
    }

}
