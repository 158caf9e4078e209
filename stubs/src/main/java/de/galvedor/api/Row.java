/* Stand-in for the host plugin's table row: a key and named values. */
package de.galvedor.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Row implements Serializable {
    private final String key;
    private final Map<String, Object> values;

    private Row(String key, Map<String, Object> values) {
        this.key = key;
        this.values = values;
    }

    public static Row of(String key) { return new Row(key, new LinkedHashMap<>()); }

    public Row with(String name, Object value) {
        Map<String, Object> copy = new LinkedHashMap<>(values);
        copy.put(name, value);
        return new Row(key, copy);
    }

    public String key() { return key; }

    public String getString(String name, String def) {
        Object v = values.get(name);
        return v == null ? def : v.toString();
    }

    public boolean getBoolean(String name, boolean def) {
        return values.get(name) instanceof Boolean b ? b : def;
    }
}
