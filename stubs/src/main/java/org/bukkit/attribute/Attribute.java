// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.attribute;

public interface Attribute {
    Attribute MAX_HEALTH = new Attribute() {
        @Override
        public String toString() {
            return "minecraft:max_health";
        }
    };
}
