// Stand-in for the framework's Bundle: named numbers, such as a snapshot's ids and item counts.
package io.renvaza.util;

import java.util.HashMap;

public class Bundle extends HashMap<String, Long> {
    public long getLong(String key) {
        return get(key);
    }

    public long getLong(String key, long defaultValue) {
        return getOrDefault(key, defaultValue);
    }

    public int getItemCount(String type) {
        return (int) getLong(type, 0);
    }
}
