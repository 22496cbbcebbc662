// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();

    int getTaskId();
}
