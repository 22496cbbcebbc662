/*
 * Signals a kick and passes player, staff (UUID may be null), reason and case id straight to
 * ZenithEvent, adding no fields of its own.
 */
package me.pelvirio.api.events.kick;

import java.util.UUID;

import me.pelvirio.api.events.ZenithEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerKickEvent extends ZenithEvent {
    
    public PlayerKickEvent(@NotNull UUID playerUuid, @NotNull String playerName,
                          @Nullable UUID staffUuid, @NotNull String staffName,
                          @NotNull String reason, int caseId) {
        super(playerUuid, playerName, staffUuid, staffName, reason, caseId);
    }
}
