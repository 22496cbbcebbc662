/*
 * Handles POST requests that delete a player's stored alt limit. The name from the query is
 * resolved to a player record, and that record's UUID is passed to the repository's remove call.
 * Both steps are asynchronous, so handle returns once the chain is set up, and the JSON or error
 * response is sent later from the completion callbacks. Parsing and status codes follow the same
 * pattern as the GET alt-limit handler.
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
 * Removes a player's custom alt limit, so the configured default applies again.
 */
public class AltLimitRemoveHandler implements HttpHandler {
    private final WebApiModule module;
    private final PlayerRepository playerRepository;
    private final AltLimitRepository altLimitRepository;

    public AltLimitRemoveHandler(WebApiModule module) {
        this.module = module;
        this.playerRepository = module.getPlugin().getDatabaseManager().getPlayerRepository();
        this.altLimitRepository = module.getPlugin().getDatabaseManager().getAltLimitRepository();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Only an exact upper-case "POST" passes. Nothing is read from the body; the player
            // comes from the query string.
            if (!"POST".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use POST.");
                return;
            }

            String query = exchange.getRequestURI().getQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?player=<name>");
                return;
            }

            String playerName = null;
            // Only key=value pairs with exactly two parts count, and the last player pair wins. An
            // empty value such as "player=" is dropped and ends in the 400 below.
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

                    // The repository answers false both when no row existed and when the delete
                    // failed.
                    altLimitRepository.removeAltLimit(playerData.getUuid()).thenAccept(success -> {
                        try {
                            // A false result maps to 404 here, whereas the set handler maps its
                            // false result to 500.
                            if (success) {
                                // The echoed name comes from the player record, not from the query
                                // value.
                                String response = "{\"success\":true,\"message\":\"Alt limit removed successfully\",\"player\":\"" + 
                                               escapeJson(playerData.getPlayerName()) + "\"}";
                                WebApiServer.sendResponse(exchange, 200, response, "application/json");
                            } else {
                                WebApiServer.sendErrorResponse(exchange, 404, "No custom alt limit set or could not be removed");
                            }
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending response: " + e.getMessage());
                        }
                    }).exceptionally(throwable -> {
                        // Reached when the remove call completes exceptionally, or when the
                        // callback throws anything other than an IOException.
                        try {
                            WebApiServer.sendErrorResponse(exchange, 500, "Error removing alt limit");
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                        }
                        return null;
                    });

                } catch (Exception e) {
                    try {
                        // Covers exceptions thrown synchronously while the remove call is being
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
            // IOException from it propagates out of handle.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in AltLimitRemoveHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private String escapeJson(String str) {
        if (str == null) {
            return "";
        }
        // Backslashes are doubled first, so the escapes added for quotes and control characters
        // are not doubled again. A null name becomes an empty string.
        return str.replace("\\", "\\\\")
                 .replace("\"", "\\\"")
                 .replace("\n", "\\n")
                 .replace("\r", "\\r")
                 .replace("\t", "\\t");
    }
}
