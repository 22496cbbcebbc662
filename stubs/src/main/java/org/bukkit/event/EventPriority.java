// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
