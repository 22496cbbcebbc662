/*
 * Accepts a POST whose query names a player, a warning template and an optional reason, and turns
 * it into a console "warn" command. handle parses and checks the parameters on the HTTP thread and
 * answers any problem with 400 before anything is scheduled. It then schedules the command on the
 * Bukkit main thread, and that task sends the JSON reply or the error once dispatchCommand
 * returns.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;

/**
 * Handler for warning system API endpoints
 */
public class WarnHandler implements HttpHandler {
    
    /**
     * Provides the plugin used for scheduling and for command dispatch.
     */
    private final WebApiModule module;
    private final ZenithLogger logger;
    
    public WarnHandler(WebApiModule module) {
        this.module = module;
        this.logger = ZenithLogger.getInstance();
    }
    
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // The method check is exact and case-sensitive; any method other than POST gets a 405
            // before the query is read.
            if (!"POST".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use POST.");
                return;
            }
            
            // Parse query parameters
            String query = exchange.getRequestURI().getRawQuery();
            if (query == null || query.isEmpty()) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing query parameters. Use ?player=<name>&template=<template>?reason=<reason>");
                return;
            }
            
            String playerName = null;
            String templateName = null;
            String reason = null;
            
            String[] params = query.split("&");
            for (String param : params) {
                // A limit of 2 splits only at the first =, so a value may itself contain =; a pair
                // without = is skipped. A later duplicate key overwrites the earlier one, and
                // unknown keys are ignored.
                String[] keyValue = param.split("=", 2);
                if (keyValue.length == 2) {
                    // Each + is turned into %2B before decoding, so it decodes to a literal plus
                    // instead of the space URLDecoder would produce; a space must be sent as %20.
                    String key = URLDecoder.decode(keyValue[0].replace("+", "%2B"), "UTF-8");
                    String value = URLDecoder.decode(keyValue[1].replace("+", "%2B"), "UTF-8");
                    
                    if ("player".equals(key)) {
                        playerName = value;
                    } else if ("template".equals(key)) {
                        templateName = value;
                    } else if ("reason".equals(key)) {
                        reason = value;
                    }
                }
            }
            
            // reason is optional and may still be null here.
            if (playerName == null || templateName == null) {
                WebApiServer.sendErrorResponse(exchange, 400, "Missing required parameters. Use ?player=<name>&template=<template>?reason=<reason>");
                return;
            }
            
            // Player and template become separate command words, so each must be non-empty and
            // contain no whitespace or control characters; reason is not checked and becomes the
            // tail of the command.
            if (!isSingleArgument(playerName) || !isSingleArgument(templateName)) {
                WebApiServer.sendErrorResponse(exchange, 400, "Invalid player or template parameter.");
                return;
            }
            
            // Execute warn command through server
            final String finalPlayerName = playerName;
            final String finalTemplateName = templateName;
            final String finalReason = reason;
            
            // runTask runs the dispatch on the main server thread; handle returns at once, and the
            // exchange is answered from that task.
            Bukkit.getScheduler().runTask(module.getPlugin(), () -> {
                try {
                    // For example, player=Steve, template=spam and reason=flood chat give "warn
                    // Steve spam flood chat"; a missing or empty reason gives just "warn Steve
                    // spam".
                    String command = "warn " + finalPlayerName + " " + finalTemplateName;
                    if (finalReason != null && !finalReason.isEmpty()) {
                        command += " " + finalReason;
                    }
                    
                    // Execute command as console
                    boolean success = module.getPlugin().getServer().dispatchCommand(
                        module.getPlugin().getServer().getConsoleSender(), command);
                    
                    // The boolean from dispatchCommand is taken as the outcome, and false is
                    // answered with 500.
                    if (success) {
                        // Return success response
                        Map<String, Object> response = new HashMap<>();
                        response.put("success", true);
                        response.put("message", "Player warned successfully");
                        Map<String, Object> data = new HashMap<>();
                        data.put("player", finalPlayerName);
                        data.put("template", finalTemplateName);
                        data.put("reason", finalReason != null ? finalReason : "No reason provided");
                        response.put("data", data);
                        
                        // This string is the body that is sent. It reports "No reason provided"
                        // only when reason was absent; an empty reason is echoed as an empty
                        // string.
                        String jsonResponse = "{\"success\":true,\"message\":\"Player warned successfully\",\"data\":{\"player\":\"" + escapeJson(finalPlayerName) + "\",\"template\":\"" + escapeJson(finalTemplateName) + "\",\"reason\":\"" + (finalReason != null ? escapeJson(finalReason) : "No reason provided") + "\"}}";
                        WebApiServer.sendResponse(exchange, 200, jsonResponse, "application/json");
                        
                        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#00FF00Player " + finalPlayerName + " warned with template " + finalTemplateName));
                    } else {
                        WebApiServer.sendErrorResponse(exchange, 500, "Failed to warn player");
                    }
                } catch (Exception e) {
                    logger.warning("Error executing warn command: " + e.getMessage());
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
                    } catch (IOException ioException) {
                        logger.warning("Failed to send error response: " + ioException.getMessage());
                    }
                }
            });
            
        } catch (Exception e) {
            logger.warning("Error in WarnHandler: " + e.getMessage());
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
        }
    }

    /**
     * True only for a non-empty string with no whitespace or ISO control characters; for example,
     * "Steve" passes and "Steve x" fails.
     */
    private boolean isSingleArgument(String value) {
        return !value.isEmpty() && value.chars().noneMatch(c -> Character.isWhitespace(c) || Character.isISOControl(c));
    }

    /**
     * Backslashes are escaped before quotes and control characters so the added escapes are not
     * doubled; null becomes an empty string.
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
