// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit;

public interface World {
    String getName();
}
