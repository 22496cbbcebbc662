// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger("Bukkit");
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private YamlConfiguration defaults;

    public YamlConfiguration() {
        super();
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, n);
            }
            config.loadFromString(text.toString());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /**
     * Comments in the text are dropped, so a load followed by a save loses them, unlike Bukkit,
     * which keeps them by default.
     */
    private void loadFromString(String contents) {
        Object root = yaml().load(contents);
        map.clear();
        if (root instanceof Map<?, ?> values) {
            map.putAll(toSectionMap(values));
        } else if (root != null) {
            throw new IllegalArgumentException("Top level is not a Map.");
        }
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    /**
     * Values read where this configuration has none (JavaPlugin.getConfig() gives it the jar's config.yml).
     * Unlike Bukkit, the getters that take a default read these first.
     */
    public void setDefaults(YamlConfiguration defaults) {
        this.defaults = defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    @Override
    protected Object defaultValue(String path) {
        return defaults == null ? null : defaults.raw(path);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = map;
        if (options.copyDefaults() && defaults != null) {
            values = toSectionMap(defaults.map);
            merge(values, map);
        }
        StringBuilder text = new StringBuilder();
        if (options.header() != null) {
            options.header().lines().forEach(line -> text.append("# ").append(line).append('\n'));
            text.append('\n');
        }
        return values.isEmpty() ? text.toString() : text.append(yaml().dump(values)).toString();
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> into, Map<String, Object> from) {
        from.forEach((key, value) -> {
            if (value instanceof Map && into.get(key) instanceof Map) {
                merge((Map<String, Object>) into.get(key), (Map<String, Object>) value);
            } else {
                into.put(key, value);
            }
        });
    }

    private static Yaml yaml() {
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setIndent(2);
        dumperOptions.setWidth(4096);
        dumperOptions.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(loaderOptions), new Representer(dumperOptions), dumperOptions, loaderOptions);
    }
}
