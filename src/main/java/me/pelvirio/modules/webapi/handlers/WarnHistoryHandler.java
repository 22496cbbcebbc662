package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;

/**
 * Handler for warning system API endpoints
 */
public class WarnHistoryHandler implements HttpHandler {
    
    private final WebApiModule module;
    private final ZenithLogger logger;
    
    public WarnHistoryHandler(WebApiModule module) {
        this.module = module;
        this.logger = ZenithLogger.getInstance();
    }
    
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use GET.");
                return;
            }
            
            // Parse query parameters
            String query = exchange.getRequestURI().getQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?player=<name>&limit=<number>&offset=<number>");
                return;
            }
            
            String playerName = null;
            String uuidStr = null;
            int limit = 50; // Default limit
            int offset = 0; // Default offset
            
            String[] params = query.split("&");
            for (String param : params) {
                String[] keyValue = param.split("=");
                if (keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    
                    if ("player".equals(key)) {
                        playerName = value;
                    } else if ("uuid".equals(key)) {
                        uuidStr = value;
                    } else if ("limit".equals(key)) {
                        try {
                            limit = Integer.parseInt(value);
                            if (limit > 100) limit = 100; // Cap at 100
                        } catch (NumberFormatException e) {
                            // Keep default
                        }
                    } else if ("offset".equals(key)) {
                        try {
                            offset = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            // Keep default
                        }
                    }
                }
            }
            
            if (playerName == null && uuidStr == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameter. Use ?player=<name> or ?uuid=<uuid>");
                return;
            }
            
            if ((playerName != null && !isSingleArgument(playerName)) || (playerName == null && !isSingleArgument(uuidStr))) {
                WebApiServer.sendErrorResponse(exchange, 400, "Invalid player or uuid parameter.");
                return;
            }
            
            // Get warning history through server
            final String finalPlayerName = playerName;
            final String finalUuidStr = uuidStr;
            
            Bukkit.getScheduler().runTask(module.getPlugin(), () -> {
                try {
                    String command = "warnhistory " + (finalPlayerName != null ? finalPlayerName : finalUuidStr);
                    
                    // Execute command as console
                    boolean success = module.getPlugin().getServer().dispatchCommand(
                        module.getPlugin().getServer().getConsoleSender(), command);
                    
                    if (success) {
                        // Return placeholder response
                        Map<String, Object> response = new HashMap<>();
                        response.put("success", true);
                        Map<String, Object> data = new HashMap<>();
                        data.put("player", finalPlayerName != null ? finalPlayerName : finalUuidStr);
                        data.put("totalWarnings", 0);
                        data.put("warnings", new Object[0]);
                        response.put("data", data);
                        
                        String jsonResponse = "{\"success\":true,\"data\":{\"player\":\"" + escapeJson(finalPlayerName != null ? finalPlayerName : finalUuidStr) + "\",\"totalWarnings\":0,\"warnings\":[]}}";
                        WebApiServer.sendResponse(exchange, 200, jsonResponse, "application/json");
                    } else {
                        WebApiServer.sendErrorResponse(exchange, 500, "Failed to get warning history");
                    }
                } catch (Exception e) {
                    logger.warning("Error executing warn history command: " + e.getMessage());
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
                    } catch (IOException ioException) {
                        logger.warning("Failed to send error response: " + ioException.getMessage());
                    }
                }
            });
            
        } catch (Exception e) {
            logger.warning("Error in WarnHistoryHandler: " + e.getMessage());
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
        }
    }

    private boolean isSingleArgument(String value) {
        return !value.isEmpty() && value.chars().noneMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c));
    }

    private String escapeJson(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
}
