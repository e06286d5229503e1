// Stand-in for org.bukkit.configuration.ConfigurationSection: a view of one section of a
// YamlConfiguration, by dotted paths, that falls back to the root's defaults.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigurationSection {
    private final YamlConfiguration root;
    /** This section's path with a trailing dot, "" for the root. */
    private final String prefix;

    protected ConfigurationSection(YamlConfiguration root, String path) {
        this.root = root;
        this.prefix = path.isEmpty() ? "" : path + ".";
    }

    private YamlConfiguration root() {
        return root == null ? (YamlConfiguration) this : root;
    }

    /** The value at path in this section's own data, defaults aside; sections as maps. */
    private Object own(String path) {
        return find(root().values(), prefix + path);
    }

    /** This section's own map. */
    private Object here() {
        return prefix.isEmpty() ? root().values() : find(root().values(), prefix.substring(0, prefix.length() - 1));
    }

    @SuppressWarnings("unchecked")
    private static Object find(Map<String, Object> map, String path) {
        Object at = map;
        for (String part : path.split("\\.")) {
            if (!(at instanceof Map)) {
                return null;
            }
            at = ((Map<String, Object>) at).get(part);
        }
        return at;
    }

    /** The value at path, or the defaults' value; a section comes back as a ConfigurationSection. */
    public Object get(String path) {
        YamlConfiguration owner = root();
        Object value = own(path);
        if (value == null && owner.getDefaults() != null) {
            owner = owner.getDefaults();
            value = find(owner.values(), prefix + path);
        }
        return value instanceof Map ? new ConfigurationSection(owner, prefix + path) : value;
    }

    /** Whether path holds a value of its own; the defaults do not count. */
    public boolean isSet(String path) {
        return own(path) != null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    /** The scalars of the list at path as text; anything else is an empty list. */
    public List<String> getStringList(String path) {
        Object value = get(path);
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    list.add(String.valueOf(item));
                }
            }
        }
        return list;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    /** The keys of this section's own data; deep adds the keys inside sections as dotted paths. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(here(), "", deep, keys);
        return keys;
    }

    private static void collect(Object at, String before, boolean deep, Set<String> keys) {
        if (!(at instanceof Map)) {
            return;
        }
        for (Map.Entry<?, ?> e : ((Map<?, ?>) at).entrySet()) {
            keys.add(before + e.getKey());
            if (deep) {
                collect(e.getValue(), before + e.getKey() + ".", true, keys);
            }
        }
    }

    /** This section's own values; with deep false, as the plugin asks, nested maps stay maps. */
    public Map<String, Object> getValues(boolean deep) {
        Object here = here();
        Map<String, Object> values = new LinkedHashMap<>();
        if (here instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) here).entrySet()) {
                values.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return Collections.unmodifiableMap(values);
    }
}
