/*
 * Bans a player by turning a POST request's query parameters into a ban console command. handle
 * checks the method, decodes player, reason and optional duration, and rejects values that would
 * break the command's argument layout. It then schedules the dispatch on the server's main thread,
 * where the HTTP reply is also sent. The request thread returns right after scheduling, so the
 * exchange stays open until that task runs.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;

import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

import org.bukkit.Bukkit;

public class BanHandler implements HttpHandler {
    private final WebApiModule module;

    public BanHandler(WebApiModule module) {
        this.module = module;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Only allow POST requests
            if (!"POST".equals(exchange.getRequestMethod())) {
                // The method check is case-sensitive; anything but exactly POST gets 405.
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use POST.");
                return;
            }

            // The raw query is used so each key and value can be decoded separately here.
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400,
                        "Missing query parameters. Use ?player=<name>?reason=<reason>&duration=<duration>");
                return;
            }

            String playerName = null;
            String reason = null;
            String duration = null;

            String[] params = query.split("&");
            for (String param : params) {
                // A limit of 2 keeps any later '=' inside the value, e.g. reason=a=b yields "a=b".
                String[] keyValue = param.split("=", 2);
                if (keyValue.length == 2) {
                    // '+' is turned into %2B before decoding so it survives as a literal plus
                    // instead of becoming a space; a space has to be sent as %20.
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

            // Duration is optional; player and reason must both be present, though they may be
            // empty.
            if (playerName == null || reason == null) {
                WebApiServer.sendErrorResponse(exchange, 400,
                        "Missing required parameters. Use ?player=<name>?reason=<reason>&duration=<duration>");
                return;
            }

            // Player name and duration are single command arguments; whitespace would inject extra ones
            if (playerName.matches("(?s).*\\s.*") || (duration != null && duration.matches("(?s).*\\s.*"))
                    || reason.contains("\n") || reason.contains("\r")) {
                // The reason may keep spaces because it is the final argument, but CR or LF is
                // refused; the (?s) flag lets the pattern find whitespace that follows a line
                // break.
                WebApiServer.sendErrorResponse(exchange, 400, "Invalid parameter value");
                return;
            }

            final String finalPlayerName = playerName;
            final String finalReason = reason;
            final String finalDuration = duration;

            // Execute the command on the main thread
            Bukkit.getScheduler().runTask(module.getPlugin(), () -> {
                try {
                    // Arguments are joined with single spaces in the order /ban reads them,
                    // <player> <duration> <reason>; without a duration the ban is permanent.
                    String commandDuration = (finalDuration != null && !finalDuration.isEmpty()) ? finalDuration : "permanent";
                    String command = "ban " + finalPlayerName + " " + commandDuration + " " + finalReason;

                    // Run as the console; the boolean from dispatchCommand decides between the 200
                    // and the 500 reply.
                    boolean success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);

                    if (success) {
                        String response = "{\"success\":true,\"message\":\"Player banned successfully\",\"player\":\""
                                + escapeJson(finalPlayerName) + "\",\"reason\":\"" + escapeJson(finalReason) + "\"}";
                        // The reply is written from the main-thread task, after the command has
                        // run.
                        WebApiServer.sendResponse(exchange, 200, response, "application/json");
                    } else {
                        WebApiServer.sendErrorResponse(exchange, 500, "Failed to ban player");
                    }

                } catch (Exception e) {
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Error executing ban command");
                    } catch (IOException ex) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            // Handles failures before scheduling, such as decoding errors; a failure inside the
            // task is handled there instead.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in BanHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Backslashes are escaped first so later replacements are not doubled; null yields an empty
     * string.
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
}
