package cn.com.broadlink.econtrol.plus.common;

import java.util.Map;

/**
 * Map look-ups with a default.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /** The value stored under key, or defaultValue when the map or the value is missing. */
    public static <K, V> V get(Map<K, V> map, K key, V defaultValue) {
        if (map == null || key == null) {
            return defaultValue;
        }
        V value = map.get(key);
        return value == null ? defaultValue : value;
    }
}
