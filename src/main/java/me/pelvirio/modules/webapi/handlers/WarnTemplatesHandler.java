/*
 * Serves a GET that lists every warning template as JSON. handle only checks the method and
 * schedules a task on the Bukkit main thread. That task reads the templates from
 * WarnTemplateManager, writes the body by hand and sends it, so the reply comes after handle
 * returns. An error inside the task becomes a 500, and a failure to send that error is only
 * logged.
 */
package me.pelvirio.modules.webapi.handlers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;

import me.pelvirio.data.models.WarnTemplate;
import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.server.WebApiServer;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;

/**
 * Handler for warning system API endpoints
 */
public class WarnTemplatesHandler implements HttpHandler {
    
    private final WebApiModule module;
    private final ZenithLogger logger;
    
    public WarnTemplatesHandler(WebApiModule module) {
        this.module = module;
        this.logger = ZenithLogger.getInstance();
    }
    
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // Any method other than GET gets a 405, and nothing is scheduled.
            if (!"GET".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use GET.");
                return;
            }
            
            // The templates are read from WarnTemplateManager on the main thread, where a reload
            // replaces them.
            Bukkit.getScheduler().runTask(module.getPlugin(), () -> {
                try {
                    // An empty list produces {"success":true,"data":{"templates":[]}}.
                    List<WarnTemplate> templates = module.getPlugin().getWarnTemplateManager().getAllTemplates();
                    
                    StringBuilder jsonResponse = new StringBuilder("{\"success\":true,\"data\":{\"templates\":[");
                    for (int i = 0; i < templates.size(); i++) {
                        WarnTemplate template = templates.get(i);
                        if (i > 0) {
                            jsonResponse.append(",");
                        }
                        // Name, reason and description go through escapeJson, so a null value
                        // appears as an empty string; hasEscalation is written as a bare boolean.
                        jsonResponse.append("{\"name\":\"").append(escapeJson(template.getName()))
                                .append("\",\"reason\":\"").append(escapeJson(template.getReason()))
                                .append("\",\"description\":\"").append(escapeJson(template.getDescription()))
                                .append("\",\"hasEscalation\":").append(template.hasEscalation())
                                .append("}");
                    }
                    jsonResponse.append("]}}");
                    WebApiServer.sendResponse(exchange, 200, jsonResponse.toString(), "application/json");
                } catch (Exception e) {
                    logger.warning("Error reading warn templates: " + e.getMessage());
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Failed to get warning templates");
                    } catch (IOException ioException) {
                        logger.warning("Failed to send error response: " + ioException.getMessage());
                    }
                }
            });
            
        } catch (Exception e) {
            logger.warning("Error in WarnTemplatesHandler: " + e.getMessage());
            WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
        }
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
