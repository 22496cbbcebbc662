/*
 * Carries a mute's details: the shared player, staff, reason and case id fields go to the
 * ZenithEvent superclass, and this class adds whether the mute is by IP and its length in seconds,
 * where 0 means permanent.
 */
package me.pelvirio.api.events.mute;

import java.util.UUID;

import me.pelvirio.api.events.ZenithEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerMuteEvent extends ZenithEvent {
    
    private final boolean ipMute;
    private final long durationSeconds;
    
    public PlayerMuteEvent(@NotNull UUID playerUuid, @NotNull String playerName,
                          @Nullable UUID staffUuid, @NotNull String staffName,
                          @NotNull String reason, int caseId, boolean ipMute, long durationSeconds) {
        // staffUuid may be null, but staffName is marked not null, so a name is expected even
        // without a UUID.
        super(playerUuid, playerName, staffUuid, staffName, reason, caseId);
        this.ipMute = ipMute;
        this.durationSeconds = durationSeconds;
    }
    
    public boolean isIpMute() {
        return ipMute;
    }
    
    public long getDurationSeconds() {
        return durationSeconds;
    }
    
    /**
     * A duration of 0 means permanent, as it is stored.
     */
    public boolean isPermanent() {
        // Only an exact 0 counts, so a duration of 600 returns false.
        return durationSeconds == 0;
    }
}
