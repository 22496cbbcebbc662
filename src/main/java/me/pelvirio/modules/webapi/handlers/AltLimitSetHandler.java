/*
 * Handles POST requests that store a custom alt limit for a player already in the database. The
 * query is parsed and the number checked synchronously, so malformed input is refused with 400
 * before any database work starts. Then the name is resolved to a player record asynchronously,
 * and its UUID and stored name are handed to the repository's set call. The response is sent from
 * the completion callbacks after handle has returned.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import me.pelvirio.data.repositories.AltLimitRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

/**
 * Stores a custom alt limit for a known player, with the same value rule as /altlimit set.
 */
public class AltLimitSetHandler implements HttpHandler {
    private final WebApiModule module;
    private final PlayerRepository playerRepository;
    private final AltLimitRepository altLimitRepository;

    public AltLimitSetHandler(WebApiModule module) {
        this.module = module;
        this.playerRepository = module.getPlugin().getDatabaseManager().getPlayerRepository();
        this.altLimitRepository = module.getPlugin().getDatabaseManager().getAltLimitRepository();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Only an exact upper-case "POST" passes, and this check runs before any parsing.
            if (!"POST".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use POST.");
                return;
            }

            String query = exchange.getRequestURI().getQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?player=<name>&max_alts=<number>");
                return;
            }

            String playerName = null;
            String maxAltsStr = null;
            // Only key=value pairs with exactly two parts are kept. Unknown keys are ignored, and
            // for a repeated key the last pair wins. An empty value such as "max_alts=" is
            // dropped, so it ends in the missing-parameter 400 rather than the number check.
            String[] params = query.split("&");
            for (String param : params) {
                String[] keyValue = param.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    
                    if ("player".equals(key)) {
                        playerName = value;
                    } else if ("max_alts".equals(key)) {
                        maxAltsStr = value;
                    }
                }
            }

            if (playerName == null || maxAltsStr == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameters. Use ?player=<name>&max_alts=<number>");
                return;
            }

            int maxAlts;
            try {
                // parseInt accepts an optional sign, so "+5" and "-1" both parse. Text such as
                // "five", or a value outside the int range such as "99999999999", throws and gives
                // 400.
                maxAlts = Integer.parseInt(maxAltsStr);
            } catch (NumberFormatException e) {
                WebApiServer.sendErrorResponse(exchange, 400, "Invalid max_alts. Must be a number.");
                return;
            }

            // -1 means unlimited and 0 or more is a cap; lower values would read back as "no
            // custom limit" (-2) or make no sense, so they are refused as /altlimit set does.
            if (maxAlts < -1) {
                WebApiServer.sendErrorResponse(exchange, 400, "Invalid max_alts. Must be -1 (unlimited) or 0 or higher.");
                return;
            }

            // Copy of the checked value that the nested callbacks capture.
            final int finalMaxAlts = maxAlts;
            
            // The exceptionally at the end of this chain answers 500 when the name lookup itself
            // completes exceptionally.
            playerRepository.getPlayerByName(playerName).thenAccept(playerData -> {
                try {
                    if (playerData == null) {
                        WebApiServer.sendErrorResponse(exchange, 404, "Player not found");
                        return;
                    }

                    // The name stored with the limit is the one from the player record, not the
                    // raw query value.
                    altLimitRepository.setAltLimit(playerData.getUuid(), playerData.getPlayerName(), finalMaxAlts)
                        .thenAccept(success -> {
                            try {
                                // A false result counts as a failed write and is answered with
                                // 500.
                                if (success) {
                                    String response = "{\"success\":true,\"message\":\"Alt limit set successfully\",\"player\":\"" + 
                                                   escapeJson(playerData.getPlayerName()) + "\",\"max_alts\":" + finalMaxAlts + "}";
                                    WebApiServer.sendResponse(exchange, 200, response, "application/json");
                                } else {
                                    WebApiServer.sendErrorResponse(exchange, 500, "Failed to set alt limit");
                                }
                            } catch (IOException e) {
                                module.getPlugin().getLogger().severe("Error sending response: " + e.getMessage());
                            }
                        })
                        .exceptionally(throwable -> {
                            // Reached when the set call completes exceptionally, or when the
                            // callback throws anything other than an IOException.
                            try {
                                WebApiServer.sendErrorResponse(exchange, 500, "Error setting alt limit");
                            } catch (IOException e) {
                                module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                            }
                            return null;
                        });

                } catch (Exception e) {
                    try {
                        // Covers exceptions thrown synchronously while the set call is being
                        // started.
                        WebApiServer.sendErrorResponse(exchange, 500, "Error processing request");
                    } catch (IOException ex) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                    }
                }
            }).exceptionally(throwable -> {
                try {
                    WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving player data");
                } catch (IOException e) {
                    module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                }
                return null;
            });

        } catch (Exception e) {
            // Only failures before the lookups start land here. This send is not wrapped, so an
            // IOException from it leaves handle through its throws clause.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in AltLimitSetHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private String escapeJson(String str) {
        if (str == null) {
            return "";
        }
        // Backslashes are doubled first, so the escapes added afterwards are not doubled again;
        // e.g. a\b becomes a\\b. A null name becomes an empty string.
        return str.replace("\\", "\\\\")
                 .replace("\"", "\\\"")
                 .replace("\n", "\\n")
                 .replace("\r", "\\r")
                 .replace("\t", "\\t");
    }
}
