// Stand-in for org.bukkit.configuration.file.YamlConfiguration: a YAML document read with
// SnakeYAML, with another document as its defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends ConfigurationSection {
    private Map<String, Object> values = new LinkedHashMap<>();
    private YamlConfiguration defaults;

    public YamlConfiguration() {
        super(null, "");
    }

    /** The parsed document, keys as text. */
    public Map<String, Object> values() {
        return values;
    }

    public YamlConfiguration getDefaults() {
        return defaults;
    }

    public void setDefaults(YamlConfiguration defaults) {
        this.defaults = defaults;
    }

    /** Replaces the document; a text that is not a YAML mapping throws with the parser's message. */
    public void loadFromString(String text) throws InvalidConfigurationException {
        Object document;
        try {
            document = new Yaml().load(text);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
        if (document != null && !(document instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        values = document == null ? new LinkedHashMap<String, Object>() : strings((Map<?, ?>) document);
    }

    private static Map<String, Object> strings(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object value = e.getValue();
            out.put(String.valueOf(e.getKey()), value instanceof Map ? strings((Map<?, ?>) value) : value);
        }
        return out;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Never throws: a file that cannot be read or parsed gives an empty document. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // Empty, as the server leaves it, after saying so in its own log.
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        try {
            for (int n; (n = reader.read(buf)) > 0; ) {
                text.append(buf, 0, n);
            }
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException e) {
            // Empty, as above.
        }
        return config;
    }
}
