/*
 * Mutes a player from a POST that carries player, reason and an optional duration. Decoded
 * parameters are checked first: the name, and any non-empty duration, must each be a single token.
 * The mute command is then built and run in a task on the Bukkit scheduler, and the JSON reply is
 * sent from inside that task after dispatchCommand returns. Unlike the kick path, the player does
 * not have to be online here, because the name goes straight into the command.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;

import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

import org.bukkit.Bukkit;

public class MuteHandler implements HttpHandler {
    private final WebApiModule module;

    public MuteHandler(WebApiModule module) {
        this.module = module;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use POST.");
                return;
            }

            // The raw query keeps escapes intact, so encoded separators inside a value survive the
            // split, and each part is decoded afterward.
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?player=<name>?reason=<reason>&duration=<duration>");
                return;
            }

            String playerName = null;
            String reason = null;
            // duration is optional; if it is absent or empty, the command falls back to permanent.
            String duration = null;
            String[] params = query.split("&");
            for (String param : params) {
                String[] keyValue = param.split("=", 2);
                if (keyValue.length == 2) {
                    // Turning '+' into %2B keeps a literal plus through decoding, so only %20
                    // produces a space.
                    String key = URLDecoder.decode(keyValue[0].replace("+", "%2B"), "UTF-8");
                    String value = URLDecoder.decode(keyValue[1].replace("+", "%2B"), "UTF-8");
                    
                    if ("player".equals(key)) {
                        playerName = value;
                    } else if ("reason".equals(key)) {
                        reason = value;
                    } else if ("duration".equals(key)) {
                        duration = value;
                    }
                }
            }

            // Only player and reason are required, and a duration alone is not enough.
            if (playerName == null || reason == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameters. Use ?player=<name>?reason=<reason>&duration=<duration>");
                return;
            }

            // The command joins its arguments with spaces, so a name containing whitespace would
            // spill into the duration slot; such names are rejected with 400.
            if (!isSingleToken(playerName)) {
                WebApiServer.sendErrorResponse(exchange, 400, "Invalid player name");
                return;
            }

            // An empty duration skips this check and is replaced by permanent when the command is
            // built.
            if (duration != null && !duration.isEmpty() && !isSingleToken(duration)) {
                WebApiServer.sendErrorResponse(exchange, 400, "Invalid duration");
                return;
            }

            String finalPlayerName = playerName;
            String finalReason = reason;
            String finalDuration = duration;
            
            // The command runs on the main server thread, and the exchange stays open until this
            // task replies.
            Bukkit.getScheduler().runTask(module.getPlugin(), () -> {
                try {
                    // /mute reads <player> <duration> <reason>; without a duration the mute is
                    // permanent.
                    String commandDuration = (finalDuration != null && !finalDuration.isEmpty()) ? finalDuration : "permanent";
                    // The reason comes last, so spaces in it stay part of the reason. For example,
                    // player=abc&reason=spam%20links with no duration gives "mute abc permanent
                    // spam links".
                    String command = "mute " + finalPlayerName + " " + commandDuration + " " + finalReason;
                    
                    boolean success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    
                    if (success) {
                        String response = "{\"success\":true,\"message\":\"Player muted successfully\",\"player\":\"" + 
                                       escapeJson(finalPlayerName) + "\",\"reason\":\"" + escapeJson(finalReason) + "\"}";
                        WebApiServer.sendResponse(exchange, 200, response, "application/json");
                    } else {
                        // A false return from dispatchCommand becomes 500.
                        WebApiServer.sendErrorResponse(exchange, 500, "Failed to mute player");
                    }
                } catch (Exception e) {
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Error executing mute command");
                    } catch (IOException ex) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            // Malformed percent-escapes and other errors raised before scheduling end here as 500.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in MuteHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private boolean isSingleToken(String value) {
        if (value.isEmpty() || value.startsWith("@")) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i)) || Character.isISOControl(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Backslashes are escaped before the other characters so they are not doubled twice. null
     * becomes an empty string.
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
