// Part of the stand-in for the Paper server (not the real thing): the project's published-version list.
package paperstandin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** GET http://localhost:8782/v2/project/z-mod/version answers [{"version_number":"<v>"}, ...], newest first. */
public final class VersionListStandIn {
    public static final int PORT = 8782;
    /**
     * The list starts fixed at 1.1.0, lives only in memory and is shared by every instance, so
     * published versions last only for the run.
     */
    private static final List<String> VERSIONS = new CopyOnWriteArrayList<>(List.of("1.1.0"));

    private HttpServer http;

    /** Publishes a new newest version. */
    public static void publish(String version) {
        VERSIONS.remove(version);
        VERSIONS.add(0, version);
    }

    /** The published versions, newest first. */
    public static List<String> versions() {
        return List.copyOf(VERSIONS);
    }

    public synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.createContext("/v2/project/z-mod/version", this::answer);
        http.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        int status = 200;
        String json;
        if (!exchange.getRequestMethod().equalsIgnoreCase("GET") || !exchange.getRequestURI().getPath().matches("/v2/project/z-mod/version/?")) {
            status = 404;
            json = "{\"error\":\"not_found\",\"description\":\"the requested route does not exist\"}";
        } else {
            List<Map<String, String>> list = new ArrayList<>();
            for (String v : VERSIONS) {
                // Each entry carries only version_number, unlike a real version listing with many
                // fields per version.
                list.add(Map.of("version_number", v));
            }
            json = new Gson().toJson(list);
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }
}
