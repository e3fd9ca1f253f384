package com.ralvavan.dp.connection.model;

import com.ralvavan.utils.CollectionsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Data structure class that represent a {@link StoreModelInfo} (return by the
 * backend)
 *
 */
public class StoreModelInfo implements Serializable {

    /**
     * Used only as the label at the start of toString().
     */
    private static String LOG_TAG = "StoreModelInfo";

    /**
     * ID of the store model.
     */
    protected String _id;

    /**
     * Display name of the store model.
     */
    protected String _displayName;

    /**
     * If the store model is the default or not.
     */
    protected boolean _default;

    /**
     * Locale of the store model.
     */
    protected String _locale;

    /**
     * List of {@link StoreElementInfo} of the store model.
     */
    protected List<StoreElementInfo> _storeElementInfoList;

    /**
     * The default constructor.
     *
     * @param dataMap the data map.
     */
    public StoreModelInfo(HashMap<String, Object> dataMap) {
        // Missing keys fall back to defaults, so these fields are never left unset by the
        // constructor.
        _id = CollectionsUtils.optStringFromMap(dataMap, "id", "");
        _displayName = CollectionsUtils.optStringFromMap(dataMap, "displayName", "");
        // The source key is "isDefault", not "default".
        _default = CollectionsUtils.optBooleanFromMap(dataMap, "isDefault", false);
        // Without a "locale" key, the device's default language code at construction time is used,
        // for example "en".
        _locale = CollectionsUtils.optStringFromMap(dataMap, "locale", Locale.getDefault().getLanguage());
        // The list is always non-null after construction. Only setElements can make it null, which
        // is why toString checks for null.
        _storeElementInfoList = new ArrayList<StoreElementInfo>();
        // An absent "elements" key gives an empty list and no elements.
        List<HashMap<String, Object>> storeElementInfoMapList = CollectionsUtils.optHashMapListFromMap(dataMap, "elements", new ArrayList<HashMap<String, Object>>());
        for (HashMap<String, Object> storeElementInfoMap : storeElementInfoMapList) {
            // Elements keep their input order. An element with an unrecognised type gets UNKNOWN.
            _storeElementInfoList.add(new StoreElementInfo(storeElementInfoMap));
        }
    }

    /**
     * This method is used to set id of the {@linkplain StoreModelInfo}
     *
     * @param id
     */
    public void setId(String id) {
        this._id = id;
    }

    /**
     * This method is used to get the Id of the {@linkplain StoreModelInfo}
     *
     * @return Id
     */
    public String getId() {
        return _id;
    }

    /**
     * This method is used to set locale of the {@linkplain StoreModelInfo}
     *
     * @param locale
     */
    public void setLocale(String locale) {
        this._locale = locale;
    }

    /**
     * This method is used to get the Locale of the {@linkplain StoreModelInfo}
     *
     * @return Locale
     */
    public String getLocale() {
        return _locale;
    }

    /**
     * This method is used to set isDefault of the {@linkplain StoreModelInfo}
     *
     * @param isDefault
     */
    public void setDefault(boolean isDefault) {
        this._default = isDefault;
    }

    /**
     * This method is used to get the IsDefault of the
     * {@linkplain StoreModelInfo}
     *
     * @return IsDefault
     */
    public boolean getDefault() {
        return _default;
    }

    /**
     * This method is used to set displayName of the {@linkplain StoreModelInfo}
     *
     * @param displayName
     */
    public void setDisplayName(String displayName) {
        this._displayName = displayName;
    }

    /**
     * This method is used to get the DisplayName of the
     * {@linkplain StoreModelInfo}
     *
     * @return DisplayName
     */
    public String getDisplayName() {
        return _displayName;
    }

    /**
     * This method is used to set list of {@linkplain StoreElementInfo}
     *
     * @param elements
     */
    public void setElements(List<StoreElementInfo> elements) {
        this._storeElementInfoList = elements;
    }

    /**
     * This method is used to get the list of {@linkplain StoreElementInfo}
     *
     * @return List of {@linkplain StoreElementInfo}
     */
    public List<StoreElementInfo> getElements() {
        return _storeElementInfoList;
    }

    @Override
    public String toString() {
        // For elements, only the count is printed.
        return "{" + LOG_TAG + " - id:" + _id + " displayName:" + _displayName + " default:" + _default + " locale:" + _locale + " elements:"
                + (_storeElementInfoList == null ? "null" : _storeElementInfoList.size()) + "}";
    }

}
