/*
 * Adds nothing to FeaturedItemInfo: the constructor forwards the map, so both types read the same
 * keys.
 */
package com.ralvavan.dp.connection.model;

import java.util.HashMap;

/**
 * A featured item of the older API, kept as JSON in the preferences.
 */
public class FeaturedItem extends FeaturedItemInfo {

    public FeaturedItem(HashMap<String, Object> info) {
        super(info);
    }
}
