/*
 * Signals that a mute was lifted and passes player, staff (UUID may be null), reason and case id
 * straight to ZenithEvent, with no fields of its own.
 */
package me.pelvirio.api.events.mute;

import java.util.UUID;

import me.pelvirio.api.events.ZenithEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerUnmuteEvent extends ZenithEvent {
    
    public PlayerUnmuteEvent(@NotNull UUID playerUuid, @NotNull String playerName,
                            @Nullable UUID staffUuid, @NotNull String staffName,
                            @NotNull String reason, int caseId) {
        super(playerUuid, playerName, staffUuid, staffName, reason, caseId);
    }
}
