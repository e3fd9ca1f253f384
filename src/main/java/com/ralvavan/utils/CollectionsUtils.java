/*
 * Each opt helper looks up the key once and returns the value only when it has the expected
 * runtime type. Absent keys, JSON nulls and values of another type all fall back to the caller's
 * default. Lists and maps are cast unchecked, so their element types are not checked. A null map
 * throws a NullPointerException.
 */
package com.ralvavan.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads typed values out of the maps that the server's JSON answers become. A key that is absent,
 * null or of another type gives the default.
 */
public class CollectionsUtils {

    /**
     * A null collection gives a new empty list. Otherwise the result is a new list holding the
     * same elements, so adding to or removing from it never changes the source.
     */
    public static <T> List<T> collectionToList(Collection<T> collection) {
        return collection == null ? new ArrayList<T>() : new ArrayList<T>(collection);
    }

    public static String optStringFromMap(Map<String, Object> map, String key, String defaultValue) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public static boolean optBooleanFromMap(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static int optIntFromMap(Map<String, Object> map, String key, int defaultValue) {
        Object value = map.get(key);
        // Any Number is accepted and narrowed. A Double 3.9 gives 3, and a Long above
        // Integer.MAX_VALUE keeps only its low 32 bits.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static long optLongFromMap(Map<String, Object> map, String key, long defaultValue) {
        Object value = map.get(key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static List<String> optStringListFromMap(Map<String, Object> map, String key, List<String> defaultValue) {
        Object value = map.get(key);
        // The code checks only that the value is a List. Its elements come back as they are, so an
        // element that is not a String fails only when it is read as one.
        return value instanceof List ? (List<String>) value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static List<HashMap<String, Object>> optHashMapListFromMap(Map<String, Object> map, String key, List<HashMap<String, Object>> defaultValue) {
        Object value = map.get(key);
        return value instanceof List ? (List<HashMap<String, Object>>) value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> optHashMapFromMap(Map<String, Object> map, String key, HashMap<String, Object> defaultValue) {
        Object value = map.get(key);
        // The value must be a HashMap, not just any Map. JSONUtils builds HashMaps, so nested
        // objects from it match.
        return value instanceof HashMap ? (HashMap<String, Object>) value : defaultValue;
    }
}
