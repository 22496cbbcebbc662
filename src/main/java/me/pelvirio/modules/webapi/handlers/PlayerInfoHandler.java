/*
 * Serves one player's profile as JSON: stored player data, online state, known IPs, punishment
 * flags, notes, alt-limit settings, per-type punishment counts and the ten newest history entries.
 * handle takes name or uuid from the query and fetches the player through PlayerRepository. It
 * then fetches the history through HistoryRepository, and buildPlayerInfoResponse assembles the
 * text once both have arrived. Notes and the alt limit are fetched inside the builder with
 * blocking joins, and online status comes from the server's player list at build time. The request
 * flow and error statuses match PlayerHistoryHandler, without pagination.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.Note;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.HistoryRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;
import me.pelvirio.utils.IPUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerInfoHandler implements HttpHandler {
    
    /**
     * Used for logging and, while building, for reaching the notes repository, the limiter module
     * and the IP lookup.
     */
    private final WebApiModule module;
    private final PlayerRepository playerRepository;
    private final HistoryRepository historyRepository;
    
    public PlayerInfoHandler(WebApiModule module) {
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
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?name=<name> or ?uuid=<uuid>");
                return;
            }
            
            // Extract name or uuid from query parameters
            String playerName = null;
            String playerUuid = null;
            
            String[] params = query.split("&");
            for (String param : params) {
                // Only exact key=value pairs are used. Other keys, limit and offset included, are
                // ignored here, and a repeated key keeps its last value.
                String[] keyValue = param.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    
                    if ("name".equals(key)) {
                        playerName = value;
                    } else if ("uuid".equals(key)) {
                        playerUuid = value;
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
                    // A malformed uuid is answered with 400 synchronously, before any future is
                    // chained.
                    UUID uuid = UUID.fromString(playerUuid);
                    playerDataFuture = playerRepository.getPlayerByUuid(uuid);
                } catch (IllegalArgumentException e) {
                    WebApiServer.sendErrorResponse(exchange, 400, "Invalid UUID format");
                    return;
                }
            }
            
            // Process player data and get history
            playerDataFuture.thenAccept(playerData -> {
                // Runs on whichever thread completes the player lookup, possibly after handle has
                // returned. The exchange stays open until one of these callbacks answers.
                try {
                    // null means an unknown player and gets 404. A failed lookup instead goes to
                    // the outer exceptionally as 500.
                    if (playerData == null) {
                        WebApiServer.sendErrorResponse(exchange, 404, "Player not found");
                        return;
                    }
                    
                    // Get player history
                    CompletableFuture<List<HistoryEntry>> historyFuture = historyRepository.getPlayerHistory(playerData.getUuid());
                    
                    // This chain is not returned to the outer future, so only its own
                    // exceptionally sees its failures.
                    historyFuture.thenAccept(history -> {
                        try {
                            String response = buildPlayerInfoResponse(playerData, history);
                            WebApiServer.sendResponse(exchange, 200, response, "application/json");
                        } catch (IOException e) {
                            // buildPlayerInfoResponse declares no IOException, so this handles a
                            // failure of sendResponse by trying one error response, then logging.
                            try {
                                WebApiServer.sendErrorResponse(exchange, 500, "Error building response");
                            } catch (IOException ex) {
                                module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                            }
                        }
                    }).exceptionally(throwable -> {
                        try {
                            // Reached when the history lookup fails, or when the builder throws
                            // unchecked, for example from the blocking notes join.
                            WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving player history");
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                        }
                        return null;
                    });
                    
                } catch (Exception e) {
                    try {
                        // Catches exceptions raised while starting the history lookup, so the
                        // outer future completes normally.
                        WebApiServer.sendErrorResponse(exchange, 500, "Error processing request");
                    } catch (IOException ex) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                    }
                }
            }).exceptionally(throwable -> {
                try {
                    // Only failures of the player lookup itself arrive here.
                    WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving player data");
                } catch (IOException e) {
                    module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                }
                return null;
            });
            
        } catch (Exception e) {
            // Covers synchronous failures, including an IOException from one of the 400 responses
            // above. If this send throws too, the IOException leaves handle.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in PlayerInfoHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Fields are appended in a fixed order, with trailing commas managed by hand. The alt-limit
     * block must therefore stay last in the player object, since each of its branches ends without
     * a comma.
     */
    private String buildPlayerInfoResponse(PlayerData playerData, List<HistoryEntry> history) {
        StringBuilder response = new StringBuilder();
        response.append("{\n");
        
        // Player basic info
        response.append("  \"player\": {\n");
        response.append("    \"name\": \"").append(escapeJson(playerData.getPlayerName())).append("\",\n");
        response.append("    \"uuid\": \"").append(playerData.getUuid().toString()).append("\",\n");
        response.append("    \"first_seen\": ").append(playerData.getFirstSeen()).append(",\n");
        response.append("    \"last_seen\": ").append(playerData.getLastSeen()).append(",\n");
        // latest_ip comes from the stored record and is present even for offline players.
        // current_ip below is added only while the player is online.
        response.append("    \"latest_ip\": \"").append(escapeJson(playerData.getLatestIp())).append("\",\n");
        
        // Online status and current IP
        Player onlinePlayer = Bukkit.getPlayer(playerData.getUuid());
        // Bukkit.getPlayer by UUID returns null for a player who is not online. That result
        // decides both the online flag and whether current_ip is emitted at all.
        response.append("    \"online\": ").append(onlinePlayer != null).append(",\n");
        if (onlinePlayer != null) {
            response.append("    \"current_ip\": \"").append(escapeJson(IPUtils.getPlayerIp(module.getPlugin(), onlinePlayer))).append("\",\n");
        }
        
        // IP addresses
        response.append("    \"ip_addresses\": [\n");
        // Each IP is escaped and quoted. Commas go only between elements, so an empty list yields
        // an empty array.
        List<String> ipAddresses = playerData.getIpArray();
        for (int i = 0; i < ipAddresses.size(); i++) {
            response.append("      \"").append(escapeJson(ipAddresses.get(i))).append("\"");
            if (i < ipAddresses.size() - 1) {
                response.append(",");
            }
            response.append("\n");
        }
        response.append("    ],\n");
        
        // Punishment status
        response.append("    \"banned\": ").append(playerData.isBanned()).append(",\n");
        response.append("    \"ip_banned\": ").append(playerData.isIpBanned()).append(",\n");
        response.append("    \"muted\": ").append(playerData.isMuted()).append(",\n");
        response.append("    \"ip_muted\": ").append(playerData.isIpMuted()).append(",\n");
        
        // Active case
        if (playerData.getActiveCase() != null) {
            // The key is omitted entirely when there is no active case, rather than written as
            // null.
            response.append("    \"active_case_id\": \"").append(playerData.getActiveCase()).append("\",\n");
        }
        
        // Notes, as the notes repository keeps them (newest first)
        List<Note> notes = module.getPlugin().getDatabaseManager().getNotesRepository().getNotesByPlayer(playerData.getUuid()).join();
        // The notes list comes from a blocking join. If that lookup fails, the exception leaves
        // the builder and ends as a 500 from the history callback. The same list also feeds the
        // notes count in statistics.
        response.append("    \"notes\": [");
        for (int i = 0; i < notes.size(); i++) {
            Note note = notes.get(i);
            // Each note object is written on one line and separated from the previous one by a
            // comma and space. id and timestamp are written unquoted.
            response.append(i > 0 ? ", " : "").append("{\"id\": ").append(note.getId())
                    .append(", \"note\": \"").append(escapeJson(note.getNote()))
                    .append("\", \"staff\": \"").append(escapeJson(note.getStaffName()))
                    .append("\", \"timestamp\": ").append(note.getTimestamp()).append("}");
        }
        response.append("],\n");
        
        // Custom alt limit info
        try {
            // join blocks until the limiter's repository answers. Any exception from it, or from
            // reaching the limiter module, is caught below, so the profile is still returned.
            Integer customAltLimit = module.getPlugin().getLimiterModule()
                .getAltLimitRepository().getAltLimit(playerData.getUuid()).join();
            // default_alt_limit appears only when no custom limit is reported, both here and in
            // the catch. The repository answers -2 when no custom limit is stored.
            if (customAltLimit != null && customAltLimit != -2) {
                response.append("    \"custom_alt_limit\": ").append(customAltLimit).append(",\n");
                response.append("    \"has_custom_alt_limit\": true\n");
            } else {
                response.append("    \"custom_alt_limit\": null,\n");
                response.append("    \"has_custom_alt_limit\": false,\n");
                // In both fallback paths, the default comes from the limiter configuration at
                // request time. It is the last field of the object, so no comma follows it.
                response.append("    \"default_alt_limit\": ").append(module.getPlugin().getLimiterModule().getConfig().getDefaultMaxAlts()).append("\n");
            }
        } catch (Exception e) {
            // Lookup failed, report the default limit
            response.append("    \"custom_alt_limit\": null,\n");
            response.append("    \"has_custom_alt_limit\": false,\n");
            response.append("    \"default_alt_limit\": ").append(module.getPlugin().getLimiterModule().getConfig().getDefaultMaxAlts()).append("\n");
        }
        
        response.append("  },\n");
        
        // History statistics
        response.append("  \"statistics\": {\n");
        // Counts history entries of every type. bans, mutes and kicks count only their exact type
        // strings, so those three need not add up to this total.
        response.append("    \"total_punishments\": ").append(history.size()).append(",\n");
        
        long banCount = history.stream().filter(h -> "BAN".equals(h.getPunishmentType())).count();
        long muteCount = history.stream().filter(h -> "MUTE".equals(h.getPunishmentType())).count();
        long kickCount = history.stream().filter(h -> "KICK".equals(h.getPunishmentType())).count();
        // Taken from the notes list above, so it always equals the length of the notes array.
        long noteCount = notes.size();
        
        response.append("    \"bans\": ").append(banCount).append(",\n");
        response.append("    \"mutes\": ").append(muteCount).append(",\n");
        response.append("    \"kicks\": ").append(kickCount).append(",\n");
        response.append("    \"notes\": ").append(noteCount).append("\n");
        response.append("  },\n");
        
        // Recent history (newest 10 entries)
        response.append("  \"recent_history\": [\n");
        // Sorts by timestamp, newest first, and keeps at most 10. With 3 entries in the history,
        // all 3 are emitted. Long.compare orders the longs without subtracting them.
        List<HistoryEntry> recentHistory = history.stream()
                .sorted((h1, h2) -> Long.compare(h2.getTimestamp(), h1.getTimestamp()))
                .limit(10)
                .toList();
        
        for (int i = 0; i < recentHistory.size(); i++) {
            HistoryEntry entry = recentHistory.get(i);
            response.append("    {\n");
            response.append("      \"case_id\": \"").append(entry.getCaseId()).append("\",\n");
            response.append("      \"type\": \"").append(entry.getPunishmentType()).append("\",\n");
            response.append("      \"reason\": \"").append(escapeJson(entry.getReason())).append("\",\n");
            // Unlike PlayerHistoryHandler, entries here use the key staff and carry no staff_uuid,
            // active or additional_data fields.
            response.append("      \"staff\": \"").append(escapeJson(entry.getStaffName())).append("\",\n");
            response.append("      \"timestamp\": ").append(entry.getTimestamp()).append(",\n");
            response.append("      \"duration\": ").append(entry.getDuration()).append("\n");
            response.append("    }");
            
            // A comma goes between entries but not after the last one, which keeps the array valid
            // JSON when it is empty or has one entry.
            if (i < recentHistory.size() - 1) {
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
        // Backslashes are doubled before the other replacements, so the backslashes those
        // replacements insert are not doubled again.
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
}
