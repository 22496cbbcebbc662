// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    /** Looks up a name, an alias or prefix:name, case-insensitively; null if unknown. */
    Command getCommand(String name);
}
