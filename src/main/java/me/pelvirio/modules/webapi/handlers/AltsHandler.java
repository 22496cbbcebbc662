/*
 * Serves a JSON report of other accounts that share IP addresses with one player. handle reads
 * name or uuid, plus optional limit and threshold, from the query and looks the player up through
 * the repository. It then loads every player and passes both to buildAltsResponse, which groups
 * the others by shared IP, scores each one, collapses duplicates, sorts and trims the list. Both
 * lookups are asynchronous, so handle returns before the reply is written and the exchange is
 * answered from the future callbacks, where each stage sends its own 500 on failure.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

public class AltsHandler implements HttpHandler {
    private final WebApiModule module;
    /**
     * Fetched once in the constructor and reused for both lookups of every request.
     */
    private final PlayerRepository playerRepository;

    public AltsHandler(WebApiModule module) {
        this.module = module;
        this.playerRepository = module.getPlugin().getDatabaseManager().getPlayerRepository();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // getQuery yields the already percent-decoded query, so values are used as-is below.
            String query = exchange.getRequestURI().getQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400,
                        "Missing query parameters. Use ?name=<name> or ?uuid=<uuid>");
                return;
            }

            String playerName = null;
            String playerUuid = null;
            // Defaults used when limit or threshold is absent, malformed or non-numeric.
            int limitValue = 50;
            int thresholdValue = 1;

            String[] params = query.split("&");
            for (String param : params) {
                // Only pairs that split into exactly two parts count, so "name=" or "a=b=c" is
                // skipped; a key given twice keeps its last value.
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
                            limitValue = Integer.parseInt(value);
                            // Clamped into 1..100, e.g. limit=500 becomes 100, limit=0 becomes 1
                            // and limit=abc stays 50.
                            if (limitValue > 100)
                                limitValue = 100; // Cap at 100
                            if (limitValue < 1)
                                limitValue = 1; // Minimum 1
                        } catch (NumberFormatException e) {
                            // Keep default
                        }
                    } else if ("threshold".equals(key)) {
                        try {
                            thresholdValue = Integer.parseInt(value);
                            // Only a floor of 1, no ceiling; a threshold larger than every
                            // shared-IP group leaves the alts list empty.
                            if (thresholdValue < 1)
                                thresholdValue = 1; // Minimum 1
                        } catch (NumberFormatException e) {
                            // Keep default
                        }
                    }
                }
            }

            // Effectively final copies so the asynchronous lambdas below can capture them.
            final int limit = limitValue;
            final int threshold = thresholdValue;

            if (playerName == null && playerUuid == null) {
                WebApiServer.sendErrorResponse(exchange, 400,
                        "Missing required parameter. Use ?name=<name> or ?uuid=<uuid>");
                return;
            }

            CompletableFuture<PlayerData> playerDataFuture;
            // When both are supplied, name takes precedence and uuid is ignored.
            if (playerName != null) {
                playerDataFuture = playerRepository.getPlayerByName(playerName);
            } else {
                try {
                    // A malformed UUID is answered with 400 before any database call.
                    UUID uuid = UUID.fromString(playerUuid);
                    playerDataFuture = playerRepository.getPlayerByUuid(uuid);
                } catch (IllegalArgumentException e) {
                    WebApiServer.sendErrorResponse(exchange, 400, "Invalid UUID format");
                    return;
                }
            }

            // Two chained lookups: first the target player, then the full player list; the HTTP
            // reply is sent from inside these callbacks, not from handle.
            playerDataFuture
                    .thenAccept(playerData -> {
                        try {
                            if (playerData == null) {
                                WebApiServer.sendErrorResponse(exchange, 404, "Player not found");
                                return;
                            }

                            // Get all players and find alternate accounts
                            CompletableFuture<List<PlayerData>> allPlayersFuture = playerRepository.getAllPlayers();
                            // The whole player table is loaded and scanned in memory for every
                            // request.
                            allPlayersFuture
                                    .thenAccept(allPlayers -> {
                                        try {
                                            // Only IOException, which comes from sending, is
                                            // caught here; a runtime exception while building the
                                            // body escapes this lambda and reaches the
                                            // exceptionally below as a 500.
                                            String response = buildAltsResponse(playerData, allPlayers, limit,
                                                    threshold);
                                            WebApiServer.sendResponse(exchange, 200, response, "application/json");
                                        } catch (IOException e) {
                                            try {
                                                WebApiServer.sendErrorResponse(exchange, 500,
                                                        "Error building response");
                                            } catch (IOException ex) {
                                                module.getPlugin().getLogger().severe(
                                                        "Error sending error response: " + ex.getMessage());
                                            }
                                        }
                                    })
                                    .exceptionally(throwable -> {
                                        try {
                                            WebApiServer.sendErrorResponse(exchange, 500,
                                                    "Error retrieving player data");
                                        } catch (IOException e) {
                                            module.getPlugin().getLogger()
                                                    .severe("Error sending error response: " + e.getMessage());
                                        }
                                        // exceptionally needs a return value to complete the
                                        // stage; it is not used.
                                        return null;
                                    });
                        } catch (Exception e) {
                            // Covers failures while starting the second lookup, such as
                            // getAllPlayers throwing synchronously.
                            try {
                                WebApiServer.sendErrorResponse(exchange, 500, "Error processing request");
                            } catch (IOException ex) {
                                module.getPlugin().getLogger()
                                        .severe("Error sending error response: " + ex.getMessage());
                            }
                        }
                    })
                    .exceptionally(throwable -> {
                        // Reached when the first lookup completes exceptionally, since the
                        // callback above catches its own exceptions.
                        try {
                            WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving player data");
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                        }
                        return null;
                    });

        } catch (Exception e) {
            // Handles synchronous failures during parsing; the error is sent before logging, so if
            // this send throws, the IOException leaves handle and the log lines are skipped.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in AltsHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Builds the JSON by hand: target block, then statistics, then the alts array. Other players
     * are grouped by every IP they share with the target, each group with at least threshold
     * entries yields scored entries, and the entries are reduced to one per UUID, sorted by
     * confidence and cut to limit.
     */
    private String buildAltsResponse(PlayerData targetPlayer, List<PlayerData> allPlayers, int limit, int threshold) {
        StringBuilder response = new StringBuilder();
        response.append("{\n");
        response.append("  \"target_player\": {\n");
        response.append("    \"name\": \"").append(escapeJson(targetPlayer.getPlayerName())).append("\",\n");
        response.append("    \"uuid\": \"").append(targetPlayer.getUuid().toString()).append("\",\n");
        response.append("    \"latest_ip\": \"").append(escapeJson(targetPlayer.getLatestIp())).append("\",\n");
        response.append("    \"ip_count\": ").append(targetPlayer.getIpArray().size()).append("\n");
        response.append("  },\n");

        // Find alternate accounts based on IP overlap
        Map<String, List<PlayerData>> ipGroups = new HashMap<>();

        // Group players by their IPs
        for (PlayerData player : allPlayers) {
            // The target is matched by UUID so it never counts as its own alt.
            if (player.getUuid().equals(targetPlayer.getUuid()))
                continue; // Skip self

            // Check if they share the latest IP with target player
            if (targetPlayer.getLatestIp().equals(player.getLatestIp())) {
                // Groups are keyed by IP string; this adds players whose latest IP equals the
                // target's latest IP.
                ipGroups.computeIfAbsent(player.getLatestIp(), k -> new ArrayList<>()).add(player);
            }

            // Check IP array matches
            for (String targetIp : targetPlayer.getIpArray()) {
                // Each target IP also present in the other player's list adds them to that IP's
                // group, so one player can join several groups, and can enter the latest-IP group
                // twice when that IP is also in the target's list.
                if (player.getIpArray().contains(targetIp)) {
                    ipGroups.computeIfAbsent(targetIp, k -> new ArrayList<>()).add(player);
                }
            }
        }

        // Filter out groups with too few members and calculate confidence
        List<AltAccount> alts = new ArrayList<>();
        for (Map.Entry<String, List<PlayerData>> entry : ipGroups.entrySet()) {
            String sharedIp = entry.getKey();
            List<PlayerData> players = entry.getValue();

            // Group size is compared to the threshold, e.g. threshold=2 drops an IP that only one
            // other entry shares.
            if (players.size() >= threshold) {
                for (PlayerData player : players) {
                    // Calculate confidence based on how many IPs they share
                    int sharedIpCount = 0;
                    for (String targetIp : targetPlayer.getIpArray()) {
                        if (player.getIpArray().contains(targetIp)) {
                            sharedIpCount++;
                        }
                    }

                    // Also check if they share the latest IP
                    if (targetPlayer.getLatestIp().equals(player.getLatestIp())) {
                        sharedIpCount++;
                    }

                    // Percentage of the larger IP list, capped at 100. Example: target IPs
                    // [A,B,C,D] and player IPs [A,B] with both latest A give 2+1=3, 300/4 = 75.0;
                    // target and player both [A,B] with latest A give 300/2 = 150, capped to 100.
                    double confidence = Math.min(100.0,
                            (sharedIpCount * 100.0)
                                    / Math.max(targetPlayer.getIpArray().size(), player.getIpArray().size()));

                    // One entry per group and player pair, so the same player may be added several
                    // times here.
                    alts.add(new AltAccount(player, sharedIp, sharedIpCount, confidence));
                }
            }
        }

        // Remove duplicates (same player might appear multiple times)
        Map<UUID, AltAccount> uniqueAlts = new HashMap<>();
        // A player's score does not depend on the group, so repeated entries tie; with strict >
        // the first one met in HashMap order is kept.
        for (AltAccount alt : alts) {
            AltAccount existing = uniqueAlts.get(alt.player.getUuid());
            if (existing == null || alt.confidence > existing.confidence) {
                uniqueAlts.put(alt.player.getUuid(), alt);
            }
        }

        // Sort by confidence and limit results
        List<AltAccount> sortedAlts = new ArrayList<>(uniqueAlts.values());
        // Highest confidence first; ties keep no defined order since values come from a HashMap.
        sortedAlts.sort((a, b) -> Double.compare(b.confidence, a.confidence));

        if (sortedAlts.size() > limit) {
            // subList returns a view of the first limit entries, which is enough because the list
            // is only read afterwards.
            sortedAlts = sortedAlts.subList(0, limit);
        }

        response.append("  \"statistics\": {\n");
        response.append("    \"total_players_checked\": ").append(allPlayers.size()).append(",\n");
        // Counts every IP group, including ones below the threshold, while potential_alts_found is
        // taken after deduplication and the limit.
        response.append("    \"shared_ips_found\": ").append(ipGroups.size()).append(",\n");
        response.append("    \"potential_alts_found\": ").append(sortedAlts.size()).append(",\n");
        response.append("    \"threshold_used\": ").append(threshold).append("\n");
        response.append("  },\n");

        response.append("  \"alts\": [\n");
        for (int i = 0; i < sortedAlts.size(); i++) {
            AltAccount alt = sortedAlts.get(i);
            response.append("    {\n");
            response.append("      \"name\": \"").append(escapeJson(alt.player.getPlayerName())).append("\",\n");
            response.append("      \"uuid\": \"").append(alt.player.getUuid().toString()).append("\",\n");
            response.append("      \"latest_ip\": \"").append(escapeJson(alt.player.getLatestIp())).append("\",\n");
            response.append("      \"first_seen\": ").append(alt.player.getFirstSeen()).append(",\n");
            response.append("      \"last_seen\": ").append(alt.player.getLastSeen()).append(",\n");
            response.append("      \"shared_ip_count\": ").append(alt.sharedIpCount).append(",\n");
            // Locale.ROOT keeps a dot as the decimal separator so the number stays valid JSON,
            // e.g. 75.0.
            response.append("      \"confidence\": ").append(String.format(Locale.ROOT, "%.1f", alt.confidence)).append(",\n");
            response.append("      \"banned\": ").append(alt.player.isBanned()).append(",\n");
            response.append("      \"muted\": ").append(alt.player.isMuted()).append(",\n");
            response.append("      \"shared_ips\": [");

            // Add shared IPs
            boolean firstIp = true;
            // Lists the alt's own IPs, in its list order, that appear in the target's IP list or
            // equal the target's latest IP.
            for (int j = 0; j < alt.player.getIpArray().size(); j++) {
                String ip = alt.player.getIpArray().get(j);
                if (targetPlayer.getIpArray().contains(ip) || targetPlayer.getLatestIp().equals(ip)) {
                    if (!firstIp) {
                        response.append(",");
                    }
                    response.append("\"").append(escapeJson(ip)).append("\"");
                    firstIp = false;
                }
            }
            response.append("]\n");
            response.append("    }");
            // A comma goes after every object except the last, keeping the array valid JSON.
            if (i < sortedAlts.size() - 1) {
                response.append(",");
            }
            response.append("\n");
        }
        response.append("  ]\n");
        response.append("}");

        return response.toString();
    }

    /**
     * Backslashes are escaped first so the backslashes added by the later replacements are not
     * doubled; null becomes an empty string, so the field renders as "".
     */
    private String escapeJson(String str) {
        if (str == null)
            return "";
        return str.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    /**
     * One scored match: the player, the group IP it was found through, its shared-IP count and its
     * confidence percentage.
     */
    private static class AltAccount {
        final PlayerData player;
        final String sharedIp;
        final int sharedIpCount;
        final double confidence;

        AltAccount(PlayerData player, String sharedIp, int sharedIpCount, double confidence) {
            this.player = player;
            this.sharedIp = sharedIp;
            this.sharedIpCount = sharedIpCount;
            this.confidence = confidence;
        }
    }
}
