// Part of the stand-in for the Paper server (not the real thing): a player known (or not) to the server, online or not.
package paperstandin;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.OfflinePlayer;

import java.util.UUID;

/**
 * Fixed id, name and played-before flag; online and ban status are asked of the server on each
 * call.
 */
public final class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    private final boolean playedBefore;

    StandInOfflinePlayer(StandInServer server, UUID id, String name, boolean playedBefore) {
        this.server = server;
        this.id = id;
        this.name = name;
        this.playedBefore = playedBefore;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) != null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isBanned() {
        return server.banList().isBanned(getPlayerProfile());
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new StandInProfile(id, name);
    }

    @Override
    public String toString() {
        return "StandInOfflinePlayer{name=" + name + ", uuid=" + id + "}";
    }
}
