/*
 * Turns each finished web API request into a log entry and hands it to the request log repository
 * taken from the plugin's database manager. The entry combines what the exchange holds (client
 * address, path, method, query and user agent) with the status code and response time the caller
 * passes in. Storing runs asynchronously and is not awaited. Errors while building or storing the
 * entry end only in a warning, so a logging problem does not reach the caller.
 */
package me.pelvirio.modules.webapi.middleware;

import com.sun.net.httpserver.HttpExchange;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.data.models.RequestLogEntry;
import me.pelvirio.data.repositories.RequestLogRepository;
import me.pelvirio.modules.webapi.WebApiModule;

public class RequestLoggingMiddleware {
    private final WebApiModule module;
    private final RequestLogRepository requestLogRepository;
    
    public RequestLoggingMiddleware(WebApiModule module) {
        this.module = module;
        this.requestLogRepository = module.getPlugin().getDatabaseManager().getRequestLogRepository();
    }
    
    public void logRequest(HttpExchange exchange, int responseCode, long responseTime) {
        try {
            String clientIp = getClientIp(exchange);
            String endpoint = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String queryParams = exchange.getRequestURI().getQuery();
            // A missing query becomes an empty string: "/players?limit=5" stores "limit=5", and
            // "/players" stores "".
            if (queryParams == null) {
                queryParams = "";
            }
            String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            if (userAgent == null) {
                userAgent = "Unknown";
            }
            
            // The timestamp marks the moment of logging, not the request's arrival.
            RequestLogEntry entry = new RequestLogEntry(
                    System.currentTimeMillis(),
                    clientIp,
                    endpoint,
                    method,
                    queryParams,
                    responseCode,
                    responseTime,
                    userAgent
            );
            
            CompletableFuture<Boolean> logFuture = requestLogRepository.logRequest(entry);
            
            logFuture.exceptionally(throwable -> {
                module.getPlugin().getLogger().warning("Failed to log API request: " + throwable.getMessage());
                return false;
            });
            
        } catch (Exception e) {
            module.getPlugin().getLogger().warning("Error in request logging middleware: " + e.getMessage());
        }
    }
    
    private String getClientIp(HttpExchange exchange) {
        String forwardedFor = exchange.getRequestHeaders().getFirst("X-Forwarded-For");
        if (forwardedFor != null && !forwardedFor.isEmpty()) {
            return forwardedFor.split(",")[0].trim();
        }
        
        String realIp = exchange.getRequestHeaders().getFirst("X-Real-IP");
        if (realIp != null && !realIp.isEmpty()) {
            return realIp;
        }
        
        InetSocketAddress remoteAddress = exchange.getRemoteAddress();
        if (remoteAddress != null) {
            return remoteAddress.getAddress().getHostAddress();
        }
        
        return "unknown";
    }
}
