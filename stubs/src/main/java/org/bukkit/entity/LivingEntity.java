// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.entity;

import org.bukkit.attribute.Attributable;

public interface LivingEntity extends Attributable, Damageable {
    void setCanPickupItems(boolean pickup);
}
