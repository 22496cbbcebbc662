/*
 * Answers a request carrying ip=<address> with a JSON report on the accounts recorded for that
 * address. The query is parsed for the address, and the player repository is asked for matching
 * accounts. Only when at least one account exists is a history lookup for the same address
 * chained. buildIpResponse then writes the players, punishment and note counts, and the ten newest
 * history entries as text. Each asynchronous stage has its own catch or exceptionally handler that
 * turns a failure into a 500 reply, and the request method is not checked.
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

public class IpLookupHandler implements HttpHandler {
    private final WebApiModule module;
    /**
     * Both repositories are taken from the plugin's database manager once, at construction, so
     * that manager must already be set up when the handler is built.
     */
    private final PlayerRepository playerRepository;
    private final HistoryRepository historyRepository;

    public IpLookupHandler(WebApiModule module) {
        this.module = module;
        this.playerRepository = module.getPlugin().getDatabaseManager().getPlayerRepository();
        this.historyRepository = module.getPlugin().getDatabaseManager().getHistoryRepository();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // getQuery returns the percent-decoded query, and the pairs are split and used with no
            // further decoding.
            String query = exchange.getRequestURI().getQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?ip=<ip_address>");
                return;
            }

            String ipAddress = null;
            String[] params = query.split("&");
            for (String param : params) {
                // With no split limit, a pair holding a second '=' splits into three parts and is
                // skipped; for example, ip=a=b leaves ipAddress unset. If ip appears twice, the
                // later value wins.
                String[] keyValue = param.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    
                    if ("ip".equals(key)) {
                        ipAddress = value;
                    }
                }
            }

            if (ipAddress == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameter. Use ?ip=<ip_address>");
                return;
            }

            // This is a final copy of the address for the lambdas below, which may only capture
            // effectively final locals.
            final String finalIpAddress = ipAddress;
            CompletableFuture<List<PlayerData>> playersFuture = playerRepository.getPlayersByIp(finalIpAddress);

            // The callback runs on whatever thread completes the future, usually after handle has
            // returned, so the exchange is answered from there.
            playersFuture.thenAccept(players -> {
                try {
                    // A null or empty list ends the request with 404, and the history lookup never
                    // starts.
                    if (players == null || players.isEmpty()) {
                        WebApiServer.sendErrorResponse(exchange, 404, "No players found with this IP address");
                        return;
                    }

                    // History is fetched by address, not per account, so the statistics and
                    // recent_history cover entries linked to this IP.
                    CompletableFuture<List<HistoryEntry>> historyFuture = historyRepository.getHistoryByIp(finalIpAddress);
                    historyFuture.thenAccept(history -> {
                        try {
                            String response = buildIpResponse(finalIpAddress, players, history);
                            WebApiServer.sendResponse(exchange, 200, response, "application/json");
                        } catch (IOException e) {
                            try {
                                WebApiServer.sendErrorResponse(exchange, 500, "Error building response");
                            } catch (IOException ex) {
                                module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                            }
                        }
                    }).exceptionally(throwable -> {
                        // exceptionally also sees runtime exceptions thrown inside the success
                        // callback above, not just a failed history future, and both get the same
                        // 500.
                        try {
                            WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving IP history");
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                        }
                        return null;
                    });

                } catch (Exception e) {
                    // This reaches failures thrown while the history lookup is started, before its
                    // future exists.
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Error processing request");
                    } catch (IOException ex) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                    }
                }
            }).exceptionally(throwable -> {
                // This handles a failed player lookup and any runtime exception that escapes the
                // outer callback.
                try {
                    WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving players with this IP");
                } catch (IOException e) {
                    module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                }
                return null;
            });

        } catch (Exception e) {
            // Only errors raised before the asynchronous chain starts land here; errors inside the
            // chain go to that chain's own handlers.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in IpLookupHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the JSON by hand with string appends. Commas go only between array elements, so an
     * empty history list yields an empty recent_history array and zero counts. Calling this needs
     * non-null players and history lists.
     */
    private String buildIpResponse(String ipAddress, List<PlayerData> players, List<HistoryEntry> history) {
        StringBuilder response = new StringBuilder();
        response.append("{\n");
        response.append("  \"ip_address\": \"").append(escapeJson(ipAddress)).append("\",\n");
        response.append("  \"players\": [\n");
        
        for (int i = 0; i < players.size(); i++) {
            PlayerData player = players.get(i);
            response.append("    {\n");
            response.append("      \"name\": \"").append(escapeJson(player.getPlayerName())).append("\",\n");
            response.append("      \"uuid\": \"").append(player.getUuid().toString()).append("\",\n");
            response.append("      \"first_seen\": ").append(player.getFirstSeen()).append(",\n");
            response.append("      \"last_seen\": ").append(player.getLastSeen()).append(",\n");
            response.append("      \"banned\": ").append(player.isBanned()).append(",\n");
            response.append("      \"muted\": ").append(player.isMuted()).append(",\n");
            // active_case is quoted when present and written as the JSON literal null when absent.
            response.append("      \"active_case\": ").append(player.getActiveCase() != null ? "\"" + player.getActiveCase() + "\"" : "null").append("\n");
            response.append("    }");
            // Every element gets a trailing comma except the last; with three players, indexes 0
            // and 1 get one and index 2 does not.
            if (i < players.size() - 1) {
                response.append(",");
            }
            response.append("\n");
        }
        
        response.append("  ],\n");
        response.append("  \"statistics\": {\n");
        response.append("    \"total_players\": ").append(players.size()).append(",\n");
        response.append("    \"total_history_entries\": ").append(history.size()).append(",\n");
        
        // Types are matched against the exact strings BAN, MUTE and KICK. Any other type counts
        // only toward total_history_entries.
        long banCount = history.stream().filter(h -> "BAN".equals(h.getPunishmentType())).count();
        long muteCount = history.stream().filter(h -> "MUTE".equals(h.getPunishmentType())).count();
        long kickCount = history.stream().filter(h -> "KICK".equals(h.getPunishmentType())).count();
        // Notes of every account on the address, as the notes repository keeps them
        long noteCount = players.stream().mapToLong(p -> module.getPlugin().getDatabaseManager().getNotesRepository()
                .getNotesByPlayer(p.getUuid()).join().size()).sum();
        
        // The counts are longs from stream count(), written as bare JSON numbers.
        response.append("    \"bans\": ").append(banCount).append(",\n");
        response.append("    \"mutes\": ").append(muteCount).append(",\n");
        response.append("    \"kicks\": ").append(kickCount).append(",\n");
        response.append("    \"notes\": ").append(noteCount).append("\n");
        response.append("  },\n");
        
        response.append("  \"recent_history\": [\n");
        
        // The comparator puts h2 before h1, so larger timestamps come first. limit then keeps at
        // most ten entries; with four entries, all four are kept, newest first.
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
            // timestamp and duration are written as bare numbers straight from the entry.
            response.append("      \"duration\": ").append(entry.getDuration()).append("\n");
            response.append("    }");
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
     * Backslashes are replaced first so that the backslashes added for quotes, newlines, carriage
     * returns and tabs are not doubled again. A null input becomes an empty string, so a missing
     * name is written as "".
     */
    private String escapeJson(String str) {
        if (str == null) {
            return "";
        }
        return str.replace("\\", "\\\\")
                 .replace("\"", "\\\"")
                 .replace("\n", "\\n")
                 .replace("\r", "\\r")
                 .replace("\t", "\\t");
    }
}
