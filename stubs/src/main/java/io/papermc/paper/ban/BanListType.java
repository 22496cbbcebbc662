// Stand-in for the Paper API (not the real thing): only the members the plug-in uses.
package io.papermc.paper.ban;

import org.bukkit.ban.ProfileBanList;

public interface BanListType<T> {
    BanListType<ProfileBanList> PROFILE = new BanListType<>() {
        @Override
        public String toString() {
            return "PROFILE";
        }
    };
}
