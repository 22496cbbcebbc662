package me.pelvirio.utils;

import java.util.logging.Level;

import me.pelvirio.ZenithMod;

import org.bstats.bukkit.Metrics;

/**
 * Starts bStats metrics through the bstats-bukkit library (relocated in the shaded jar). A failure
 * to start never stops the plugin: it is only logged.
 */
public class bStatsMetrics {
    
    /**
     * ZenithMod creates this before ZenithLogger is initialised, so failures go to the plugin's
     * own logger. LinkageError is caught as well, for a server that lacks a Bukkit member the
     * library calls.
     */
    public bStatsMetrics(ZenithMod plugin, int pluginId) {
        try {
            new Metrics(plugin, pluginId);
        } catch (Exception | LinkageError e) {
            plugin.getLogger().log(Level.WARNING, "Could not start bStats metrics: " + e, e);
        }
    }
}
