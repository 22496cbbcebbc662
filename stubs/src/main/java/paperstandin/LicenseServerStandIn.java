// Part of the stand-in for the Paper server (not the real thing): a licence server that refuses every key.
package paperstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** http://localhost:8781/v1/validate answers every request with 403 {"valid":false,...}. */
public final class LicenseServerStandIn {
    public static final int PORT = 8781;
    private static final String REFUSAL = "{\"valid\":false,\"message\":\"License key is not valid\"}";

    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer http;

    public synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/v1/validate", this::refuse);
        http.start();
    }

    private void refuse(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        exchange.getRequestBody().readAllBytes();
        byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** How many validation requests were answered. */
    public int requests() {
        return requests.get();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }
}
