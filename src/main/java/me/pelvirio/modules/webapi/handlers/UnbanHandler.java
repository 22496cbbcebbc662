/*
 * Answers POST requests that lift a ban, taking the player and an optional reason from the query
 * string. After parsing and checking the query, it looks the player up by name and only then calls
 * BanManager, so the two futures run one after the other. Both answers are written from callbacks
 * after handle has returned. An unknown name gives 404, a false result from the manager gives 409,
 * and a failed stage gives 500.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;

import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.managers.BanManager;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

/**
 * Lifts a player's ban through BanManager.unbanPlayerWithDiscordData, the same steps /unban takes,
 * recorded under the staff name "API". The response is written from future callbacks.
 */
public class UnbanHandler implements HttpHandler {
    private final WebApiModule module;
    private final PlayerRepository playerRepository;
    private final BanManager banManager;

    public UnbanHandler(WebApiModule module) {
        this.module = module;
        this.playerRepository = module.getPlugin().getDatabaseManager().getPlayerRepository();
        this.banManager = module.getPlugin().getBanManager();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use POST.");
                return;
            }

            // The raw query is split before decoding, so an encoded "&" or "=" (%26, %3D) inside a
            // value stays part of that value.
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?player=<name>&reason=<reason>");
                return;
            }

            // Player is required, reason is optional.
            String playerName = null;
            String reason = null;
            String[] params = query.split("&");
            for (String param : params) {
                // The limit of 2 keeps any later "=" in the value, e.g. "reason=a=b" gives "a=b".
                // "player=" yields an empty value, which the check below refuses.
                String[] keyValue = param.split("=", 2);
                if (keyValue.length == 2) {
                    // URLDecoder reads "+" as a space, so it is turned into %2B first and stays a
                    // literal plus. For example, "a+b" stays "a+b" while "a%20b" becomes "a b". A
                    // malformed escape such as "%zz" throws, and the outer catch answers it with
                    // 500.
                    String key = URLDecoder.decode(keyValue[0].replace("+", "%2B"), "UTF-8");
                    String value = URLDecoder.decode(keyValue[1].replace("+", "%2B"), "UTF-8");
                    
                    if ("player".equals(key)) {
                        playerName = value;
                    } else if ("reason".equals(key)) {
                        reason = value;
                    }
                }
            }

            // An empty name is refused here just as a missing one is, both with 400.
            if (playerName == null || playerName.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameter. Use ?player=<name>&reason=<reason>");
                return;
            }

            // Same default as /unban without a reason.
            final String finalReason = (reason == null || reason.isEmpty()) ? "No reason provided" : reason;
            
            // The lookup checks that the name exists. It also supplies the stored spelling of the
            // name, which is used for the unban and in the response.
            playerRepository.getPlayerByName(playerName).thenAccept(playerData -> {
                try {
                    if (playerData == null) {
                        WebApiServer.sendErrorResponse(exchange, 404, "Player not found");
                        return;
                    }

                    // The manager completes with false when the player is banned neither on the
                    // server ban list nor in the database, and on errors.
                    banManager.unbanPlayerWithDiscordData(playerData.getPlayerName(), null, "API", finalReason, "{\"action\":\"unban\"}")
                        .thenAccept(success -> {
                            try {
                                if (success) {
                                    // The reason echoed back is the defaulted one, so an unban
                                    // sent with no reason reports "No reason provided".
                                    String response = "{\"success\":true,\"message\":\"Player unbanned successfully\",\"player\":\"" + 
                                                   escapeJson(playerData.getPlayerName()) + "\",\"reason\":\"" + escapeJson(finalReason) + "\"}";
                                    WebApiServer.sendResponse(exchange, 200, response, "application/json");
                                } else {
                                    WebApiServer.sendErrorResponse(exchange, 409, "Player is not banned or could not be unbanned");
                                }
                            } catch (IOException e) {
                                module.getPlugin().getLogger().severe("Error sending response: " + e.getMessage());
                            }
                        })
                        .exceptionally(throwable -> {
                            try {
                                WebApiServer.sendErrorResponse(exchange, 500, "Error unbanning player");
                            } catch (IOException e) {
                                module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                            }
                            return null;
                        });

                } catch (Exception e) {
                    try {
                        // Covers anything thrown while starting the unban, so the exchange still
                        // gets an answer.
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
            // Only errors raised before the first lookup reach here; if this send fails, the
            // IOException leaves handle.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in UnbanHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private String escapeJson(String str) {
        if (str == null) {
            return "";
        }
        // Backslashes are doubled first so that the ones added for quotes and control characters
        // are not doubled again, e.g. x"y becomes x\"y; null gives an empty string.
        return str.replace("\\", "\\\\")
                 .replace("\"", "\\\"")
                 .replace("\n", "\\n")
                 .replace("\r", "\\r")
                 .replace("\t", "\\t");
    }
}
