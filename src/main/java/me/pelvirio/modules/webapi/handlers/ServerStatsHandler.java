/*
 * Answers an HTTP request with a JSON summary of the server, its registered players and its
 * punishment history. handle starts two asynchronous repository loads and waits for both with
 * allOf. buildStatsResponse then combines the two lists with live Bukkit server figures into
 * hand-written JSON, which is sent as a 200. A failure in either load or while building the body
 * becomes a 500, and a failure to send that error is only logged. The exchange is answered from
 * the future chain, so the reply may be written after handle has returned.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

import org.bukkit.Bukkit;

public class ServerStatsHandler implements HttpHandler {
    private final WebApiModule module;
    /**
     * Both repositories are looked up once at construction, so the database manager must already
     * be available when this handler is built.
     */
    private final PlayerRepository playerRepository;
    private final HistoryRepository historyRepository;

    public ServerStatsHandler(WebApiModule module) {
        this.module = module;
        this.playerRepository = module.getPlugin().getDatabaseManager().getPlayerRepository();
        this.historyRepository = module.getPlugin().getDatabaseManager().getHistoryRepository();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Get all players and history
            CompletableFuture<List<PlayerData>> playersFuture = playerRepository.getAllPlayers();
            CompletableFuture<List<HistoryEntry>> historyFuture = historyRepository.getAllHistory();
            
            // allOf completes only when both loads finish; if either load fails, thenAccept is
            // skipped and the exceptionally stage sends the generic retrieval error instead.
            CompletableFuture.allOf(playersFuture, historyFuture)
                .thenAccept(v -> {
                    try {
                        // These joins do not wait, because allOf finishing normally means both
                        // futures have already completed.
                        List<PlayerData> players = playersFuture.join();
                        List<HistoryEntry> history = historyFuture.join();
                        
                        // Generate statistics response
                        String response = buildStatsResponse(players, history);
                        WebApiServer.sendResponse(exchange, 200, response, "application/json");
                        
                    } catch (IOException e) {
                        try {
                            WebApiServer.sendErrorResponse(exchange, 500, "Error building response");
                        } catch (IOException ex) {
                            module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                        }
                    }
                })
                .exceptionally(throwable -> {
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving server statistics");
                    } catch (IOException e) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                    }
                    return null;
                });
                
        } catch (Exception e) {
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in ServerStatsHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the body by string appends with two-space indentation, appending numbers and booleans
     * bare and passing free-text fields through escapeJson. Counts come from the full lists, so
     * empty lists give zero counts and an empty recent_activity array.
     */
    private String buildStatsResponse(List<PlayerData> players, List<HistoryEntry> history) {
        StringBuilder response = new StringBuilder();
        response.append("{\n");
        response.append("  \"server\": {\n");
        response.append("    \"name\": \"Zenith Mod Server\",\n");
        response.append("    \"version\": \"").append(escapeJson(Bukkit.getVersion())).append("\",\n");
        response.append("    \"bukkit_version\": \"").append(escapeJson(Bukkit.getBukkitVersion())).append("\",\n");
        // These figures are read live from Bukkit at build time, not from the database.
        response.append("    \"online_players\": ").append(Bukkit.getOnlinePlayers().size()).append(",\n");
        response.append("    \"max_players\": ").append(Bukkit.getMaxPlayers()).append("\n");
        response.append("  },\n");
        response.append("  \"players\": {\n");
        response.append("    \"total_registered\": ").append(players.size()).append(",\n");
        response.append("    \"currently_online\": ").append(Bukkit.getOnlinePlayers().size()).append(",\n");
        
        // Count banned/muted players
        long bannedCount = players.stream().filter(PlayerData::isBanned).count();
        long mutedCount = players.stream().filter(PlayerData::isMuted).count();
        long ipBannedCount = players.stream().filter(PlayerData::isIpBanned).count();
        long ipMutedCount = players.stream().filter(PlayerData::isIpMuted).count();
        
        response.append("    \"banned\": ").append(bannedCount).append(",\n");
        response.append("    \"muted\": ").append(mutedCount).append(",\n");
        response.append("    \"ip_banned\": ").append(ipBannedCount).append(",\n");
        response.append("    \"ip_muted\": ").append(ipMutedCount).append("\n");
        response.append("  },\n");
        response.append("  \"punishments\": {\n");
        response.append("    \"total_entries\": ").append(history.size()).append(",\n");
        
        // Count by type
        long banCount = history.stream().filter(h -> "BAN".equals(h.getPunishmentType())).count();
        long muteCount = history.stream().filter(h -> "MUTE".equals(h.getPunishmentType())).count();
        long kickCount = history.stream().filter(h -> "KICK".equals(h.getPunishmentType())).count();
        // Every note, as the notes repository keeps them (an empty search matches all)
        long noteCount = module.getPlugin().getDatabaseManager().getNotesRepository().searchNotesByContent("").join().size();
        // This counts active entries of every type, not only bans and mutes.
        long activeCount = history.stream().filter(HistoryEntry::isActive).count();
        
        response.append("    \"bans\": ").append(banCount).append(",\n");
        response.append("    \"mutes\": ").append(muteCount).append(",\n");
        response.append("    \"kicks\": ").append(kickCount).append(",\n");
        response.append("    \"notes\": ").append(noteCount).append(",\n");
        response.append("    \"active_punishments\": ").append(activeCount).append("\n");
        response.append("  },\n");
        response.append("  \"recent_activity\": [\n");
        
        // Show recent history (last 10)
        List<HistoryEntry> recentHistory = history.stream()
            .sorted((h1, h2) -> Long.compare(h2.getTimestamp(), h1.getTimestamp()))
            .limit(10)
            .toList();
            
        for (int i = 0; i < recentHistory.size(); i++) {
            HistoryEntry entry = recentHistory.get(i);
            response.append("    {\n");
            response.append("      \"case_id\": \"").append(entry.getCaseId()).append("\",\n");
            response.append("      \"type\": \"").append(entry.getPunishmentType()).append("\",\n");
            response.append("      \"target_name\": \"").append(escapeJson(entry.getTargetName())).append("\",\n");
            response.append("      \"staff_name\": \"").append(escapeJson(entry.getStaffName())).append("\",\n");
            response.append("      \"reason\": \"").append(escapeJson(entry.getReason())).append("\",\n");
            response.append("      \"timestamp\": ").append(entry.getTimestamp()).append(",\n");
            response.append("      \"active\": ").append(entry.isActive()).append("\n");
            response.append("    }");
            // A comma follows every object except the last, which keeps the array valid JSON; with
            // no entries the loop adds nothing.
            if (i < recentHistory.size() - 1) {
                response.append(",");
            }
            response.append("\n");
        }
        
        response.append("  ]\n");
        response.append("}");
        return response.toString();
    }

    /**
     * Backslashes are escaped first so that the backslashes added for quotes and control
     * characters are not doubled again; null becomes an empty string, and only these five
     * characters are changed.
     */
    private String escapeJson(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
}
