// Part of the stand-in for the Paper server (not the real thing): plugin.yml metadata.
package paperstandin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StandInPluginMeta implements PluginMeta {
    private final Map<String, Object> yml;

    /** yml: plugin.yml as loaded by snakeyaml. */
    public StandInPluginMeta(Map<String, Object> yml) {
        this.yml = yml;
        // Only these three keys are checked, failing with IllegalArgumentException; Bukkit's
        // PluginDescriptionFile throws InvalidDescriptionException, also rejects names with
        // characters other than letters, digits, space, underscore, dot and hyphen, and turns
        // spaces in the name into underscores, which getName here never does.
        if (getName() == null || getVersion() == null || getMainClass() == null) {
            throw new IllegalArgumentException("plugin.yml must give name, version and main");
        }
    }

    private String string(String key) {
        Object value = yml.get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public String getName() {
        return string("name");
    }

    @Override
    public String getVersion() {
        return string("version");
    }

    @Override
    public String getDescription() {
        return string("description");
    }

    @Override
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (yml.get("author") != null) {
            authors.add(string("author"));
        }
        if (yml.get("authors") instanceof List<?> list) {
            list.forEach(a -> authors.add(String.valueOf(a)));
        }
        return authors;
    }

    @Override
    public String getWebsite() {
        return string("website");
    }

    @Override
    public String getAPIVersion() {
        return string("api-version");
    }

    @Override
    public String getMainClass() {
        return string("main");
    }

    /** commands: name -> aliases (alias given as one string or a list). */
    public Map<String, List<String>> getCommands() {
        Map<String, List<String>> commands = new LinkedHashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> map) {
            map.forEach((name, spec) -> {
                List<String> aliases = new ArrayList<>();
                Object alias = spec instanceof Map<?, ?> m ? m.get("aliases") : null;
                if (alias instanceof List<?> list) {
                    list.forEach(a -> aliases.add(String.valueOf(a)));
                } else if (alias != null) {
                    aliases.add(alias.toString());
                }
                commands.put(String.valueOf(name), aliases);
            });
        }
        return commands;
    }

    /** The permissions section: node -> its map (default, children, ...). */
    public Map<String, Map<?, ?>> getPermissions() {
        Map<String, Map<?, ?>> permissions = new LinkedHashMap<>();
        if (yml.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((node, spec) -> permissions.put(String.valueOf(node), spec instanceof Map<?, ?> m ? m : Map.of()));
        }
        return permissions;
    }

    /** default-permission (op unless given). */
    public String getDefaultPermission() {
        Object value = yml.get("default-permission");
        return value == null ? "op" : value.toString();
    }
}
