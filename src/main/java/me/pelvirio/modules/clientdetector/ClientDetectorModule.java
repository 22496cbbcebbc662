/*
 * Sends a chat notice naming the client a player joined with to each online player who holds the
 * notify permission. handlePlayerJoin checks the enabled, notification and bypass settings, turns
 * the client brand into a readable label with parseClientBrand, fills the message format, and
 * passes the result to sendNotification. sendNotification can add a hover of live player details
 * built by createHoverComponent and replaceHoverPlaceholders. All settings come from
 * ClientDetectorConfig, which reloadConfig re-reads in place.
 */
package me.pelvirio.modules.clientdetector;

import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.IPUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ClientDetectorModule {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private ClientDetectorConfig config;

    public ClientDetectorModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.config = new ClientDetectorConfig(plugin);
    }

    /**
     * Initialize the client detector module
     */
    public void initialize() {
        // This only logs. A disabled module still exists, and handlePlayerJoin checks the flag
        // itself on every join.
        if (!config.isEnabled()) {
            logger.info("Client Detector module is disabled");
            return;
        }

        logger.info("Client Detector module initialized");
    }

    /**
     * Handle player join event for client detection
     */
    public void handlePlayerJoin(Player player) {
        if (!config.isEnabled() || !config.isNotificationsEnabled()) {
            return;
        }

        // Check if player has bypass permission
        if (player.hasPermission("zenith.join.client.bypass")) {
            // Debug lines in this module are written only when the log-to-file setting is on.
            if (config.isLogToFile()) {
                logger.debug("Player " + player.getName() + " has bypass permission, skipping client detection");
            }
            return;
        }

        try {
            // Get client brand name from the Bukkit API
            String clientBrand = player.getClientBrandName();
            
            // Parse client brand to get readable client name
            String clientInfo = parseClientBrand(clientBrand);

            // Format notification message
            String message = formatNotificationMessage(player.getName(), clientInfo);
            
            // Log detected client
            if (config.isLogToFile()) {
                logger.debug("Player " + player.getName() + " joined using: " + clientInfo);
            }

            // Send notification to players with permission
            sendNotification(message, player);

            if (config.isLogToFile()) {
                logger.debug("Sent client detection notification with hover for player: " + player.getName());
                logger.debug("Hover enabled: " + config.isHoverEnabled());
                logger.debug("Hover text lines: " + config.getHoverText().size());
            }

        } catch (Exception e) {
            // Any failure while building or sending is reduced to a warning without the exception,
            // and the join goes on.
            logger.warning("Failed to handle client detection for player: " + player.getName());
        }
    }

    /**
     * Format notification message
     */
    private String formatNotificationMessage(String playerName, String clientInfo) {
        // Placeholders are filled before colorizing, so color codes inside the prefix and the
        // format are both converted.
        String message = config.getMessageFormat();
        
        // Get prefix from messages.yml
        String prefix = plugin.getConfigManager().getConfig("messages.yml").getString("prefix", "&#00FFAA[Zenith] ");
        
        // Replace placeholders
        message = message.replace("{player}", playerName);
        message = message.replace("{client}", clientInfo);
        // The prefix is read from messages.yml on every call, and the fallback is used when the
        // key is absent.
        message = message.replace("{prefix}", prefix);
        
        // Colorize message
        message = ColorUtils.colorize(message);
        
        return message;
    }

    /**
     * Parse client brand name into readable format
     */
    private String parseClientBrand(String brand) {
        // A null or empty brand counts as vanilla.
        if (brand == null || brand.isEmpty()) {
            return "Vanilla Minecraft";
        }

        // Matching uses the lowercased brand with the proxy suffix removed. For example, "Fabric
        // (Velocity)" becomes "fabric" and gives "Fabric Client".
        String lowerBrand = brand.replace(" (Velocity)", "").toLowerCase();
        
        // Remove (Velocity) suffix from all client brands
        brand = brand.replace(" (Velocity)", "");
        
        // Remove (Velocity) suffix again
        brand = brand.replace(" (Velocity)", "");
        
        // Check for known client patterns
        if (lowerBrand.contains("fabric")) {
            // Fabric is tested first and its sub-checks run in this order, so a brand naming both
            // fabric and forge, or both iris and sodium, takes the earlier label.
            if (lowerBrand.contains("feather")) {
                return "Feather Client (Fabric)";
            } else if (lowerBrand.contains("iris")) {
                return "Iris Shaders (Fabric)";
            } else if (lowerBrand.contains("sodium")) {
                return "Sodium (Fabric)";
            } else if (lowerBrand.contains("lithium")) {
                return "Lithium (Fabric)";
            } else if (lowerBrand.contains("phosphor")) {
                return "Phosphor (Fabric)";
            } else {
                return "Fabric Client";
            }
        } else if (lowerBrand.contains("forge")) {
            return "Forge Client";
        } else if (lowerBrand.contains("quilt")) {
            return "Quilt Client";
        } else if (lowerBrand.contains("optifine")) {
            return "OptiFine";
        } else if (lowerBrand.contains("lunar")) {
            return "Lunar Client";
        } else if (lowerBrand.contains("badlion")) {
            return "Badlion Client";
        } else if (lowerBrand.contains("labymod")) {
            return "LabyMod";
        } else if (lowerBrand.equals("vanilla") || lowerBrand.equals("minecraft")) {
            // Vanilla needs an exact match, so a brand such as "vanilla-plus" falls through to the
            // custom label.
            return "Vanilla Minecraft";
        } else {
            // The custom label keeps the brand's original casing. For example, "MyClient
            // (Velocity)" gives "Custom Client (MyClient)".
            return "Custom Client (" + brand + ")";
        }
    }

    /**
     * Send notification to players with permission
     */
    private void sendNotification(String message, Player targetPlayer) {
        // The joining player also receives the notice if they hold the permission.
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (onlinePlayer.hasPermission(config.getPermission())) {
                if (config.isHoverEnabled()) {
                    // Create hover component for this specific player
                    Component hoverComponent = createHoverComponent(targetPlayer);
                    Component messageComponent = LegacyComponentSerializer.legacySection()
                        .deserialize(message)
                        .hoverEvent(HoverEvent.showText(hoverComponent));
                    onlinePlayer.sendMessage(messageComponent);
                } else {
                    // Without hover, the already colorized string is sent unchanged.
                    onlinePlayer.sendMessage(message);
                }
            }
        }
    }

    /**
     * Create hover component with player information
     */
    private Component createHoverComponent(Player player) {
        List<String> hoverTextLines = config.getHoverText();
        
        // Debug: Log hover text lines
        if (config.isLogToFile()) {
            logger.debug("Creating hover component for player: " + player.getName());
            logger.debug("Hover text lines count: " + hoverTextLines.size());
        }
        
        // If hover text is empty, return a fallback component with the player name
        if (hoverTextLines.isEmpty()) {
            return Component.text("Player: " + player.getName())
                .color(NamedTextColor.YELLOW);
        }
        
        // Build hover text with proper line breaks using \n
        StringBuilder hoverText = new StringBuilder();
        // Lines are joined with a newline between them and none after the last, so three lines get
        // two breaks.
        for (int i = 0; i < hoverTextLines.size(); i++) {
            String line = hoverTextLines.get(i);
            String processedLine = replaceHoverPlaceholders(line, player);
            hoverText.append(processedLine);
            
            // Add line break except for the last line
            if (i < hoverTextLines.size() - 1) {
                hoverText.append("\n");
            }
        }
        
        String finalHoverText = hoverText.toString();
        
        // Colorize and deserialize the complete hover text
        return LegacyComponentSerializer.legacySection().deserialize(ColorUtils.colorize(finalHoverText));
    }
    
    /**
     * Replace placeholders in hover text
     */
    private String replaceHoverPlaceholders(String text, Player player) {
        // Get prefix from messages.yml
        String prefix = plugin.getConfigManager().getConfig("messages.yml").getString("prefix", "&#00FFAA[Zenith] ");
        
        // Replace player information placeholders
        text = text.replace("{player}", player.getName());
        // The UUID and IP come from the live player, and the IP is resolved through IPUtils.
        text = text.replace("{uuid}", player.getUniqueId().toString());
        text = text.replace("{ip}", getPlayerIp(player));
        text = text.replace("{ping}", String.valueOf(getPlayerPing(player)));
        text = text.replace("{client}", parseClientBrand(player.getClientBrandName()));
        // No version source is used, so {version} always shows Unknown.
        text = text.replace("{version}", "Unknown");
        text = text.replace("{world}", player.getWorld().getName());
        text = text.replace("{gamemode}", player.getGameMode().name());
        // Health and coordinates are rounded with Math.round, which rounds halves up: health 19.5
        // shows 20, and an x of -3.5 shows -3.
        text = text.replace("{health}", String.valueOf(Math.round(player.getHealth())));
        text = text.replace("{food}", String.valueOf(player.getFoodLevel()));
        text = text.replace("{x}", String.valueOf(Math.round(player.getLocation().getX())));
        text = text.replace("{y}", String.valueOf(Math.round(player.getLocation().getY())));
        text = text.replace("{z}", String.valueOf(Math.round(player.getLocation().getZ())));
        
        // Replace prefix placeholder
        text = text.replace("{prefix}", prefix);
        
        // {prefix} is filled last, with the prefix read from messages.yml once for each hover
        // line.
        return text;
    }
    
    /**
     * Get player IP address
     */
    private String getPlayerIp(Player player) {
        return IPUtils.getPlayerIp(plugin, player);
    }
    
    /**
     * Get player ping
     */
    private int getPlayerPing(Player player) {
        try {
            // Any exception from the ping call yields 0 for {ping}.
            return player.getPing();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reload module configuration
     */
    public void reloadConfig() {
        // Reloads into the same config object, so the module picks up new settings without
        // replacing it.
        config.reload();
        logger.reload("Client Detector module configuration reloaded");
    }

    /**
     * Get module configuration
     */
    public ClientDetectorConfig getConfig() {
        return config;
    }

    /**
     * Check if module is enabled
     */
    public boolean isEnabled() {
        return config.isEnabled();
    }
}
