/*
 * Records a warning with the shared ZenithEvent fields plus an optional template key, where a null
 * key marks a warning given without a template.
 */
package me.pelvirio.api.events.warn;

import java.util.UUID;

import me.pelvirio.api.events.ZenithEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlayerWarnEvent extends ZenithEvent {
    
    @Nullable
    private final String templateKey;
    
    public PlayerWarnEvent(@NotNull UUID playerUuid, @NotNull String playerName,
                          @Nullable UUID staffUuid, @NotNull String staffName,
                          @NotNull String reason, int caseId, @Nullable String templateKey) {
        super(playerUuid, playerName, staffUuid, staffName, reason, caseId);
        this.templateKey = templateKey;
    }
    
    @Nullable
    public String getTemplateKey() {
        return templateKey;
    }
    
    /**
     * Depends only on the key being non-null; the reason text is never consulted.
     */
    public boolean isTemplateWarning() {
        return templateKey != null;
    }
}
