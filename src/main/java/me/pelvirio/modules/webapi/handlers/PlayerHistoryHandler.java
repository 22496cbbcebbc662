/*
 * Serves a player's punishment history as JSON over the JDK HTTP server. handle reads name, uuid,
 * limit and offset from the query string and looks the player up through PlayerRepository. It then
 * fetches that player's history through HistoryRepository, and buildHistoryResponse formats player
 * info, pagination numbers, per-type counts and one page of entries. Both lookups are
 * asynchronous: handle returns once the first future is chained, and the response is written later
 * from the future callbacks. Each callback sends its own error status when it fails.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

public class PlayerHistoryHandler implements HttpHandler {
    
    /**
     * Kept for plugin access after construction: logging, and the notes repository queried while
     * statistics are built.
     */
    private final WebApiModule module;
    private final PlayerRepository playerRepository;
    private final HistoryRepository historyRepository;
    
    public PlayerHistoryHandler(WebApiModule module) {
        this.module = module;
        // Both repositories are resolved once here, so the database manager must already provide
        // them when the handler is constructed.
        this.playerRepository = module.getPlugin().getDatabaseManager().getPlayerRepository();
        this.historyRepository = module.getPlugin().getDatabaseManager().getHistoryRepository();
    }
    
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getQuery();
            // An absent or empty query is rejected before any parsing, with the same 400 wording
            // as a query that lacks both name and uuid.
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?name=<name> or ?uuid=<uuid>");
                return;
            }
            
            String playerName = null;
            String playerUuid = null;
            int limit = 50; // Default limit
            int offset = 0; // Default offset
            
            // Parse query parameters
            String[] params = query.split("&");
            for (String param : params) {
                // Only exact key=value pairs are used. A bare key, an empty value, or a value
                // containing another '=' splits into something other than two parts and is
                // ignored. A repeated key overwrites its earlier value, so the last one wins.
                String[] keyValue = param.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    
                    if ("name".equals(key)) {
                        playerName = value;
                    } else if ("uuid".equals(key)) {
                        playerUuid = value;
                    } else if ("limit".equals(key)) {
                        try {
                            // Out-of-range numbers are clamped, not rejected: limit=500 becomes
                            // 100, and limit=0 or -3 becomes 1. A non-numeric value throws before
                            // assignment, so limit keeps what it held: the default 50, or an
                            // earlier valid limit parameter.
                            limit = Integer.parseInt(value);
                            if (limit > 100) limit = 100; // Max limit
                            if (limit < 1) limit = 1; // Min limit
                        } catch (NumberFormatException e) {
                            // Use default if invalid
                        }
                    } else if ("offset".equals(key)) {
                        try {
                            // There is no upper bound on offset. An offset past the end of the
                            // history just yields an empty page in buildHistoryResponse.
                            offset = Integer.parseInt(value);
                            if (offset < 0) offset = 0; // Min offset
                        } catch (NumberFormatException e) {
                            // Use default if invalid
                        }
                    }
                }
            }
            
            if (playerName == null && playerUuid == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameter. Use ?name=<name> or ?uuid=<uuid>");
                return;
            }
            
            // Get player data
            CompletableFuture<PlayerData> playerDataFuture;
            // When both name and uuid are given, name wins and the uuid is never parsed or
            // checked.
            if (playerName != null) {
                playerDataFuture = playerRepository.getPlayerByName(playerName);
            } else {
                try {
                    // A malformed uuid is answered with 400 right here, synchronously, before any
                    // future exists.
                    UUID uuid = UUID.fromString(playerUuid);
                    playerDataFuture = playerRepository.getPlayerByUuid(uuid);
                } catch (IllegalArgumentException e) {
                    WebApiServer.sendErrorResponse(exchange, 400, "Invalid UUID format");
                    return;
                }
            }
            
            // Process player data and get history
            final int finalLimit = limit;
            final int finalOffset = offset;
            // Runs on whichever thread completes the player lookup, possibly after handle has
            // returned. The exchange stays open until one of these callbacks writes a response.
            playerDataFuture.thenAccept(playerData -> {
                try {
                    // A lookup that completes with null means an unknown player and gets 404. A
                    // lookup that fails instead reaches the outer exceptionally and gets 500.
                    if (playerData == null) {
                        WebApiServer.sendErrorResponse(exchange, 404, "Player not found");
                        return;
                    }
                    
                    // Get player history
                    CompletableFuture<List<HistoryEntry>> historyFuture = historyRepository.getPlayerHistory(playerData.getUuid());
                    
                    // This inner chain is not returned to the outer future, so its failures are
                    // handled only by its own exceptionally and never reach the outer one.
                    historyFuture.thenAccept(history -> {
                        try {
                            String response = buildHistoryResponse(playerData, history, finalLimit, finalOffset);
                            WebApiServer.sendResponse(exchange, 200, response, "application/json");
                        } catch (IOException e) {
                            try {
                                WebApiServer.sendErrorResponse(exchange, 500, "Error building response");
                            } catch (IOException ex) {
                                module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                            }
                        }
                    }).exceptionally(throwable -> {
                        // Reached when the history lookup fails, or when the callback above throws
                        // an unchecked exception, such as the CompletionException from the notes
                        // join in buildHistoryResponse.
                        try {
                            WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving player history");
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                        }
                        return null;
                    });
                    
                } catch (Exception e) {
                    try {
                        // Catches exceptions thrown while starting the history lookup, so the
                        // outer future still completes normally and its exceptionally is not
                        // triggered.
                        WebApiServer.sendErrorResponse(exchange, 500, "Error processing request");
                    } catch (IOException ex) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                    }
                }
            }).exceptionally(throwable -> {
                try {
                    // Only failures of the player lookup itself land here, because the callback
                    // above catches its own exceptions.
                    WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving player data");
                } catch (IOException e) {
                    module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                }
                return null;
            });
            
        } catch (Exception e) {
            // Covers synchronous failures during parsing or while starting the player lookup,
            // including an IOException from one of the 400 responses above. If this send also
            // throws, the IOException leaves handle, as its signature allows.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in PlayerHistoryHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Statistics are computed over the whole history, while the history array holds only the
     * requested page.
     */
    private String buildHistoryResponse(PlayerData playerData, List<HistoryEntry> history, int limit, int offset) {
        StringBuilder response = new StringBuilder();
        response.append("{\n");
        
        // Player basic info
        response.append("  \"player\": {\n");
        response.append("    \"name\": \"").append(escapeJson(playerData.getPlayerName())).append("\",\n");
        response.append("    \"uuid\": \"").append(playerData.getUuid().toString()).append("\",\n");
        response.append("    \"first_seen\": ").append(playerData.getFirstSeen()).append(",\n");
        response.append("    \"last_seen\": ").append(playerData.getLastSeen()).append("\n");
        response.append("  },\n");
        
        // Pagination info
        response.append("  \"pagination\": {\n");
        // total_entries is the size of the full history, independent of limit and offset.
        response.append("    \"total_entries\": ").append(history.size()).append(",\n");
        response.append("    \"limit\": ").append(limit).append(",\n");
        response.append("    \"offset\": ").append(offset).append(",\n");
        // Matches the number of entries the loop below emits. With 7 entries, offset 5 and limit
        // 50, it is min(50, 2) = 2. With offset 10, the inner max turns 7 - 10 = -3 into 0.
        response.append("    \"returned_entries\": ").append(Math.min(limit, Math.max(0, history.size() - offset))).append("\n");
        response.append("  },\n");
        
        // History statistics
        response.append("  \"statistics\": {\n");
        // Entries whose type is anything other than these three strings are counted in none of the
        // fields.
        long banCount = history.stream().filter(h -> "BAN".equals(h.getPunishmentType())).count();
        long muteCount = history.stream().filter(h -> "MUTE".equals(h.getPunishmentType())).count();
        long kickCount = history.stream().filter(h -> "KICK".equals(h.getPunishmentType())).count();
        // join blocks the callback thread until the notes lookup finishes. If that lookup fails,
        // the CompletionException propagates out of the history callback and ends in its 500
        // response.
        long noteCount = module.getPlugin().getDatabaseManager().getNotesRepository().getNotesByPlayer(playerData.getUuid()).join().size();
        
        response.append("    \"bans\": ").append(banCount).append(",\n");
        response.append("    \"mutes\": ").append(muteCount).append(",\n");
        response.append("    \"kicks\": ").append(kickCount).append(",\n");
        response.append("    \"notes\": ").append(noteCount).append("\n");
        response.append("  },\n");
        
        // History entries
        response.append("  \"history\": [\n");
        
        // Sort history by timestamp (newest first)
        List<HistoryEntry> sortedHistory = history.stream()
                .sorted((h1, h2) -> Long.compare(h2.getTimestamp(), h1.getTimestamp()))
                .toList();
        
        // Apply pagination
        int startIndex = Math.min(offset, sortedHistory.size());
        // Both bounds are clamped to the list size, so get(i) stays in range. With 7 entries,
        // offset 5 and limit 50, the page runs from 5 to 7. With offset 10 it runs from 7 to 7,
        // giving an empty array.
        int endIndex = Math.min(startIndex + limit, sortedHistory.size());
        
        for (int i = startIndex; i < endIndex; i++) {
            HistoryEntry entry = sortedHistory.get(i);
            
            response.append("    {\n");
            response.append("      \"case_id\": \"").append(entry.getCaseId()).append("\",\n");
            response.append("      \"type\": \"").append(entry.getPunishmentType()).append("\",\n");
            response.append("      \"reason\": \"").append(escapeJson(entry.getReason())).append("\",\n");
            response.append("      \"staff_name\": \"").append(escapeJson(entry.getStaffName())).append("\",\n");
            response.append("      \"staff_uuid\": \"").append(entry.getStaffUuid().toString()).append("\",\n");
            response.append("      \"timestamp\": ").append(entry.getTimestamp()).append(",\n");
            response.append("      \"duration\": ").append(entry.getDuration()).append(",\n");
            response.append("      \"active\": ").append(entry.isActive()).append(",\n");
            response.append("      \"additional_data\": \"").append(escapeJson(entry.getAdditionalData())).append("\"\n");
            response.append("    }");
            
            // A comma follows every entry except the last, so the array stays valid JSON,
            // including the empty case where the loop never runs.
            if (i < endIndex - 1) {
                response.append(",");
            }
            response.append("\n");
        }
        
        response.append("  ]\n");
        response.append("}");
        
        return response.toString();
    }
    
    private String escapeJson(String str) {
        // null becomes an empty string, so missing text appears as an empty JSON string rather
        // than null.
        if (str == null) return "";
        // Backslashes are doubled first. Doing that later would also double the backslashes
        // inserted by the quote and control-character replacements.
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
}
