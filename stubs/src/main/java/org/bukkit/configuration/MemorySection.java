// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Nested LinkedHashMaps addressed by dotted paths; a child section is a live view of its map. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map;

    protected MemorySection() {
        this(new LinkedHashMap<>());
    }

    protected MemorySection(Map<String, Object> map) {
        this.map = map;
    }

    /**
     * Lists only this section's own keys, even when copyDefaults is on, unlike Bukkit, which then
     * adds the keys of the defaults too.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(map, "", deep, keys);
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static void collectKeys(Map<String, Object> from, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof Map) {
                collectKeys((Map<String, Object>) entry.getValue(), prefix + entry.getKey() + ".", true, keys);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return raw(path) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object get(String path) {
        Object value = raw(path);
        return value instanceof Map ? new MemorySection((Map<String, Object>) value) : value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        Map<String, Object> current = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                current.put(parts[i], next);
            }
            current = (Map<String, Object>) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            current.remove(last);
        } else if (value instanceof MemorySection section) {
            current.put(last, section.map);
        } else if (value instanceof Map<?, ?> values) {
            current.put(last, toSectionMap(values));
        } else {
            current.put(last, value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        // A section found only in the defaults comes back as a view of the defaults' map, so
        // values set on it change the defaults, whereas Bukkit creates a new section in this
        // configuration.
        Object value = raw(path);
        return value instanceof Map ? new MemorySection((Map<String, Object>) value) : null;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        // Sections and lists give the default here, unlike Bukkit, which returns the toString() of
        // any non-null value.
        Object value = raw(path);
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return raw(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return raw(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return raw(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return raw(path) instanceof Boolean bool ? bool : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (raw(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (raw(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> entry) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    /** True if this section itself holds a value at the path (defaults aside). */
    public boolean isSet(String path) {
        return own(path) != null;
    }

    /** The value at the path, else the default there (see YamlConfiguration.setDefaults). */
    protected Object raw(String path) {
        Object value = own(path);
        return value != null ? value : defaultValue(path);
    }

    protected Object defaultValue(String path) {
        return null;
    }

    @SuppressWarnings("unchecked")
    private Object own(String path) {
        if (path == null) {
            return null;
        }
        String[] parts = path.split("\\.", -1);
        Map<String, Object> current = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = current.get(parts[i]);
            if (!(next instanceof Map)) {
                return null;
            }
            current = (Map<String, Object>) next;
        }
        return current.get(parts[parts.length - 1]);
    }

    /** Copies a loaded map into section form: keys as strings, nested maps likewise (lists are kept). */
    protected static Map<String, Object> toSectionMap(Map<?, ?> values) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            copy.put(String.valueOf(entry.getKey()), value instanceof Map<?, ?> nested ? toSectionMap(nested) : value);
        }
        return copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + map;
    }
}
