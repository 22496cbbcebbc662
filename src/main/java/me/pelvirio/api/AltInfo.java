package me.pelvirio.api;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable pair of an alternate account's UUID and name. It does not override equals or hashCode,
 * so two instances holding the same values compare as different objects.
 */
public class AltInfo {

    @NotNull
    private final UUID uuid;

    @NotNull
    private final String playerName;

    /**
     * Constructs AltInfo
     *
     * @param uuid the alternate account UUID
     * @param playerName the alternate account name
     */
    public AltInfo(@NotNull UUID uuid, @NotNull String playerName) {
        this.uuid = uuid;
        this.playerName = playerName;
    }

    /**
     * Gets the alternate account UUID.
     *
     * @return the UUID
     */
    @NotNull
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Gets the alternate account name.
     *
     * @return the player name
     */
    @NotNull
    public String getPlayerName() {
        return playerName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "AltInfo{uuid=" + uuid + ", playerName='" + playerName + "'}";
    }
}
