// Part of the stand-in for the Paper server (not the real thing): permission checks as Bukkit does them (plugin.yml defaults and children).
package paperstandin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StandInPermissions {
    private final Map<String, String> defaults = new HashMap<>(); // node -> true | false | op | notop
    private final Map<String, Map<String, Boolean>> children = new HashMap<>();
    private final String fallback;

    StandInPermissions(StandInPluginMeta meta) {
        fallback = normalise(meta == null ? "op" : meta.getDefaultPermission());
        if (meta != null) {
            meta.getPermissions().forEach((node, spec) -> {
                String key = node.toLowerCase(Locale.ROOT);
                defaults.put(key, spec.get("default") == null ? fallback : normalise(spec.get("default").toString()));
                Map<String, Boolean> kids = new LinkedHashMap<>();
                if (spec.get("children") instanceof Map<?, ?> map) {
                    map.forEach((k, v) -> kids.put(String.valueOf(k).toLowerCase(Locale.ROOT), !(v instanceof Boolean b) || b));
                } else if (spec.get("children") instanceof List<?> list) {
                    list.forEach(k -> kids.put(String.valueOf(k).toLowerCase(Locale.ROOT), true));
                }
                children.put(key, kids);
            });
        }
    }

    private static String normalise(String value) {
        String v = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        return switch (v) {
            case "true", "false" -> v;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> "notop";
            default -> "op";
        };
    }

    private static boolean applies(String def, boolean op) {
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "notop" -> !op;
            default -> op;
        };
    }

    /** granted: nodes set on the player (true = granted, false = negated). */
    public boolean has(Map<String, Boolean> granted, boolean op, String node) {
        Map<String, Boolean> effective = new HashMap<>();
        defaults.forEach((n, def) -> {
            if (applies(def, op)) {
                expand(n, true, effective, 0);
            }
        });
        granted.forEach((n, v) -> expand(n.toLowerCase(Locale.ROOT), v, effective, 0));
        String key = node.toLowerCase(Locale.ROOT);
        Boolean value = effective.get(key);
        // a declared node not granted by its default is false; an undeclared node defaults to op, as in Bukkit
        return value != null ? value : !defaults.containsKey(key) && op;
    }

    private void expand(String node, boolean value, Map<String, Boolean> out, int depth) {
        out.put(node, value);
        if (depth < 32) {
            children.getOrDefault(node, Map.of()).forEach((child, v) -> expand(child, v == value, out, depth + 1));
        }
    }
}
