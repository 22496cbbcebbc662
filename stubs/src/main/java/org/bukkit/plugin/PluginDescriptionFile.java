// Stand-in for the Paper API (not the real thing): only the members the plug-in and its libraries use.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

/** plugin.yml as the older Bukkit API gives it (bStats reads the version). */
public final class PluginDescriptionFile {
    private final PluginMeta meta;

    public PluginDescriptionFile(PluginMeta meta) {
        this.meta = meta;
    }

    public String getVersion() {
        return meta.getVersion();
    }
}
