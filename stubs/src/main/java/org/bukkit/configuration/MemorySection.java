/* Stand-in for the Paper/Bukkit API (not the real one): only the members ShadowPermissions and bStats call. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** An ordered tree of values addressed by paths; nested maps are sections. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    /** Only used on the root. */
    protected char separator = '.';
    /** Only used on the root. */
    protected MemorySection defaults;

    protected MemorySection() {
        this.root = this;
    }

    protected MemorySection(MemorySection root) {
        this.root = root;
    }

    private List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        char sep = root.separator;
        int start = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == sep) {
                parts.add(path.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(path.substring(start));
        return parts;
    }

    private Object find(String path) {
        if (path.isEmpty()) {
            return this;
        }
        List<String> parts = split(path);
        MemorySection section = this;
        for (int i = 0; i < parts.size() - 1; i++) {
            if (!(section.map.get(parts.get(i)) instanceof MemorySection next)) {
                return null;
            }
            section = next;
        }
        return section.map.get(parts.get(parts.size() - 1));
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        Object value = find(path);
        // A root lookup here falls back to defaults even when an explicit def is passed, and
        // nested sections never do; Bukkit's get(path, def) skips defaults, and its nested
        // sections look defaults up by their full path.
        if (value == null && root == this && defaults != null) {
            value = defaults.find(path);
        }
        return value == null ? def : value;
    }

    @Override
    public boolean isSet(String path) {
        // Bukkit's isSet also counts defaults when copyDefaults is on; this stub looks only at
        // stored values.
        return find(path) != null;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public void set(String path, Object value) {
        // Bukkit rejects an empty path here, but this stub stores the value under the key "".
        List<String> parts = split(path);
        MemorySection section = this;
        for (int i = 0; i < parts.size() - 1; i++) {
            Object next = section.map.get(parts.get(i));
            if (!(next instanceof MemorySection)) {
                if (value == null) {
                    return;
                }
                next = new MemorySection(root);
                section.map.put(parts.get(i), next);
            }
            section = (MemorySection) next;
        }
        String key = parts.get(parts.size() - 1);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public void addDefault(String path, Object value) {
        if (root.defaults == null) {
            root.defaults = new MemorySection();
            root.defaults.separator = root.separator;
        }
        root.defaults.set(path, value);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        // Bukkit merges in defaults when copyDefaults is on; this stub returns only stored values.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection child) {
                for (Map.Entry<String, Object> sub : child.getValues(true).entrySet()) {
                    out.put(entry.getKey() + root.separator + sub.getKey(), sub.getValue());
                }
            }
        }
        return out;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    out.add(String.valueOf(item));
                }
            }
        }
        return out;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return find(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** Fills this section from a loaded map; null values are dropped, nested maps become sections. */
    protected void fill(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                MemorySection child = new MemorySection(root);
                child.fill(nested);
                value = child;
            }
            if (value != null) {
                map.put(String.valueOf(entry.getKey()), value);
            }
        }
    }

    @Override
    public String toString() {
        return "MemorySection" + map;
    }
}
