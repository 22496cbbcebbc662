package me.pelvirio.modules.webapi.middleware;

import com.sun.net.httpserver.HttpExchange;

import java.util.concurrent.CompletableFuture;

import me.pelvirio.modules.webapi.security.TokenManager;
import me.pelvirio.utils.ZenithLogger;

/**
 * Checks the token sent as "Authorization: Bearer <token>" against TokenManager. The future never
 * completes exceptionally, so AuthenticationWrapper always gets an answer to act on.
 */
public class AuthenticationMiddleware {
    private final TokenManager tokenManager;
    private final ZenithLogger logger;
    
    public AuthenticationMiddleware(TokenManager tokenManager) {
        this.tokenManager = tokenManager;
        this.logger = ZenithLogger.getInstance();
    }
    
    /**
     * True only when validateToken returns a token, which it does for known, unexpired, unrevoked
     * ones. A missing or malformed header is refused without a database lookup.
     */
    public CompletableFuture<Boolean> authenticateRequest(HttpExchange exchange) {
        try {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            // The scheme name is matched without regard to case, e.g. "bearer abc" is accepted.
            if (header == null || header.length() <= 7 || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
                return CompletableFuture.completedFuture(false);
            }
            
            String token = header.substring(7).trim();
            if (token.isEmpty() || tokenManager == null) {
                return CompletableFuture.completedFuture(false);
            }
            
            // A failed lookup (e.g. an unparsable stored date) counts as not authenticated.
            return tokenManager.validateToken(token)
                .thenApply(apiToken -> apiToken != null && apiToken.isValid())
                .exceptionally(throwable -> {
                    logger.warning("Failed to validate API token: " + throwable.getMessage());
                    return false;
                });
        } catch (Exception e) {
            logger.warning("Error authenticating API request: " + e.getMessage());
            return CompletableFuture.completedFuture(false);
        }
    }
}
