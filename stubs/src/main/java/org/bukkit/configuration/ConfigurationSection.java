// Stand-in of the Bukkit API's ConfigurationSection (concrete, in the role of MemorySection): nested values by dotted path.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds each level's values in an insertion-ordered map, with nested levels as child sections
 * sharing one root, and walks dotted paths key by key; set builds missing sections on the way and
 * drops a key on null. Lookups that miss fall back to the root's defaults at the same full path,
 * and typed getters return the fallback when the value is missing or of another type.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    /** Only set on a root: the section asked for values this one lacks. */
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        root = this;
        path = "";
    }

    protected ConfigurationSection(ConfigurationSection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection s) s.getKeys(true).forEach(k -> keys.add(key + "." + k));
        });
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        return get(path, root.defaults == null ? null : root.defaults.get(this.path.isEmpty() ? path : this.path + "." + path));
    }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof ConfigurationSection s)) return def;
            section = s;
        }
        Object value = section.map.get(keys[keys.length - 1]);
        return value != null ? value : def;
    }

    /** Sets the value, making the sections on the way; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        String key = path.substring(0, dot);
        if (map.get(key) instanceof ConfigurationSection s) s.set(path.substring(dot + 1), value);
        else if (value != null) createSection(key).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : getOrCreate(path.substring(0, dot));
        ConfigurationSection section = new ConfigurationSection(parent, path.substring(dot + 1));
        parent.map.put(path.substring(dot + 1), section);
        return section;
    }

    private ConfigurationSection getOrCreate(String path) {
        return get(path, null) instanceof ConfigurationSection s ? s : createSection(path);
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        section.putAll(values);
        return section;
    }

    /** Adds the values, nested maps as sections. */
    protected void putAll(Map<?, ?> values) {
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) createSection(k.toString(), m);
            else set(k.toString(), v);
        });
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value != null ? value.toString() : null;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, get(path) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, get(path) instanceof Number n ? n.longValue() : 0);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, get(path) instanceof Number n ? n.doubleValue() : 0);
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, get(path) instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }
}
