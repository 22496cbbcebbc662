// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public interface PlayerProfile extends org.bukkit.profile.PlayerProfile {
    String getName();

    UUID getId();
}
