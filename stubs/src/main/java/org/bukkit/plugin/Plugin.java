// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    boolean isEnabled();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    PluginDescriptionFile getDescription();
}
