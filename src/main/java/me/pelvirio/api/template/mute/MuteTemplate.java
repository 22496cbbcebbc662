/*
 * Read-only view of a mute template as MuteTemplateAPI hands it out: identity strings, a default
 * reason, an auto IP mute flag, optional escalation settings and a list of per-level durations.
 * The durations list is stored as given. getDurationLevel and getMaxOffenseLevel scan that list on
 * each call to map an offense count onto a step.
 */
package me.pelvirio.api.template.mute;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MuteTemplate {
    @NotNull
    private final String key;
    @NotNull
    private final String name;
    @NotNull
    private final String description;
    private final boolean autoIpMute;
    @NotNull
    private final String defaultReason;
    /**
     * Null when the source template has no escalation section; callers then count offenses by
     * UUID.
     */
    @Nullable
    private final EscalationConfig escalation;
    /**
     * Order and uniqueness of levels are not enforced, and lookups take the first exact match.
     */
    @NotNull
    private final List<DurationLevel> durations;
    
    public MuteTemplate(
            @NotNull String key,
            @NotNull String name,
            @NotNull String description,
            @NotNull String defaultReason,
            boolean autoIpMute,
            @Nullable EscalationConfig escalation,
            @NotNull List<DurationLevel> durations) {
        this.key = key;
        this.name = name;
        this.description = description;
        this.defaultReason = defaultReason;
        this.autoIpMute = autoIpMute;
        this.escalation = escalation;
        this.durations = durations;
    }
    
    @NotNull
    public String getKey() {
        return key;
    }
    
    @NotNull
    public String getName() {
        return name;
    }
    
    @NotNull
    public String getDescription() {
        return description;
    }
    
    public boolean isAutoIpMute() {
        return autoIpMute;
    }
    
    @NotNull
    public String getDefaultReason() {
        return defaultReason;
    }
    
    @Nullable
    public EscalationConfig getEscalation() {
        return escalation;
    }
    
    @NotNull
    public List<DurationLevel> getDurations() {
        return durations;
    }

    /**
     * Returns the first entry whose level equals offenseLevel, or else the entry with the highest
     * level. With levels 1, 2 and 3, offense 2 gives level 2, while offense 5 and offense 0 both
     * give level 3. It returns null only when the list is null or empty.
     */
    @Nullable
    public DurationLevel getDurationLevel(int offenseLevel) {
        if (durations == null || durations.isEmpty()) {
            return null;
        }

        /* level exato direto */
        DurationLevel exactMatch = durations.stream()
                .filter(d -> d.getLevel() == offenseLevel)
                .findFirst()
                .orElse(null);
        
        if (exactMatch != null) {
            return exactMatch;
        }

        /* sem correspondência exata, usa o level mais alto declarado */
        return durations.stream()
                .max((d1, d2) -> Integer.compare(d1.getLevel(), d2.getLevel()))
                .orElse(durations.get(0));
    }

    /**
     * Returns the highest declared level, or 1 for an empty list. Levels 1 and 4 give 4 even
     * though no level 2 or 3 exists.
     */
    public int getMaxOffenseLevel() {
        if (durations == null || durations.isEmpty()) {
            return 1;
        }
        return durations.stream()
                .mapToInt(DurationLevel::getLevel)
                .max()
                .orElse(1);
    }
    
    @Override
    public String toString() {
        return "MuteTemplate{" +
                "key='" + key + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", autoIpMute=" + autoIpMute +
                ", defaultReason='" + defaultReason + '\'' +
                ", escalation=" + escalation +
                ", durations=" + durations +
                '}';
    }
}
