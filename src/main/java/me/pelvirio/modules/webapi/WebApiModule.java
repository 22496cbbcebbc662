/*
 * Starts the REST server for moderation data, but only after three gates pass in order: the module
 * is enabled in config, the plugin's license is valid, and the license includes the web API addon.
 * When the server starts, it logs the address, the license details and the endpoint list, then
 * sets enabled. shutdown stops any server that was created and clears the flag. The getters expose
 * the state that initialize builds up, and WebApiConfig and WebApiServer receive this module
 * itself. Any field that initialize never reached stays null.
 */
package me.pelvirio.modules.webapi;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import me.pelvirio.ZenithMod;
import me.pelvirio.config.ConfigManager;
import me.pelvirio.license.LicenseManager;
import me.pelvirio.modules.webapi.config.WebApiConfig;
import me.pelvirio.modules.webapi.security.TokenManager;
import me.pelvirio.modules.webapi.server.WebApiServer;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

/**
 * Web API Module for ZenithMod
 * Provides REST API access to moderation data
 */
public class WebApiModule {

    private final ZenithMod plugin;
    private final ConfigManager configManager;
    private final ZenithLogger logger;
    /**
     * These four fields are filled one by one as initialize gets past each gate; config is set
     * even when the module is disabled.
     */
    private WebApiConfig config;
    private WebApiServer server;
    private TokenManager tokenManager;
    private LicenseManager licenseManager;
    /**
     * True only after the server has started and its info has been logged; every early return or
     * failure leaves it false.
     */
    private boolean enabled;

    public WebApiModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.logger = ZenithLogger.getInstance();
    }

    /**
     * Initialize the Web API module
     */
    public void initialize() {
        try {
            // Load configuration
            config = new WebApiConfig(this);

            if (!config.isEnabled()) {
                logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFAA00Module is disabled in configuration"));
                return;
            }

            // Get LicenseManager from main plugin
            licenseManager = plugin.getLicenseManager();

            // Validate license before starting API server
            if (licenseManager == null || !licenseManager.isLicenseValid()) {
                logger.warning(ColorUtils
                        .colorize("&#FF8800[WebAPI] &#FF0000License validation failed! API will not start."));
                logger.info(ColorUtils
                        .colorize("&#FF8800[WebAPI] &#FFAA00Get your license at: https://discord.gg/exampleinvite"));
                return;
            }

            // Check if License has Web-API addon
            if (!licenseManager.hasWebApiAddon()) {
                logger.warning(ColorUtils
                        .colorize("&#FF8800[WebAPI] &#FF0000Web-API addon not found in license! API will not start."));
                logger.info(ColorUtils
                        .colorize("&#FF8800[WebAPI] &#FFAA00Purchase Web-API addon at: https://discord.gg/exampleinvite"));
                return;
            }

            // Initialize token manager
            tokenManager = plugin.getTokenManager();

            // Start API server
            try {
                // This inner catch logs a failed start with its message and stack trace; the outer
                // catch covers failures in config loading and the license checks.
                server = new WebApiServer(this, tokenManager);
                server.start();

                logServerInfo();
                // Set last, so a failure inside start or logServerInfo leaves the flag false.
                enabled = true;
            } catch (Exception e) {
                logger.error(
                        ColorUtils.colorize("&#FF8800[WebAPI] &#FF0000Failed to start API server: " + e.getMessage()));
                e.printStackTrace();
            }

        } catch (Exception e) {
            logger.error("Failed to initialize Web API module", e);
        }
    }

    /**
     * Shutdown the Web API module
     */
    public void shutdown() {
        // server is null when initialize returned early or the constructor threw, so there is
        // nothing to stop.
        if (server != null) {
            try {
                server.stop();
                logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#00FF00API server stopped"));
            } catch (Exception e) {
                logger.error(ColorUtils.colorize("&#FF8800[WebAPI] &#FF0000Error stopping API server: " + e.getMessage()));
            }
        }
        // Cleared whether or not stopping succeeded.
        enabled = false;
    }

    /**
     * Log server startup information
     */
    private void logServerInfo() {
        // host is also compared with the detected local address below, so the same address is not
        // logged twice.
        String host = config.getServerHost();
        int port = config.getServerPort();
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#00FF00API server started successfully!"));
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFAA00Server running on: &#FFFFFF" + host + ":" + port));

        // Log license status
        if (licenseManager != null && licenseManager.isLicenseValid()) {
            // The masked key is logged, not the full one.
            String maskedLicense = licenseManager.getMaskedLicenseKey();
            logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFAA00License: &#FFFFFF" + maskedLicense));
            // Without a license response, only the masked key is shown and the holder name and
            // expiry are skipped.
            if (licenseManager.getLicenseResponse() != null) {
                String discordUser = licenseManager.getLicenseResponse().getDiscordUsername();
                String expireDate = licenseManager.getLicenseResponse().getExpireDate();
                logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFAA00Licensed to: &#FFFFFF" + discordUser));
                logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFAA00Expires: &#FFFFFF" + expireDate));
            }
        }

        // Show local network IP if available
        try {
            // getLocalIPv4 catches its own errors and may return null; this outer catch also
            // swallows anything else, so the endpoint list is always logged.
            String localIPv4 = getLocalIPv4();
            if (localIPv4 != null && !localIPv4.equals(host)) {
                logger.info(ColorUtils
                        .colorize("&#FF8800[WebAPI] &#FFAA00Local network access: &#FFFFFF" + localIPv4 + ":" + port));
            }
        } catch (Exception e) {
            // Ignore if can't get local IP
        }

        // Show available endpoints
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFAA00Available endpoints:"));
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFFFFF  GET /zenith/api/player/getinfo?name=<name>"));
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFFFFF  GET /zenith/api/case/lookup?case_id=<case_id>"));
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFFFFF  GET /zenith/api/ip/lookup?ip=<ip_address>"));
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFFFFF  GET /zenith/api/player/history?name=<name>"));
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFFFFF  GET /zenith/api/player/alts?name=<name>"));
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFFFFF  POST /zenith/api/ban?player=<name>?reason=<reason>"));
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFFFFF  POST /zenith/api/kick?player=<name>?reason=<reason>"));
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFFFFF  POST /zenith/api/mute?player=<name>?reason=<reason>"));
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFFFFF  GET /zenith/api/server/stats"));
        logger.info(ColorUtils.colorize("&#FF8800[WebAPI] &#FFFFFF  GET /zenith/api/health"));
    }

    /**
     * Get local IPv4 address for display
     */
    private String getLocalIPv4() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();

                if (!networkInterface.isLoopback() && networkInterface.isUp()) {
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();

                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                            String ip = address.getHostAddress();
                            if (!ip.startsWith("169.254.")) { // Skip link-local addresses
                                return ip;
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // A scan error is only logged, and control falls through to the fallback below.
            logger.error("Error getting local IPv4 address: " + e.getMessage());
        }

        // If no local IP found, try to get default IP
        try {
            // Reached when no address passed the filters or the scan failed; this address is not
            // filtered, so it may be a loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            logger.error("Fallback IP detection failed: " + e.getMessage());
            // Null tells logServerInfo to leave out the local-network line.
            return null;
        }
    }

    // Getters
    public ZenithMod getPlugin() {
        return plugin;
    }

    public WebApiConfig getConfig() {
        return config;
    }

    public WebApiServer getServer() {
        return server;
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    /**
     * Reports whether the server actually started, not the enabled setting in the config.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }
}
