/*
 * Kicks an online player from a POST that carries player and reason query parameters. The raw
 * query is split into pairs and each key and value is URL-decoded. The target is resolved among
 * online players, and the kick console command runs in a task handed to the Bukkit scheduler. The
 * JSON reply is sent from inside that task once dispatchCommand returns, so the response arrives
 * after handle itself has finished.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;

import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class KickHandler implements HttpHandler {
    private final WebApiModule module;

    public KickHandler(WebApiModule module) {
        this.module = module;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Any method other than POST gets 405 before the query is read, and the comparison is
            // case-sensitive.
            if (!"POST".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use POST.");
                return;
            }

            // getRawQuery keeps percent-escapes intact, so an encoded '&' or '=' inside a value
            // does not split it; decoding happens per pair below.
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?player=<name>?reason=<reason>");
                return;
            }

            String playerName = null;
            String reason = null;
            String[] params = query.split("&");
            for (String param : params) {
                // The limit of 2 keeps any later '=' in the value, so reason=a=b gives the value
                // a=b.
                String[] keyValue = param.split("=", 2);
                if (keyValue.length == 2) {
                    // Each literal '+' becomes %2B before decoding, so URLDecoder yields '+'
                    // rather than a space, and spaces must be sent as %20. For example,
                    // bad+word%20here decodes to 'bad+word here'.
                    String key = URLDecoder.decode(keyValue[0].replace("+", "%2B"), "UTF-8");
                    String value = URLDecoder.decode(keyValue[1].replace("+", "%2B"), "UTF-8");
                    
                    if ("player".equals(key)) {
                        playerName = value;
                    } else if ("reason".equals(key)) {
                        reason = value;
                    }
                }
            }

            if (playerName == null || reason == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameters. Use ?player=<name>?reason=<reason>");
                return;
            }

            // Bukkit.getPlayer searches online players only, so an offline or unknown name ends
            // with 404.
            Player player = Bukkit.getPlayer(playerName);
            if (player == null) {
                WebApiServer.sendErrorResponse(exchange, 404, "Player not found or not online");
                return;
            }

            String finalPlayerName = playerName;
            // The command uses the name the server reports for the player, while the reply echoes
            // the name as given in the request.
            String targetName = player.getName();
            String finalReason = reason;
            
            // runTask runs the command on the server's main thread on a later tick. handle returns
            // first and leaves the exchange open for the task to answer.
            Bukkit.getScheduler().runTask(module.getPlugin(), () -> {
                try {
                    String command = "kick " + targetName + " " + finalReason;
                    // A false result from dispatchCommand is reported as 500 rather than success.
                    boolean success = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    
                    if (success) {
                        String response = "{\"success\":true,\"message\":\"Player kicked successfully\",\"player\":\"" + 
                                       escapeJson(finalPlayerName) + "\",\"reason\":\"" + escapeJson(finalReason) + "\"}";
                        WebApiServer.sendResponse(exchange, 200, response, "application/json");
                    } else {
                        WebApiServer.sendErrorResponse(exchange, 500, "Failed to kick player");
                    }
                } catch (Exception e) {
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Error executing kick command");
                    } catch (IOException ex) {
                        module.getPlugin().getLogger().severe("Error sending error response: " + ex.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            // This covers failures before the task is scheduled, such as URLDecoder rejecting a
            // malformed escape like %ZZ, which ends as 500 here.
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
            module.getPlugin().getLogger().severe("Error in KickHandler: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Backslashes go first so the escapes added afterward are not doubled. null becomes an empty
     * string.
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
