/*
 * Holds one ban template's settings in final fields and picks the duration step that applies to an
 * offense count. getDurationLevel and getMaxOffenseLevel both read the durations list. The first
 * returns the entry for a level, or falls back to the highest one. The second reports the largest
 * level number, defaulting to 1 when no levels exist.
 */
package me.pelvirio.api.template.ban;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a ban template configuration.
 */
public class BanTemplate {
    @NotNull
    private final String key;
    @NotNull
    private final String name;
    @NotNull
    private final String description;
    private final boolean autoIpBan;
    @NotNull
    private final String defaultReason;
    /**
     * Null when the template has no escalation settings, so callers must check before reading it.
     */
    @Nullable
    private final EscalationConfig escalation;
    /**
     * Each entry carries its own level number, so list order does not decide lookups, except that
     * the first entry wins when two share a level.
     */
    @NotNull
    private final List<DurationLevel> durations;

    public BanTemplate(@NotNull String key,
                       @NotNull String name,
                       @NotNull String description,
                       boolean autoIpBan,
                       @NotNull String defaultReason,
                       @Nullable EscalationConfig escalation,
                       @NotNull List<DurationLevel> durations) {
        this.key = key;
        this.name = name;
        this.description = description;
        this.autoIpBan = autoIpBan;
        this.defaultReason = defaultReason;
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

    public boolean isAutoIpBan() {
        return autoIpBan;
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
     * Gets the duration level for a specific offense level.
     * Returns the highest available level if the requested level is not found.
     *
     * @param offenseLevel the offense level
     * @return the duration level, or null if none found
     */
    @Nullable
    public DurationLevel getDurationLevel(int offenseLevel) {
        // A null or empty list yields null rather than an exception, so callers must handle a
        // missing duration.
        if (durations == null || durations.isEmpty()) {
            return null;
        }

        // Try to find exact match
        DurationLevel exactMatch = durations.stream()
                .filter(d -> d.getLevel() == offenseLevel)
                .findFirst()
                .orElse(null);

        // With no entry at the requested level, the highest level is used whether the request is
        // above or below the defined range. For example, with levels 1, 2 and 3, a request for 5
        // or for 0 both give level 3.
        if (exactMatch != null) {
            return exactMatch;
        }

        // Return highest level available
        return durations.stream()
                .max((d1, d2) -> Integer.compare(d1.getLevel(), d2.getLevel()))
                .orElse(durations.get(0));
    }

    /**
     * Gets the maximum offense level defined in this template.
     *
     * @return the highest offense level
     */
    public int getMaxOffenseLevel() {
        // Without levels, the maximum defaults to 1.
        if (durations == null || durations.isEmpty()) {
            return 1;
        }

        // Takes the largest level number, so levels 1, 2 and 4 give 4 even though 3 is missing.
        return durations.stream()
                .mapToInt(DurationLevel::getLevel)
                .max()
                .orElse(1);
    }

    @Override
    public String toString() {
        return "BanTemplate{" +
                "key='" + key + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", autoIpBan=" + autoIpBan +
                ", defaultReason='" + defaultReason + '\'' +
                ", escalation=" + escalation +
                ", durations=" + durations +
                '}';
    }
}
