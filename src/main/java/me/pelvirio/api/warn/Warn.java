/*
 * Immutable record of one warning, built from stored warning data by WarnAPI. getTemplateName
 * pulls a template key out of the free-form additionalData string. It accepts either a "template:"
 * prefix or a "template" field written in JSON style.
 */
package me.pelvirio.api.warn;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Warn {

    @NotNull private final UUID playerUuid;
    @NotNull private final String playerName;
    @NotNull private final String reason;
    @NotNull private final String staffName;
    private final long timestamp;
    private final int caseId;
    /**
     * May be null. getTemplateName returns null in that case.
     */
    @Nullable private final String additionalData;

    public Warn(@NotNull UUID playerUuid, @NotNull String playerName, @NotNull String reason,
                @NotNull String staffName, long timestamp, int caseId, @Nullable String additionalData) {
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.reason = reason;
        this.staffName = staffName;
        this.timestamp = timestamp;
        this.caseId = caseId;
        this.additionalData = additionalData;
    }

    @NotNull
    public UUID getPlayerUuid() {
        return playerUuid;
    }

    @NotNull
    public String getPlayerName() {
        return playerName;
    }

    @NotNull
    public String getReason() {
        return reason;
    }

    @NotNull
    public String getStaffName() {
        return staffName;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCaseId() {
        return caseId;
    }

    @Nullable
    public String getAdditionalData() {
        return additionalData;
    }

    /**
     * Example of the prefix form: "template:spam" gives "spam". Any string that matches neither
     * form gives null.
     */
    @Nullable
    public String getTemplateName() {
        if (additionalData == null) {
            return null;
        }

        if (additionalData.startsWith("template:")) {
            return additionalData.substring("template:".length());
        }

        if (additionalData.contains("\"template\"")) {
            try {
                // Only the exact text "template":" with no spaces is found. Data such as
                // "template" : "x" passes the contains check above, but here gives -1 and returns
                // null.
                int keyStart = additionalData.indexOf("\"template\":\"");
                if (keyStart < 0) {
                    return null;
                }
                // 12 is the length of the key text "template":" that was searched for. For
                // {"template":"spam"} the key starts at 1, so the value starts at 13 and ends at
                // the next quote, which gives "spam".
                int templateStart = keyStart + 12;
                int templateEnd = additionalData.indexOf("\"", templateStart);
                // An empty value such as "template":"" makes the end equal the start. That falls
                // through to null instead of returning an empty string.
                if (templateEnd > templateStart) {
                    return additionalData.substring(templateStart, templateEnd);
                }
            } catch (Exception e) {
                // malformed data: no template name
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // additionalData is left out of the text form.
        return "Warn{" +
                "playerUuid=" + playerUuid +
                ", playerName='" + playerName + '\'' +
                ", reason='" + reason + '\'' +
                ", staffName='" + staffName + '\'' +
                ", timestamp=" + timestamp +
                ", caseId=" + caseId +
                '}';
    }
}
