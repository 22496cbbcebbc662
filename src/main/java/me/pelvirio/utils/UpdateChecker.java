package me.pelvirio.utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.pelvirio.ZenithMod;

/**
 * Reads the newest published version from the version list at "update_checker.url" in config.yml
 * (a Modrinth-style JSON array, newest first) and compares version strings.
 */
public class UpdateChecker {
    
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    
    private final ZenithMod plugin;
    
    /**
     * Built lazily by the first check, so constructing the checker does no I/O.
     */
    private HttpClient httpClient;
    
    public UpdateChecker(ZenithMod plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Completes with the first entry's "version_number", or with null when the address is unset,
     * the service cannot be reached, answers other than 200, or sends something else. It never
     * completes exceptionally; failures are only logged at debug level.
     */
    public CompletableFuture<String> checkForUpdate() {
        try {
            String url = plugin.getConfig().getString("update_checker.url", "");
            if (url == null || url.isBlank()) {
                return CompletableFuture.completedFuture(null);
            }
            
            HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
                    .timeout(TIMEOUT)
                    .header("Accept", "application/json")
                    .header("User-Agent", "Zenith-Mod/" + plugin.getPluginMeta().getVersion())
                    .GET()
                    .build();
            
            return getHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .thenApply(response -> response.statusCode() == 200 ? parseLatestVersion(response.body()) : null)
                    .exceptionally(e -> {
                        logDebug("Update check failed: " + e.getMessage());
                        return null;
                    });
        } catch (Exception e) {
            logDebug("Update check failed: " + e.getMessage());
            return CompletableFuture.completedFuture(null);
        }
    }
    
    private synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClient.newBuilder()
                    .connectTimeout(TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
        }
        return httpClient;
    }
    
    /**
     * Anything but a non-empty array whose first element has a string "version_number" gives null.
     */
    private String parseLatestVersion(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonArray()) {
                return null;
            }
            JsonArray versions = element.getAsJsonArray();
            if (versions.size() == 0 || !versions.get(0).isJsonObject()) {
                return null;
            }
            JsonObject latest = versions.get(0).getAsJsonObject();
            JsonElement versionNumber = latest.get("version_number");
            if (versionNumber == null || !versionNumber.isJsonPrimitive()) {
                return null;
            }
            return versionNumber.getAsString();
        } catch (Exception e) {
            logDebug("Could not read the version list: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Compares dotted numbers part by part; a leading "v" is ignored, each part counts only its
     * leading digits and missing parts count as 0. Example: "v1.2.10" is newer than "1.2.9", and
     * "1.2.0" is not newer than "1.2". Null on either side gives false.
     */
    public boolean isNewerVersion(String remote, String current) {
        if (remote == null || current == null) {
            return false;
        }
        
        String[] remoteParts = stripPrefix(remote).split("\\.");
        String[] currentParts = stripPrefix(current).split("\\.");
        int length = Math.max(remoteParts.length, currentParts.length);
        
        for (int i = 0; i < length; i++) {
            long remotePart = i < remoteParts.length ? leadingNumber(remoteParts[i]) : 0;
            long currentPart = i < currentParts.length ? leadingNumber(currentParts[i]) : 0;
            if (remotePart != currentPart) {
                return remotePart > currentPart;
            }
        }
        return false;
    }
    
    private static String stripPrefix(String version) {
        String trimmed = version.trim();
        if (trimmed.startsWith("v") || trimmed.startsWith("V")) {
            return trimmed.substring(1);
        }
        return trimmed;
    }
    
    /**
     * "10-SNAPSHOT" gives 10, and a part with no leading digit gives 0.
     */
    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && part.charAt(end) >= '0' && part.charAt(end) <= '9') {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
    
    /**
     * The checker can run before or after the logger exists, and a failed check must stay quiet.
     */
    private void logDebug(String message) {
        try {
            ZenithLogger.getInstance().debug("[UpdateChecker] " + message);
        } catch (IllegalStateException e) {
            // Logger not initialised; nothing to log to.
        }
    }
}
