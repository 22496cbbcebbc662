/*
 * Puts an authentication check in front of another HTTP handler: the wrapped handler runs only
 * when the middleware's future yields true, and otherwise the client gets a 401 error reply.
 */
package me.pelvirio.modules.webapi.middleware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import me.pelvirio.modules.webapi.server.WebApiServer;

public class AuthenticationWrapper implements HttpHandler {
    private final HttpHandler wrappedHandler;
    private final AuthenticationMiddleware authMiddleware;
    
    public AuthenticationWrapper(HttpHandler wrappedHandler, AuthenticationMiddleware authMiddleware) {
        this.wrappedHandler = wrappedHandler;
        this.authMiddleware = authMiddleware;
    }
    
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // The check is asynchronous, so handle returns at once and the reply is written later by
        // this callback, on whichever thread completes the future.
        authMiddleware.authenticateRequest(exchange).thenAccept(isAuthenticated -> {
            try {
                if (isAuthenticated) {
                    wrappedHandler.handle(exchange);
                } else {
                    WebApiServer.sendErrorResponse(exchange, 401, "Unauthorized. Valid API token required.");
                }
            } catch (IOException e) {
                // An I/O failure from the wrapped handler or the 401 reply is answered with a 500,
                // and a failure of that reply is dropped because no other reply path remains.
                try {
                    WebApiServer.sendErrorResponse(exchange, 500, "Internal server error");
                } catch (IOException ignored) {
                }
            }
        });
    }
}
