/*
 * Carries a ban's details: the shared player, staff, reason and case id fields go to the
 * ZenithEvent superclass, and this class adds whether the ban is by IP and its length in seconds,
 * where 0 means permanent.
 */
package me.pelvirio.api.events.ban;

import java.util.UUID;

import me.pelvirio.api.events.ZenithEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerBanEvent extends ZenithEvent {
    
    private final boolean ipBan;
    private final long durationSeconds;
    
    public PlayerBanEvent(@NotNull UUID playerUuid, @NotNull String playerName, 
                         @Nullable UUID staffUuid, @NotNull String staffName,
                         @NotNull String reason, int caseId, boolean ipBan, long durationSeconds) {
        // staffUuid may be null, but staffName is marked not null, so a name is expected even
        // without a UUID.
        super(playerUuid, playerName, staffUuid, staffName, reason, caseId);
        this.ipBan = ipBan;
        this.durationSeconds = durationSeconds;
    }
    
    public boolean isIpBan() {
        return ipBan;
    }
    
    public long getDurationSeconds() {
        return durationSeconds;
    }
    
    /**
     * A duration of 0 means permanent, as it is stored.
     */
    public boolean isPermanent() {
        // Only an exact 0 counts, so a duration of 3600 returns false.
        return durationSeconds == 0;
    }
}
