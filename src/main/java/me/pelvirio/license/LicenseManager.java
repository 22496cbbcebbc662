package me.pelvirio.license;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

/**
 * Checks the licence key from config.yml ("license.key") against the licence server at
 * "license.server_url". The licence counts as valid only when the server answers HTTP 200 with
 * "valid": true; a missing key, a missing address, no answer or a refusal all mean invalid.
 */
public class LicenseManager {
    
    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private static final String WEB_API_ADDON = "web-api";
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    
    /**
     * Written by validateLicense on the enabling thread and read later from other threads.
     */
    private volatile String licenseKey;
    private volatile boolean licenseValid;
    private volatile LicenseResponse licenseResponse;
    
    public LicenseManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    /**
     * Sends {"license_key", "plugin", "version"} to the licence server and keeps its answer. Blocks
     * for at most about twice TIMEOUT. Never throws: every failure is logged as a warning and
     * returns false.
     */
    public boolean validateLicense() {
        licenseValid = false;
        licenseResponse = null;
        
        try {
            String key = plugin.getConfig().getString("license.key", "");
            licenseKey = key != null ? key.trim() : "";
            if (licenseKey.isEmpty()) {
                logger.warning("No license key set in config.yml (license.key)");
                return false;
            }
            
            String serverUrl = plugin.getConfig().getString("license.server_url", "");
            if (serverUrl == null || serverUrl.isBlank()) {
                logger.warning("No license server set in config.yml (license.server_url)");
                return false;
            }
            
            JsonObject body = new JsonObject();
            body.addProperty("license_key", licenseKey);
            body.addProperty("plugin", plugin.getPluginMeta().getName());
            body.addProperty("version", plugin.getPluginMeta().getVersion());
            
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(TIMEOUT)
                    .build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(serverUrl.trim()))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
            
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            licenseResponse = parseResponse(response.body());
            
            if (response.statusCode() == 200 && licenseResponse != null && licenseResponse.isValid()) {
                licenseValid = true;
                return true;
            }
            
            String reason = licenseResponse != null && licenseResponse.getMessage() != null
                    ? licenseResponse.getMessage()
                    : "no valid answer";
            logger.warning("License server refused the license key (HTTP " + response.statusCode() + "): " + reason);
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warning("License check was interrupted");
            return false;
        } catch (Exception e) {
            logger.warning("Could not reach the license server: " + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? " - " + e.getMessage() : ""));
            return false;
        }
    }
    
    /**
     * A body that is not a JSON object gives null. "addons" entries that are not strings are
     * skipped.
     */
    private LicenseResponse parseResponse(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject json = element.getAsJsonObject();
            
            List<String> addons = new ArrayList<>();
            if (json.has("addons") && json.get("addons").isJsonArray()) {
                JsonArray array = json.getAsJsonArray("addons");
                for (JsonElement addon : array) {
                    if (addon.isJsonPrimitive() && addon.getAsJsonPrimitive().isString()) {
                        addons.add(addon.getAsString());
                    }
                }
            }
            
            return new LicenseResponse(
                    getBoolean(json, "valid"),
                    getString(json, "message"),
                    getString(json, "discord_username"),
                    getString(json, "expire_date"),
                    addons
            );
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Only a JSON boolean true counts; "true" as a string does not.
     */
    private static boolean getBoolean(JsonObject json, String field) {
        JsonElement value = json.get(field);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }
    
    private static String getString(JsonObject json, String field) {
        JsonElement value = json.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
    
    public boolean isLicenseValid() {
        return licenseValid;
    }
    
    /**
     * True only for a valid licence whose answer lists the "web-api" addon.
     */
    public boolean hasWebApiAddon() {
        LicenseResponse response = licenseResponse;
        return licenseValid && response != null && response.hasAddon(WEB_API_ADDON);
    }
    
    /**
     * Example: "ABCD-1234-WXYZ" gives "**********WXYZ". A key of four characters or fewer is
     * masked entirely, and no key gives "Not set".
     */
    public String getMaskedLicenseKey() {
        String key = licenseKey;
        if (key == null || key.isEmpty()) {
            return "Not set";
        }
        if (key.length() <= 4) {
            return "****";
        }
        return "*".repeat(key.length() - 4) + key.substring(key.length() - 4);
    }
    
    /**
     * Null until the server has answered with a JSON object; kept after a refusal as well.
     */
    public LicenseResponse getLicenseResponse() {
        return licenseResponse;
    }
}
