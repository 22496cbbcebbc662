/*
 * Answers GET requests for one player's alt limit by chaining two asynchronous lookups: the player
 * record by name, then the stored limit by that record's UUID. The JSON is built by hand once both
 * finish, on whichever thread completes the futures, so handle returns before anything is written.
 * The outcomes are 405 for another method, 400 for a missing player parameter, 404 for an unknown
 * name, 500 for a failed lookup, and otherwise a 200 with custom, default and effective limits.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import me.pelvirio.data.repositories.AltLimitRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.modules.limiter.LimiterModule;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

/**
 * Serves one player's custom alt limit and the configured default. -1 means unlimited; the
 * effective limit is the custom one when set, otherwise the default.
 */
public class AltLimitHandler implements HttpHandler {
    private final WebApiModule module;
    private final PlayerRepository playerRepository;
    private final AltLimitRepository altLimitRepository;

    public AltLimitHandler(WebApiModule module) {
        this.module = module;
        this.playerRepository = module.getPlugin().getDatabaseManager().getPlayerRepository();
        this.altLimitRepository = module.getPlugin().getDatabaseManager().getAltLimitRepository();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // The method is compared case-sensitively, so only an exact "GET" passes. The check
            // comes before any parsing, so a wrong method gets 405 even with a bad query.
            if (!"GET".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use GET.");
                return;
            }

            String query = exchange.getRequestURI().getQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?player=<name>");
                return;
            }

            String playerName = null;
            // Pairs are split on & and then on =, and only pairs with exactly two parts count. So
            // "player=" (split drops the trailing empty string) and "player=a=b" are both ignored
            // and end in the 400 below. With several player pairs the last wins, e.g.
            // "player=A&player=B" looks up B.
            String[] params = query.split("&");
            for (String param : params) {
                String[] keyValue = param.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    
                    if ("player".equals(key)) {
                        playerName = value;
                    }
                }
            }

            if (playerName == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameter. Use ?player=<name>");
                return;
            }

            // The exceptionally at the end of this chain answers 500 when the name lookup itself
            // completes exceptionally.
            playerRepository.getPlayerByName(playerName).thenAccept(playerData -> {
                try {
                    if (playerData == null) {
                        WebApiServer.sendErrorResponse(exchange, 404, "Player not found");
                        return;
                    }

                    altLimitRepository.getAltLimit(playerData.getUuid()).thenAccept(maxAlts -> {
                        try {
                            // -2 from the repository means no custom limit is stored.
                            boolean hasCustomLimit = maxAlts != -2;
                            // Read on every request rather than kept in a field.
                            int defaultLimit = getDefaultAltLimit();
                            // Example: a stored 5 with a default of 3 gives custom_alt_limit 5 and
                            // effective 5. No stored limit (-2) with a default of -1 gives
                            // custom_alt_limit null, effective -1 and unlimited true.
                            int effectiveLimit = hasCustomLimit ? maxAlts : defaultLimit;
                            
                            // Only the player name goes through escapeJson. The numbers and
                            // booleans are written as Java prints them, and custom_alt_limit is
                            // the bare JSON literal null when nothing is stored.
                            String response = "{\"success\":true,\"player\":\"" + escapeJson(playerData.getPlayerName()) +
                                           "\",\"uuid\":\"" + playerData.getUuid() +
                                           "\",\"custom_alt_limit\":" + (hasCustomLimit ? String.valueOf(maxAlts) : "null") +
                                           ",\"has_custom_alt_limit\":" + hasCustomLimit +
                                           ",\"default_alt_limit\":" + defaultLimit +
                                           ",\"effective_alt_limit\":" + effectiveLimit +
                                           ",\"unlimited\":" + (effectiveLimit == -1) + "}";
                            WebApiServer.sendResponse(exchange, 200, response, "application/json");
                        } catch (IOException e) {
                            // A failed send is only logged, and no further response is tried.
                            module.getPlugin().getLogger().severe("Error sending response: " + e.getMessage());
                        }
                    }).exceptionally(throwable -> {
                        // Reached when the alt-limit lookup completes exceptionally, or when the
                        // callback above throws anything other than an IOException.
                        try {
                            WebApiServer.sendErrorResponse(exchange, 500, "Error retrieving alt limit");
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                        }
                        return null;
                    });

                } catch (Exception e) {
                    // Covers exceptions thrown synchronously while the second lookup is being
                    // started.
                    try {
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
            module.getPlugin().getLogger().severe("Error in AltLimitHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Falls back to 3, the built-in default, when the limiter module or its config is not loaded.
     */
    private int getDefaultAltLimit() {
        LimiterModule limiterModule = module.getPlugin().getLimiterModule();
        if (limiterModule == null || limiterModule.getConfig() == null) {
            return 3;
        }
        return limiterModule.getConfig().getDefaultMaxAlts();
    }

    private String escapeJson(String str) {
        if (str == null) {
            return "";
        }
        // Backslashes are doubled first, so the backslashes added for quotes and control
        // characters are not doubled again; e.g. a"b becomes a\"b.
        return str.replace("\\", "\\\\")
                 .replace("\"", "\\\"")
                 .replace("\n", "\\n")
                 .replace("\r", "\\r")
                 .replace("\t", "\\t");
    }
}
