// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.entity;

public interface Damageable extends Entity {
    void setHealth(double health);

    double getHealth();
}
