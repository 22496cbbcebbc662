// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package org.bukkit.ban;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.util.Date;
import org.bukkit.BanList;

public interface ProfileBanList extends BanList<org.bukkit.profile.PlayerProfile> {
    boolean isBanned(PlayerProfile profile);

    void pardon(PlayerProfile profile);

    void addBan(PlayerProfile profile, String reason, Date expires, String source);
}
