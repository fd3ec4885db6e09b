// Stand-in of the Bukkit API's YamlConfiguration, over SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Turns the section tree into nested maps for SnakeYAML to write in block style, and rebuilds it
 * from what SnakeYAML reads; the static loaders print failures instead of throwing.
 */
public class YamlConfiguration extends FileConfiguration {
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Map<String, Object> values = toMap(this);
        return values.isEmpty() ? "" : new Yaml(options).dump(values);
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> values = new LinkedHashMap<>();
        section.getKeys(false).forEach(k -> {
            Object v = section.get(k, null);
            values.put(k, v instanceof ConfigurationSection s ? toMap(s) : v);
        });
        return values;
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        map.clear();
        // A top level that is not a map leaves this empty, where Bukkit throws
        // InvalidConfigurationException.
        if (loaded instanceof Map<?, ?> m) putAll(m);
    }

    /** An empty configuration when the file is missing; a broken file is reported and read as empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (NoSuchFileException e) {
            // no file yet
        } catch (Exception e) {
            Bukkit.getServer().print("[Server] ERROR Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (Exception e) {
            Bukkit.getServer().print("[Server] ERROR Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }
}
