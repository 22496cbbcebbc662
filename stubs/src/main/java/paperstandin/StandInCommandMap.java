// Part of the stand-in for the Paper server (not the real thing): the command map (name, alias and prefix:name).
package paperstandin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInCommandMap implements CommandMap {
    private final Map<String, Command> known = new ConcurrentHashMap<>();
    private final Map<String, Boolean> isAlias = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = put(command.getName(), command, false);
        known.put(prefix + ":" + command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            put(alias, command, true);
            known.put(prefix + ":" + alias.toLowerCase(Locale.ROOT), command);
        }
        return registered;
    }

    // as Bukkit: a name replaces an earlier alias, nothing replaces an earlier name
    private boolean put(String label, Command command, boolean alias) {
        String key = label.toLowerCase(Locale.ROOT).trim();
        if (known.containsKey(key) && (alias || !isAlias.getOrDefault(key, false))) {
            return false;
        }
        known.put(key, command);
        isAlias.put(key, alias);
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return name == null ? null : known.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, Command> getKnownCommands() {
        return Map.copyOf(known);
    }
}
