// Stands in for com.google.android.gms.wearable.DataMap of Google Play services (play-services-wearable).
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/** The keys and values of a data item. */
public class DataMap {
    /**
     * Holds only strings; Play services' DataMap also takes numbers, arrays, assets and nested
     * maps.
     */
    private final Map<String, Object> map = new HashMap<>();

    public DataMap() {
    }

    public void putAll(DataMap dataMap) {
        map.putAll(dataMap.map);
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public String getString(String key) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataMap && map.equals(((DataMap) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
