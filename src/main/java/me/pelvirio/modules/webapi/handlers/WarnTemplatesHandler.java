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
            if (!"GET".equals(exchange.getRequestMethod())) {
                WebApiServer.sendErrorResponse(exchange, 405, "Method not allowed. Use GET.");
                return;
            }
            
            // Get warning templates through server
            Bukkit.getScheduler().runTask(module.getPlugin(), () -> {
                try {
                    String command = "warntemplates";
                    
                    // Execute command as console
                    boolean success = module.getPlugin().getServer().dispatchCommand(
                        module.getPlugin().getServer().getConsoleSender(), command);
                    
                    if (success) {
                        // Return placeholder response
                        Map<String, Object> response = new HashMap<>();
                        response.put("success", true);
                        Map<String, Object> data = new HashMap<>();
                        data.put("templates", new Object[0]);
                        response.put("data", data);
                        
                        String jsonResponse = "{\"success\":true,\"data\":{\"templates\":[]}}";
                        WebApiServer.sendResponse(exchange, 200, jsonResponse, "application/json");
                    } else {
                        WebApiServer.sendErrorResponse(exchange, 500, "Failed to get warning templates");
                    }
                } catch (Exception e) {
                    logger.warning("Error executing warn templates command: " + e.getMessage());
                    try {
                        WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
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
}
