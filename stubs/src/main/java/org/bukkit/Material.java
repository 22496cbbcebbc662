// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit;

public enum Material {
    AIR,
    ARROW,
    BARRIER,
    BOOK,
    GRAY_STAINED_GLASS_PANE,
    HOPPER,
    PAPER,
    PLAYER_HEAD,
    RED_CONCRETE,
    SPYGLASS;

    public boolean isAir() {
        return this == AIR;
    }
}
