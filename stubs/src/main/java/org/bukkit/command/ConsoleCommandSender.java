// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
