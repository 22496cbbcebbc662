// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.Plugin;

/**
 * Unlike Bukkit, execute returns false when the plug-in is disabled or no executor is set, and
 * never checks permissions.
 */
public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (executor == null || !owningPlugin.isEnabled()) {
            return false;
        }
        return executor.onCommand(sender, this, commandLabel, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer == null) {
            return new ArrayList<>();
        }
        List<String> result = completer.onTabComplete(sender, this, alias, args);
        return result == null ? new ArrayList<>() : result;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
