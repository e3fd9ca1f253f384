/*
 * Holds the name and URL of a downloadable part, read from a map, and whether it is the first
 * part; missing entries become empty strings. createZaveParts turns each resource map, in list
 * order, into a part that is not first. createFirstZavePart builds the first part from the
 * source's own map. Parts can be stored with Java serialization.
 */
package com.ralvavan.utils.zave;

import com.ralvavan.utils.CollectionsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One downloadable part (a zip archive) of an issue's source. The first part is the source's own
 * archive; the others are its resources.
 */
public class ZavePart implements Serializable {

    /**
     * Kept at 1, so that serialized parts read back as long as the fields keep their form.
     */
    private static final long serialVersionUID = 1L;

    private String _name;

    private String _url;

    private boolean _firstPart;

    private ZavePart(Map<String, Object> partMap, boolean firstPart) {
        _name = CollectionsUtils.optStringFromMap(partMap, "name", "");
        _url = CollectionsUtils.optStringFromMap(partMap, "url", "");
        _firstPart = firstPart;
    }

    public static List<ZavePart> createZaveParts(List<HashMap<String, Object>> resources) {
        List<ZavePart> parts = new ArrayList<ZavePart>();
        for (HashMap<String, Object> resource : resources) {
            parts.add(new ZavePart(resource, false));
        }
        return parts;
    }

    public static ZavePart createFirstZavePart(Map<String, Object> sourceDataMap) {
        return new ZavePart(sourceDataMap, true);
    }

    public String getName() {
        return _name;
    }

    public String getUrl() {
        return _url;
    }

    public boolean isFirstPart() {
        return _firstPart;
    }
}
