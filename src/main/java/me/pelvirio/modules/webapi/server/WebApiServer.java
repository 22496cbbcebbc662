/*
 * Serves the module's HTTP API on the JDK's built-in HttpServer. start binds to the configured
 * host and port, gives the server a ten-thread pool and maps each path to a handler. Most handlers
 * are wrapped in AuthenticationWrapper with one shared AuthenticationMiddleware built from the
 * TokenManager, while the health and info paths are served directly. Replies go through the static
 * sendResponse, which routes to the most recently constructed server so each reply is timed and
 * passed to the request logger. stop only has work to do after start has created the server and
 * pool.
 */
package me.pelvirio.modules.webapi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.pelvirio.modules.webapi.WebApiModule;
import me.pelvirio.modules.webapi.config.WebApiConfig;
import me.pelvirio.modules.webapi.handlers.AltLimitHandler;
import me.pelvirio.modules.webapi.handlers.AltLimitRemoveHandler;
import me.pelvirio.modules.webapi.handlers.AltLimitSetHandler;
import me.pelvirio.modules.webapi.handlers.AltsHandler;
import me.pelvirio.modules.webapi.handlers.BanHandler;
import me.pelvirio.modules.webapi.handlers.CaseLookupHandler;
import me.pelvirio.modules.webapi.handlers.IpLookupHandler;
import me.pelvirio.modules.webapi.handlers.KickHandler;
import me.pelvirio.modules.webapi.handlers.MuteHandler;
import me.pelvirio.modules.webapi.handlers.NotesAddHandler;
import me.pelvirio.modules.webapi.handlers.NotesHandler;
import me.pelvirio.modules.webapi.handlers.NotesRemoveHandler;
import me.pelvirio.modules.webapi.handlers.PlayerHistoryHandler;
import me.pelvirio.modules.webapi.handlers.PlayerInfoHandler;
import me.pelvirio.modules.webapi.handlers.ServerStatsHandler;
import me.pelvirio.modules.webapi.handlers.UnbanHandler;
import me.pelvirio.modules.webapi.handlers.UnmuteHandler;
import me.pelvirio.modules.webapi.handlers.WarnHandler;
import me.pelvirio.modules.webapi.handlers.WarnHistoryHandler;
import me.pelvirio.modules.webapi.handlers.WarnTemplatesHandler;
import me.pelvirio.modules.webapi.middleware.AuthenticationMiddleware;
import me.pelvirio.modules.webapi.middleware.AuthenticationWrapper;
import me.pelvirio.modules.webapi.middleware.RequestLoggingMiddleware;
import me.pelvirio.modules.webapi.security.TokenManager;
import me.pelvirio.utils.ColorUtils;

import org.bukkit.Bukkit;

public class WebApiServer {

    private final WebApiModule module;
    /**
     * The config reference is fetched once in the constructor, but host and port are read from it
     * only when start runs.
     */
    private final WebApiConfig config;
    private final TokenManager tokenManager;
    private final AuthenticationMiddleware authMiddleware;
    /**
     * Both the server and its executor stay null until start runs, which is why stop checks them
     * before use.
     */
    private HttpServer server;
    private ExecutorService executor;
    private RequestLoggingMiddleware requestLoggingMiddleware;
    /**
     * Each constructor overwrites this, so the static helpers always log through the last
     * WebApiServer built. While it is null they still send replies, only without logging.
     */
    private static WebApiServer instance;

    /**
     * Construction sets up authentication and logging only; no socket is opened until start.
     */
    public WebApiServer(WebApiModule module, TokenManager tokenManager) {
        this.module = module;
        this.config = module.getConfig();
        this.tokenManager = tokenManager;
        this.authMiddleware = new AuthenticationMiddleware(tokenManager);
        this.requestLoggingMiddleware = new RequestLoggingMiddleware(module);
        instance = this;
    }

    public void start() throws IOException {
        String host = config.getServerHost();
        int port = config.getServerPort();
        
        // A backlog of 0 asks HttpServer to use the system default queue length for pending
        // connections.
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        // With a fixed pool of ten threads, at most ten exchanges run at once and further requests
        // wait for a free thread.
        executor = Executors.newFixedThreadPool(10);
        server.setExecutor(executor);
        
        // This replaces the logger made in the constructor, so the instance used by
        // sendResponseInstance is the one created at start.
        this.requestLoggingMiddleware = new RequestLoggingMiddleware(module);
        
        // Contexts are registered before server.start, so every path is mapped once the socket
        // begins accepting requests.
        registerEndpoints();
        
        server.start();
        module.getPlugin().getLogger().info(ColorUtils.colorize("&#FF8800[WebAPI] &#00FF00HTTP server started on " + host + ":" + port));
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 means the server does not wait for exchanges in progress. The executor
            // is then told to stop accepting tasks, but tasks already running may finish.
            server.stop(0);
            if (executor != null) {
                executor.shutdown();
            }
        }
    }

    /**
     * HttpServer picks the context with the longest matching path prefix. A request to
     * /zenith/api/warn/history therefore reaches WarnHistoryHandler, while /zenith/api/warn
     * reaches WarnHandler.
     */
    private void registerEndpoints() {
        server.createContext("/zenith/api/player/getinfo", new AuthenticationWrapper(new PlayerInfoHandler(module), authMiddleware));
        server.createContext("/zenith/api/case/lookup", new AuthenticationWrapper(new CaseLookupHandler(module), authMiddleware));
        server.createContext("/zenith/api/ip/lookup", new AuthenticationWrapper(new IpLookupHandler(module), authMiddleware));
        server.createContext("/zenith/api/player/history", new AuthenticationWrapper(new PlayerHistoryHandler(module), authMiddleware));
        server.createContext("/zenith/api/player/alts", new AuthenticationWrapper(new AltsHandler(module), authMiddleware));
        server.createContext("/zenith/api/ban", new AuthenticationWrapper(new BanHandler(module), authMiddleware));
        server.createContext("/zenith/api/unban", new AuthenticationWrapper(new UnbanHandler(module), authMiddleware));
        server.createContext("/zenith/api/kick", new AuthenticationWrapper(new KickHandler(module), authMiddleware));
        server.createContext("/zenith/api/mute", new AuthenticationWrapper(new MuteHandler(module), authMiddleware));
        server.createContext("/zenith/api/unmute", new AuthenticationWrapper(new UnmuteHandler(module), authMiddleware));
        server.createContext("/zenith/api/warn", new AuthenticationWrapper(new WarnHandler(module), authMiddleware));
        server.createContext("/zenith/api/warn/history", new AuthenticationWrapper(new WarnHistoryHandler(module), authMiddleware));
        server.createContext("/zenith/api/warn/templates", new AuthenticationWrapper(new WarnTemplatesHandler(module), authMiddleware));
        server.createContext("/zenith/api/altlimit", new AuthenticationWrapper(new AltLimitHandler(module), authMiddleware));
        server.createContext("/zenith/api/altlimit/set", new AuthenticationWrapper(new AltLimitSetHandler(module), authMiddleware));
        server.createContext("/zenith/api/altlimit/remove", new AuthenticationWrapper(new AltLimitRemoveHandler(module), authMiddleware));
        server.createContext("/zenith/api/notes", new AuthenticationWrapper(new NotesHandler(module), authMiddleware));
        server.createContext("/zenith/api/notes/add", new AuthenticationWrapper(new NotesAddHandler(module), authMiddleware));
        server.createContext("/zenith/api/notes/remove", new AuthenticationWrapper(new NotesRemoveHandler(module), authMiddleware));
        server.createContext("/zenith/api/server/stats", new AuthenticationWrapper(new ServerStatsHandler(module), authMiddleware));
        // Health and info are registered without AuthenticationWrapper, so they answer without
        // going through the token check.
        server.createContext("/zenith/api/health", new HealthCheckHandler());
        server.createContext("/zenith/api/info", new ApiInfoHandler());
    }

    private class HealthCheckHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // The body is a fixed JSON string, so this only shows that the server is accepting and
            // handling requests.
            String response = "{\"status\":\"ok\",\"module\":\"web-api\"}";
            sendResponse(exchange, 200, response, "application/json");
        }
    }

    private class ApiInfoHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // The JSON is assembled by hand, so every string taken from plugin or server metadata
            // passes through escapeJson to keep the quoting intact.
            StringBuilder response = new StringBuilder();
            response.append("{\n");
            

            response.append("  \"plugin\": {\n");
            response.append("    \"name\": \"").append(escapeJson(module.getPlugin().getPluginMeta().getName())).append("\",\n");
            response.append("    \"version\": \"").append(escapeJson(module.getPlugin().getPluginMeta().getVersion())).append("\",\n");
            response.append("    \"description\": \"").append(escapeJson(module.getPlugin().getPluginMeta().getDescription())).append("\",\n");
            response.append("    \"authors\": [");
            // A comma is written after every author except the last. For three authors, commas
            // follow indexes 0 and 1, giving ["a","b","c"].
            String[] authors = module.getPlugin().getPluginMeta().getAuthors().toArray(new String[0]);
            for (int i = 0; i < authors.length; i++) {
                response.append("\"").append(escapeJson(authors[i])).append("\"");
                if (i < authors.length - 1) {
                    response.append(",");
                }
            }
            response.append("],\n");
            response.append("    \"website\": \"").append(escapeJson(module.getPlugin().getPluginMeta().getWebsite())).append("\",\n");
            response.append("    \"api_version\": \"").append(module.getPlugin().getPluginMeta().getAPIVersion()).append("\"\n");
            response.append("  },\n");
            
            // Informações do servidor
            response.append("  \"server\": {\n");
            response.append("    \"name\": \"Minecraft Server\",\n");
            // These server values are read at request time, so online_players reflects the count
            // when the info page is fetched.
            response.append("    \"version\": \"").append(escapeJson(Bukkit.getVersion())).append("\",\n");
            response.append("    \"bukkit_version\": \"").append(escapeJson(Bukkit.getBukkitVersion())).append("\",\n");
            response.append("    \"online_players\": ").append(Bukkit.getOnlinePlayers().size()).append(",\n");
            response.append("    \"max_players\": ").append(Bukkit.getMaxPlayers()).append("\n");
            response.append("  },\n");
            
            response.append("  \"api\": {\n");
            response.append("    \"name\": \"Zenith Mod Web API\",\n");
            response.append("    \"version\": \"1.0.0\",\n");
            response.append("    \"base_url\": \"/zenith/api\",\n");
            response.append("    \"features\": [\n");
            response.append("      \"Player Information Lookup\",\n");
            response.append("      \"Case Management\",\n");
            response.append("      \"IP Address Analysis\",\n");
            response.append("      \"Player History Tracking\",\n");
            response.append("      \"Alternate Account Detection\",\n");
            response.append("      \"Server Statistics\",\n");
            response.append("      \"Request Logging\"\n");
            response.append("    ]\n");
            response.append("  },\n");
            
            // Endpoints
            response.append("  \"endpoints\": [\n");
            response.append("    \"GET /zenith/api/player/getinfo?name=<name>\",\n");
            response.append("    \"GET /zenith/api/player/getinfo?uuid=<uuid>\",\n");
            response.append("    \"GET /zenith/api/case/lookup?case_id=<case_id>\",\n");
            response.append("    \"GET /zenith/api/ip/lookup?ip=<ip_address>\",\n");
            response.append("    \"GET /zenith/api/player/history?name=<name>&limit=<limit>&offset=<offset>\",\n");
            response.append("    \"GET /zenith/api/player/history?uuid=<uuid>&limit=<limit>&offset=<offset>\",\n");
            response.append("    \"GET /zenith/api/player/alts?name=<name>&threshold=<threshold>&limit=<limit>\",\n");
            response.append("    \"GET /zenith/api/player/alts?uuid=<uuid>&threshold=<threshold>&limit=<limit>\",\n");
            response.append("    \"POST /zenith/api/ban?player=<name>?reason=<reason>&duration=<duration>\",\n");
            response.append("    \"POST /zenith/api/unban?player=<name>\",\n");
            response.append("    \"POST /zenith/api/kick?player=<name>?reason=<reason>\",\n");
            response.append("    \"POST /zenith/api/mute?player=<name>?reason=<reason>&duration=<duration>\",\n");
            response.append("    \"POST /zenith/api/unmute?player=<name>\",\n");
            response.append("    \"GET /zenith/api/server/stats\",\n");
            response.append("    \"GET /zenith/api/health\",\n");
            response.append("    \"GET /zenith/api/info\"\n");
            response.append("  ],\n");
            
            response.append("  \"examples\": {\n");
            response.append("    \"player_info\": \"/zenith/api/player/getinfo?name=ExamplePlayer\",\n");
            response.append("    \"case_lookup\": \"/zenith/api/case/lookup?case_id=12345\",\n");
            response.append("    \"ip_lookup\": \"/zenith/api/ip/lookup?ip=127.0.0.1\",\n");
            response.append("    \"player_history\": \"/zenith/api/player/history?name=ExamplePlayer&limit=10\",\n");
            response.append("    \"find_alts\": \"/zenith/api/player/alts?name=ExamplePlayer&threshold=2\",\n");
            response.append("    \"ban_player\": \"/zenith/api/ban?player=ExamplePlayer?reason=Griefing&duration=7d\",\n");
            response.append("    \"kick_player\": \"/zenith/api/kick?player=ExamplePlayer?reason=Spam\",\n");
            response.append("    \"mute_player\": \"/zenith/api/mute?player=ExamplePlayer?reason=Spam&duration=1h\",\n");
            response.append("    \"server_stats\": \"/zenith/api/server/stats\"\n");
            response.append("  }\n");
            
            response.append("}");
            
            sendResponse(exchange, 200, response.toString(), "application/json");
        }
        
        /**
         * Null becomes an empty string rather than the text null. Backslashes are doubled first so
         * the backslashes added by later replacements are not doubled again. For example, a"b
         * becomes a\"b, but with the order reversed it would become a\\"b.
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

    /**
     * Handlers call this static entry point; when a server instance exists, the reply is delegated
     * so it is also timed and logged. Otherwise the same headers and body are written here with no
     * logging.
     */
    public static void sendResponse(HttpExchange exchange, int statusCode, String response, String contentType) throws IOException {
        if (instance != null) {
            instance.sendResponseInstance(exchange, statusCode, response, contentType);
        } else {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The CORS headers allow any origin and any request header, and they list GET, POST,
            // PUT and DELETE as permitted methods.
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE");
            exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "*");
            // The declared length is the byte count of the same getBytes() result that is written,
            // so multi-byte characters are not cut off.
            exchange.sendResponseHeaders(statusCode, response.getBytes().length);
            OutputStream os = exchange.getResponseBody();
            os.write(response.getBytes());
            // Closing the body stream completes the exchange; a handler must not write to it after
            // this returns.
            os.close();
        }
    }

    public static void sendErrorResponse(HttpExchange exchange, int statusCode, String error) throws IOException {
        // The error text is placed between quotes as given, and the status code appears both as
        // the HTTP status and in the body. For example, 404 and "not found" give {"error":"not
        // found","status":404}.
        String response = "{\"error\":\"" + error + "\",\"status\":" + statusCode + "}";
        sendResponse(exchange, statusCode, response, "application/json");
    }

    private void sendResponseInstance(HttpExchange exchange, int statusCode, String response, String contentType) throws IOException {
        // Timing starts here, so the logged time covers only writing headers and body, not the
        // handler's own work before the call.
        long startTime = System.currentTimeMillis();
        
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE");
            exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "*");
            exchange.sendResponseHeaders(statusCode, response.getBytes().length);
            OutputStream os = exchange.getResponseBody();
            os.write(response.getBytes());
            os.close();
        } finally {
            // Logging runs in finally, so an exchange is recorded even when writing fails. For
            // example, a start at 1000 ms and an end at 1003 ms log 3 ms with the intended status
            // code.
            long responseTime = System.currentTimeMillis() - startTime;
            requestLoggingMiddleware.logRequest(exchange, statusCode, responseTime);
        }
    }
}
