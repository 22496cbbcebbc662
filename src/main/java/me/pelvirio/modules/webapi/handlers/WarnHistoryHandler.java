/*
 * Serves a GET that returns one player's warnings as a paged JSON list, looked up by stored player
 * name or by UUID. handle parses the query, checks it, and picks a WarnManager lookup; any input
 * problem gets a 400 before a lookup starts. When the lookup future completes, the list is cut to
 * the requested page and written by hand. A failed lookup or build becomes a 500 from the future
 * chain, so the reply may be sent after handle returns.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.data.models.WarnData;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;
import me.pelvirio.utils.ZenithLogger;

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
            // limit defaults to 50 and offset to 0; a value that is not an integer leaves the
            // default in place.
            int limit = 50; // Default limit
            int offset = 0; // Default offset
            
            String[] params = query.split("&");
            for (String param : params) {
                // Without a split limit, a pair whose decoded value contains = produces more than
                // two parts and is skipped, as is a pair with no =; a later duplicate key
                // overwrites the earlier one.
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
                            // Only the upper bound is enforced here: limit=500 becomes 100, while
                            // zero or a negative value passes through and produces an empty page
                            // below.
                            if (limit > 100) limit = 100; // Cap at 100
                        } catch (NumberFormatException e) {
                            // Keep default
                        }
                    } else if ("offset".equals(key)) {
                        try {
                            // offset is not bounded here; it is clamped to the list size when the
                            // page is cut.
                            offset = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            // Keep default
                        }
                    }
                }
            }
            
            // player takes precedence: when both parameters are given, uuid is ignored, including
            // its validation.
            if (playerName == null && uuidStr == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameter. Use ?player=<name> or ?uuid=<uuid>");
                return;
            }
            
            // Only the parameter that will be used is checked for emptiness, whitespace and
            // control characters.
            if ((playerName != null && !isSingleArgument(playerName)) || (playerName == null && !isSingleArgument(uuidStr))) {
                WebApiServer.sendErrorResponse(exchange, 400, "Invalid player or uuid parameter.");
                return;
            }
            
            // Warnings come from WarnManager: by stored player name for ?player, by UUID for
            // ?uuid.
            CompletableFuture<List<WarnData>> warningsFuture;
            if (playerName != null) {
                warningsFuture = module.getPlugin().getWarnManager().getPlayerWarnings(playerName);
            } else {
                UUID uuid;
                try {
                    // fromString rejects malformed input with a 400; a parsed UUID's toString
                    // gives the lowercase hyphenated form, so input in upper case is normalised
                    // before it reaches the repository.
                    uuid = UUID.fromString(uuidStr);
                } catch (IllegalArgumentException e) {
                    WebApiServer.sendErrorResponse(exchange, 400, "Invalid UUID format");
                    return;
                }
                warningsFuture = module.getPlugin().getWarnManager().getWarnRepository().getPlayerWarningsByUuid(uuid.toString());
            }
            
            // The response's player field echoes whichever parameter was used for the lookup.
            final String finalPlayer = playerName != null ? playerName : uuidStr;
            final int finalLimit = limit;
            final int finalOffset = offset;
            
            warningsFuture.thenAccept(warnings -> {
                try {
                    // The list is newest first; totalWarnings counts all of them, warnings holds
                    // the page selected by offset and limit.
                    int from = Math.min(Math.max(finalOffset, 0), warnings.size());
                    int to = Math.min(from + Math.max(finalLimit, 0), warnings.size());
                    // subList returns a view of the fetched list, which is only read while the
                    // body is built.
                    List<WarnData> page = warnings.subList(from, to);
                    
                    StringBuilder jsonResponse = new StringBuilder();
                    // offset is echoed as the clamped start, while limit is echoed as received
                    // after the cap.
                    jsonResponse.append("{\"success\":true,\"data\":{\"player\":\"").append(escapeJson(finalPlayer))
                            .append("\",\"totalWarnings\":").append(warnings.size())
                            .append(",\"limit\":").append(finalLimit)
                            .append(",\"offset\":").append(from)
                            .append(",\"warnings\":[");
                    for (int i = 0; i < page.size(); i++) {
                        WarnData warning = page.get(i);
                        if (i > 0) {
                            jsonResponse.append(",");
                        }
                        jsonResponse.append("{\"caseId\":").append(warning.getCaseId())
                                .append(",\"player\":\"").append(escapeJson(warning.getPlayerName()))
                                .append("\",\"reason\":\"").append(escapeJson(warning.getReason()))
                                .append("\",\"staff\":\"").append(escapeJson(warning.getStaffName()))
                                .append("\",\"timestamp\":").append(warning.getTimestamp())
                                .append(",\"additionalData\":");
                        // A null additionalData is written as JSON null, whereas the other text
                        // fields go through escapeJson, which turns null into "".
                        if (warning.getAdditionalData() != null) {
                            jsonResponse.append("\"").append(escapeJson(warning.getAdditionalData())).append("\"");
                        } else {
                            jsonResponse.append("null");
                        }
                        jsonResponse.append("}");
                    }
                    jsonResponse.append("]}}");
                    WebApiServer.sendResponse(exchange, 200, jsonResponse.toString(), "application/json");
                } catch (Exception e) {
                    logger.warning("Error building warn history response: " + e.getMessage());
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
                    } catch (IOException ioException) {
                        logger.warning("Failed to send error response: " + ioException.getMessage());
                    }
                }
            }).exceptionally(throwable -> {
                logger.warning("Error retrieving warning history: " + throwable.getMessage());
                try {
                    WebApiServer.sendErrorResponse(exchange, 500, "Failed to get warning history");
                } catch (IOException ioException) {
                    logger.warning("Failed to send error response: " + ioException.getMessage());
                }
                return null;
            });
            
        } catch (Exception e) {
            logger.warning("Error in WarnHistoryHandler: " + e.getMessage());
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
        }
    }

    /**
     * True only for a non-empty string with no whitespace or ISO control characters.
     */
    private boolean isSingleArgument(String value) {
        return !value.isEmpty() && value.chars().noneMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c));
    }

    /**
     * Backslashes are escaped first so the added escapes are not doubled; null becomes an empty
     * string.
     */
    private String escapeJson(String str) {
        if (str == null) return "";
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }
}
