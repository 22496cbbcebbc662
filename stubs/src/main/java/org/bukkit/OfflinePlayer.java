// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    boolean isBanned();

    PlayerProfile getPlayerProfile();
}
