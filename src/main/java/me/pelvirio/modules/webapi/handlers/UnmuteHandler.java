/*
 * Answers POST requests that lift a mute, taking the player and an optional reason from the query
 * string. After parsing, it refuses with 503 while the mute module is off. The rest goes to a
 * main-thread task that picks the online or offline unmute path, and handle returns before that
 * task runs. The manager's future yields a case id, and the answer is written from its callbacks.
 * A positive id means success and is echoed as case_id; otherwise the status depends on which path
 * ran.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.modules.mute.MuteModule;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Lifts a player's mute through the MuteManager methods /unmute uses: the online path when the
 * player is on this server, otherwise the offline path by name. The staff passed is "API" with no
 * staff player, which those methods record under the configured console name.
 */
public class UnmuteHandler implements HttpHandler {
    /**
     * Only the module is kept. The mute module and manager are fetched on each request, so a mute
     * module switched off after startup is noticed.
     */
    private final WebApiModule module;

    public UnmuteHandler(WebApiModule module) {
        this.module = module;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use POST.");
                return;
            }

            // The raw query is split on "&" before any decoding, so an encoded "&" inside the
            // reason (%26) does not end the pair.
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
                // With the limit of 2, a value keeps any further "="; "player=" gives an empty
                // name, which the check below refuses.
                String[] keyValue = param.split("=", 2);
                if (keyValue.length == 2) {
                    // "+" is mapped to %2B before decoding, so it stays a plus instead of becoming
                    // a space, e.g. "a+b" stays "a+b". A malformed escape throws, and the outer
                    // catch answers it with 500.
                    String key = URLDecoder.decode(keyValue[0].replace("+", "%2B"), "UTF-8");
                    String value = URLDecoder.decode(keyValue[1].replace("+", "%2B"), "UTF-8");
                    
                    if ("player".equals(key)) {
                        playerName = value;
                    } else if ("reason".equals(key)) {
                        reason = value;
                    }
                }
            }

            if (playerName == null || playerName.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameter. Use ?player=<name>&reason=<reason>");
                return;
            }

            // Like /unmute, nothing is lifted while the mute module is off.
            MuteModule muteModule = module.getPlugin().getMuteModule();
            // A missing module and a disabled one give the same 503.
            if (muteModule == null || !muteModule.isEnabled()) {
                WebApiServer.sendErrorResponse(exchange, 503, "Mute module is not enabled");
                return;
            }

            // Copied into effectively final locals so that the scheduled lambda can capture them.
            final String finalPlayerName = playerName;
            // Same default as /unmute without a reason.
            final String finalReason = (reason == null || reason.isEmpty()) ? "No reason provided" : reason;
            
            // The online lookup runs on the main thread; the response is sent when the manager's
            // future completes.
            Bukkit.getScheduler().runTask(module.getPlugin(), () -> {
                // Covers the online lookup and the choice of path; an exception from either is
                // answered with 500 "Error processing request".
                try {
                    Player targetPlayer = Bukkit.getPlayer(finalPlayerName);
                    // The reply uses the online player's own name when one is found, otherwise the
                    // name as sent.
                    String targetName = targetPlayer != null ? targetPlayer.getName() : finalPlayerName;
                    CompletableFuture<Integer> unmuteFuture = targetPlayer != null
                            ? module.getPlugin().getMuteManager().unmutePlayerWithCaseId(targetPlayer, null, "API", finalReason)
                            : module.getPlugin().getMuteManager().unmuteOfflinePlayerWithCaseId(finalPlayerName, null, "API", finalReason);

                    unmuteFuture.thenAccept(caseId -> {
                        try {
                            // A case id of 0 or less means the mute was not lifted; a result of 12
                            // gives "case_id":12 in the body.
                            if (caseId > 0) {
                                String response = "{\"success\":true,\"message\":\"Player unmuted successfully\",\"player\":\"" + 
                                               escapeJson(targetName) + "\",\"reason\":\"" + escapeJson(finalReason) + "\",\"case_id\":" + caseId + "}";
                                WebApiServer.sendResponse(exchange, 200, response, "application/json");
                            } else if (targetPlayer == null) {
                                // The offline path fails first of all when the name is not in the
                                // database.
                                WebApiServer.sendErrorResponse(exchange, 404, "Player not found");
                            } else {
                                // An online player was found, so the name is not the cause of the
                                // failure and the reply gives no more detail.
                                WebApiServer.sendErrorResponse(exchange, 500, "Failed to unmute player");
                            }
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending response: " + e.getMessage());
                        }
                    }).exceptionally(throwable -> {
                        try {
                            WebApiServer.sendErrorResponse(exchange, 500, "Error unmuting player");
                        } catch (IOException e) {
                            module.getPlugin().getLogger().severe("Error sending error response: " + e.getMessage());
                        }
                        return null;
                    });
                } catch (Exception e) {
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Error processing request");
                    } catch (IOException ex) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            // Only errors raised before the task is scheduled reach here; if this send fails, the
            // IOException leaves handle.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in UnmuteHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private String escapeJson(String str) {
        if (str == null) {
            return "";
        }
        // Backslashes are doubled before quotes and control characters are escaped, so the added
        // backslashes stay single, e.g. a\"b becomes a\\\"b.
        return str.replace("\\", "\\\\")
                 .replace("\"", "\\\"")
                 .replace("\n", "\\n")
                 .replace("\r", "\\r")
                 .replace("\t", "\\t");
    }
}
