/*
 * Counts punishment-history entries asynchronously, either for a player as target or for a staff
 * member as issuer, and reads a player's note. Both repositories are taken from the plugin's
 * database manager once, at construction. Each method maps the repository's CompletableFuture
 * result through a stream filter and count. Any failure becomes a logged warning with a default of
 * 0, or null for the note. Player counts use getPlayerHistory, while staff counts fetch
 * getAllHistory and filter by staff UUID in memory.
 */
package me.pelvirio.utils;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.data.repositories.NotesRepository;

public class DatabaseStatsUtils {
    
    private final ZenithLogger logger;
    private final HistoryRepository historyRepository;
    private final NotesRepository notesRepository;
    
    /**
     * The database manager must already hold its repositories when this runs, because they are
     * captured once here and never re-read.
     */
    public DatabaseStatsUtils(ZenithMod plugin) {
        this.logger = ZenithLogger.getInstance();
        this.historyRepository = plugin.getDatabaseManager().getHistoryRepository();
        this.notesRepository = plugin.getDatabaseManager().getNotesRepository();
    }
    
    
    /**
     * "WARN".equals(...) is an exact, case-sensitive, null-safe match, so an entry with a null or
     * "warn" type is not counted. The long from count() is cast to int.
     */
    public CompletableFuture<Integer> getTotalWarns(UUID playerUuid) {
        return historyRepository.getPlayerHistory(playerUuid)
            .thenApply(history -> (int) history.stream()
                .filter(entry -> "WARN".equals(entry.getPunishmentType()))
                .count())
            .exceptionally(throwable -> {
                // When the repository future fails, exceptionally usually receives a
                // CompletionException wrapping the cause, so the logged message may include the
                // wrapped exception's class name. A null history list also lands here, as a
                // NullPointerException, and becomes 0.
                logger.warning("Error getting total warns for " + playerUuid + ": " + throwable.getMessage());
                return 0;
            });
    }
    
    
    public CompletableFuture<Integer> getTotalMutes(UUID playerUuid) {
        return historyRepository.getPlayerHistory(playerUuid)
            .thenApply(history -> (int) history.stream()
                .filter(entry -> "MUTE".equals(entry.getPunishmentType()))
                .count())
            .exceptionally(throwable -> {
                logger.warning("Error getting total mutes for " + playerUuid + ": " + throwable.getMessage());
                return 0;
            });
    }
    
    
    public CompletableFuture<Integer> getTotalBans(UUID playerUuid) {
        return historyRepository.getPlayerHistory(playerUuid)
            .thenApply(history -> (int) history.stream()
                .filter(entry -> "BAN".equals(entry.getPunishmentType()))
                .count())
            .exceptionally(throwable -> {
                logger.warning("Error getting total bans for " + playerUuid + ": " + throwable.getMessage());
                return 0;
            });
    }
    
    
    public CompletableFuture<Integer> getTotalKicks(UUID playerUuid) {
        return historyRepository.getPlayerHistory(playerUuid)
            .thenApply(history -> (int) history.stream()
                .filter(entry -> "KICK".equals(entry.getPunishmentType()))
                .count())
            .exceptionally(throwable -> {
                logger.warning("Error getting total kicks for " + playerUuid + ": " + throwable.getMessage());
                return 0;
            });
    }
    
    
    public CompletableFuture<Integer> getWarnsGiven(UUID staffUuid) {
        // Loads every history entry on each call and filters in memory, so the cost grows with the
        // whole table, not with this staff member's entries.
        return historyRepository.getAllHistory()
            .thenApply(history -> (int) history.stream()
                .filter(entry -> "WARN".equals(entry.getPunishmentType()) && staffUuid.equals(entry.getStaffUuid()))
                .count())
            .exceptionally(throwable -> {
                logger.warning("Error getting warns given by " + staffUuid + ": " + throwable.getMessage());
                return 0;
            });
    }
    
    
    public CompletableFuture<Integer> getMutesGiven(UUID staffUuid) {
        return historyRepository.getAllHistory()
            .thenApply(history -> (int) history.stream()
                .filter(entry -> "MUTE".equals(entry.getPunishmentType()) && staffUuid.equals(entry.getStaffUuid()))
                .count())
            .exceptionally(throwable -> {
                logger.warning("Error getting mutes given by " + staffUuid + ": " + throwable.getMessage());
                return 0;
            });
    }
    
    
    public CompletableFuture<Integer> getBansGiven(UUID staffUuid) {
        return historyRepository.getAllHistory()
            .thenApply(history -> (int) history.stream()
                .filter(entry -> "BAN".equals(entry.getPunishmentType()) && staffUuid.equals(entry.getStaffUuid()))
                .count())
            .exceptionally(throwable -> {
                logger.warning("Error getting bans given by " + staffUuid + ": " + throwable.getMessage());
                return 0;
            });
    }
    
    
    public CompletableFuture<Integer> getKicksGiven(UUID staffUuid) {
        return historyRepository.getAllHistory()
            .thenApply(history -> (int) history.stream()
                .filter(entry -> "KICK".equals(entry.getPunishmentType()) && staffUuid.equals(entry.getStaffUuid()))
                .count())
            .exceptionally(throwable -> {
                logger.warning("Error getting kicks given by " + staffUuid + ": " + throwable.getMessage());
                return 0;
            });
    }
    
    
    public CompletableFuture<String> getPlayerNote(UUID playerUuid) {
        return notesRepository.getNotesByPlayer(playerUuid)
            .thenApply(notes -> {
                if (notes != null && !notes.isEmpty()) {
                    
                    // Returns the note from the first entry in whatever order the repository
                    // returns them; no sorting happens here.
                    return notes.get(0).getNote();
                }
                // An empty list, a null list and a failed query all give null, so callers cannot
                // tell "no note" from an error.
                return null;
            })
            .exceptionally(throwable -> {
                logger.warning("Error getting note for " + playerUuid + ": " + throwable.getMessage());
                return null;
            });
    }
    
    
    public CompletableFuture<Integer> getTotalPunishments(UUID playerUuid) {
        return historyRepository.getPlayerHistory(playerUuid)
            .thenApply(history -> (int) history.stream()
                .filter(entry -> !"UNBAN".equals(entry.getPunishmentType()) && 
                               !"UNMUTE".equals(entry.getPunishmentType()))
                .count())
            .exceptionally(throwable -> {
                logger.warning("Error getting total punishments for " + playerUuid + ": " + throwable.getMessage());
                return 0;
            });
    }
    
    
    public CompletableFuture<Integer> getTotalPunishmentsGiven(UUID staffUuid) {
        return historyRepository.getAllHistory()
            .thenApply(history -> (int) history.stream()
                .filter(entry -> staffUuid.equals(entry.getStaffUuid()))
                .count())
            .exceptionally(throwable -> {
                logger.warning("Error getting total punishments given by " + staffUuid + ": " + throwable.getMessage());
                return 0;
            });
    }
}
