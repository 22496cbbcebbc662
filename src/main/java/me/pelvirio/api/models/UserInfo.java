/*
 * Holds one player's record: the UUID and name, the latest and all known IP addresses, first and
 * last seen times, and an optional active case id. All fields are final and set once in the
 * constructor, the getters only read them, and toString prints every field.
 */
package me.pelvirio.api.models;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserInfo {

    @NotNull
    private final UUID uuid;
    @NotNull
    private final String playerName;
    @NotNull
    private final String latestIp;
    /**
     * Stored exactly as passed in and returned as the same reference by getIpArray, so later
     * changes to the caller's list show through.
     */
    @NotNull
    private final List<String> ipArray;
    private final long firstSeen;
    private final long lastSeen;
    /**
     * Null when the player has no active case; every other reference field is marked non-null.
     */
    @Nullable
    private final Integer activeCase;

    public UserInfo(@NotNull UUID uuid, @NotNull String playerName, @NotNull String latestIp,
                    @NotNull List<String> ipArray, long firstSeen, long lastSeen, @Nullable Integer activeCase) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.latestIp = latestIp;
        this.ipArray = ipArray;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
        this.activeCase = activeCase;
    }

    @NotNull
    public UUID getUuid() {
        return uuid;
    }

    @NotNull
    public String getPlayerName() {
        return playerName;
    }

    @NotNull
    public String getLatestIp() {
        return latestIp;
    }

    @NotNull
    public List<String> getIpArray() {
        return ipArray;
    }

    public long getFirstSeen() {
        return firstSeen;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    @Nullable
    public Integer getActiveCase() {
        return activeCase;
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "uuid=" + uuid +
                ", playerName='" + playerName + '\'' +
                ", latestIp='" + latestIp + '\'' +
                ", ipArray=" + ipArray +
                ", firstSeen=" + firstSeen +
                ", lastSeen=" + lastSeen +
                ", activeCase=" + activeCase +
                '}';
    }
}
