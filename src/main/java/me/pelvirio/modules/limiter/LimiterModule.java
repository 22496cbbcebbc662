package me.pelvirio.modules.limiter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.AltLimitRepository;
import me.pelvirio.data.repositories.PlayerRepository;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.IPUtils;
import me.pelvirio.utils.ZenithLogger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Alt account limiter module for detecting and managing alternate accounts.
 * Notifies staff members when a player joins from an IP that has other accounts.
 * Optionally disconnects players who exceed alt or IP limits.
 */
public class LimiterModule {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    private final PlayerRepository playerRepository;
    private final AltLimitRepository altLimitRepository;
    private final LimiterConfig config;
    
    // Track recently notified players to avoid spam
    private final Map<UUID, Long> playerCooldowns = new ConcurrentHashMap<>();
    
    public LimiterModule(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.playerRepository = plugin.getDatabaseManager().getPlayerRepository();
        this.altLimitRepository = new AltLimitRepository(plugin);
        this.config = new LimiterConfig(plugin);
    }
    
    /**
     * Initialize the limiter module.
     */
    public void initialize() {
        // A failure here is logged and not rethrown, so the module stays in use even if the config
        // did not load.
        try {
            // Load configuration
            config.loadConfig();
            
            logger.info("Limiter module initialized successfully");
        } catch (Exception e) {
            logger.error("Failed to initialize limiter module", e);
        }
    }
    
    /**
     * Check for alt accounts when a player joins.
     * 
     * @param player The joining player
     * @param firstJoin True when the player had no record before this join
     */
    public void checkForAlts(Player player, boolean firstJoin) {
        if (!config.isEnabled()) {
            return;
        }
        
        if (!config.isCheckOnJoin()) {
            return;
        }
        
        // Read here on the calling thread before the async hop. The cooldown is measured from join
        // time, not from when the background lookup finishes.
        UUID playerUuid = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        
        // Note: We check for alts first, then check limits within the alt checking logic
        
        // Check for potential alts asynchronously
        CompletableFuture.runAsync(() -> {
            try {
            String playerIp = IPUtils.getPlayerIp(plugin, player);
                List<PlayerData> potentialAlts = findPlayersWithSameIp(playerIp, playerUuid, firstJoin);
                
                // Alt limits and IP limits are only evaluated when at least one alt was found. A
                // player with no matching accounts skips both checks.
                if (!potentialAlts.isEmpty()) {
                    // Check if we should notify (cooldown check)
                    Long lastCheck = playerCooldowns.get(playerUuid);
                    // Cooldown is in seconds. For example, a cooldown of 300 allows a new
                    // notification once 300000 ms have passed since the last one. The first join
                    // of a UUID always notifies.
                    boolean shouldNotify = lastCheck == null || 
                                        (currentTime - lastCheck) >= (config.getCheckCooldown() * 1000L);
                    
                    if (shouldNotify) {
                        sendAltNotifications(player, potentialAlts, playerIp);
                        playerCooldowns.put(playerUuid, currentTime);
                    }
                    
                    // Check alt limits if enabled (regardless of cooldown)
                    if (config.isAltLimitsEnabled()) {
                        logger.debug("Alt limits enabled, checking limits for " + player.getName() + " with " + potentialAlts.size() + " alts");
                        checkAltLimits(player, potentialAlts, playerIp);
                    } else {
                        logger.debug("Alt limits disabled, skipping check for " + player.getName());
                    }
                    
                    // Check IP limits if enabled
                    if (config.isIpLimitsEnabled()) {
                        checkIpLimits(player, playerIp);
                    }
                }
            } catch (Exception e) {
                logger.error("Error checking for alts for player: " + player.getName(), e);
            }
        });
    }
    
    /**
     * Find players with the same IP address.
     * Only returns accounts that were first seen after the current player.
     * If the current player is not in the database, or joins for the first time, all matches are returned.
     * 
     * @param ip The IP address to check
     * @param excludeUuid UUID to exclude from results
     * @param firstJoin True when the player had no record before this join
     * @return List of potential alt accounts
     */
    private List<PlayerData> findPlayersWithSameIp(String ip, UUID excludeUuid, boolean firstJoin) {
        List<PlayerData> potentialAlts = new ArrayList<>();
        
        // Any failure below is logged and whatever was collected so far is returned. An error can
        // therefore yield an empty or partial list.
        try {
            // Get all players and filter by IP (including IP array)
            List<PlayerData> allPlayers = playerRepository.getAllPlayers().get();
            
            // Get the current player's data to compare first_seen timestamps (a first join had none)
            PlayerData currentPlayer = null;
            for (PlayerData playerData : allPlayers) {
                if (!firstJoin && playerData.getUuid().equals(excludeUuid)) {
                    currentPlayer = playerData;
                    break;
                }
            }
            
            // With no stored record there is no first_seen to compare, so the age filter is
            // skipped and every other account sharing the IP counts.
            if (currentPlayer == null) {
                logger.warning("Current player not found in database, treating all as potential alts");
                // If current player not found, treat all matches as potential alts
                for (PlayerData playerData : allPlayers) {
                    if (!playerData.getUuid().equals(excludeUuid)) {
                        boolean ipMatches = ip.equals(playerData.getLatestIp());
                        if (ipMatches) {
                            potentialAlts.add(playerData);
                        } else if (playerData.getIpArray() != null && playerData.getIpArray().contains(ip)) {
                            potentialAlts.add(playerData);
                        }
                    }
                }
                return potentialAlts;
            }
            
            long currentPlayerFirstSeen = currentPlayer.getFirstSeen();
            
            // Find players with matching IP who were first seen AFTER the current player (newer than current)
            for (PlayerData playerData : allPlayers) {
                if (!playerData.getUuid().equals(excludeUuid)) {
                    boolean ipMatches = ip.equals(playerData.getLatestIp());
                    if (!ipMatches && playerData.getIpArray() != null && playerData.getIpArray().contains(ip)) {
                        ipMatches = true;
                    }
                    
                    // Only include alts that were first seen AFTER the current player (newer)
                    // The younger account is considered the alt, the older account is the main
                    if (ipMatches && playerData.getFirstSeen() > currentPlayerFirstSeen) {
                        potentialAlts.add(playerData);
                        logger.debug("Found alt: " + playerData.getPlayerName() + 
                                   " (first_seen: " + playerData.getFirstSeen() + 
                                   ") is newer than current player (first_seen: " + currentPlayerFirstSeen + ")");
                    } else if (ipMatches) {
                        logger.debug("Skipping " + playerData.getPlayerName() + 
                                   " (first_seen: " + playerData.getFirstSeen() + 
                                   ") - older than current player (first_seen: " + currentPlayerFirstSeen + 
                                   ") - treating as main account");
                    }
                }
            }
            
        } catch (Exception e) {
            logger.error("Error finding players with same IP", e);
        }
        
        return potentialAlts;
    }
    
    /**
     * Send notifications to staff members about potential alt accounts.
     * 
     * @param player The player being checked
     * @param alts List of potential alt accounts
     * @param ip The IP address
     */
    private void sendAltNotifications(Player player, List<PlayerData> alts, String ip) {
        // Don't send notifications if the player has the bypass permission
        if (player.hasPermission("zenith.limiter.bypass")) {
            logger.debug("Player " + player.getName() + " has alt check bypass permission, skipping notifications");
            return;
        }
        
        // Find staff members to notify
        List<Player> staffMembers = new ArrayList<>();
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (onlinePlayer.hasPermission(config.getNotificationPermission())) {
                staffMembers.add(onlinePlayer);
            }
        }
        
        if (staffMembers.isEmpty()) {
            logger.info("Alt detection: " + player.getName() + " may be an alt of " + alts.size() + " other players (no staff online)");
            return;
        }
        
        // Create notification message
        List<PlayerData> altsToShow = alts;
        // Example: 5 alts with a maximum of 3 shown gives "a, b, c (+2 more)". alt_count still
        // reports 5.
        if (alts.size() > config.getMaxAltsShown()) {
            altsToShow = alts.subList(0, config.getMaxAltsShown());
        }
        
        StringBuilder altNames = new StringBuilder();
        for (int i = 0; i < altsToShow.size(); i++) {
            if (i > 0) altNames.append(", ");
            altNames.append(altsToShow.get(i).getPlayerName());
        }
        
        if (alts.size() > config.getMaxAltsShown()) {
            altNames.append(" (+").append(alts.size() - config.getMaxAltsShown()).append(" more)");
        }
        
        String message = config.getNotificationMessage()
            .replace("{player}", player.getName())
            .replace("{alt_count}", String.valueOf(alts.size()))
            .replace("{alts}", altNames.toString())
            .replace("{ip}", config.isShowIpAddress() ? ip : "");
        
        // Apply color codes to the message
        message = ColorUtils.colorize(message);
        
        // Add prefix if it exists
        String prefix = plugin.getConfigManager().getMessagesConfig().getString("prefix", "&#00FFAA[Zenith] ");
        // The prefix is substituted after the message is colorized, so it is colorized separately.
        message = message.replace("{prefix}", ColorUtils.colorize(prefix));
        
        // Send notifications to staff
        for (Player staff : staffMembers) {
            staff.sendMessage(message);
            
            // Play sound if enabled
            if (config.getNotificationSound() != null) {
                try {
                    NamespacedKey soundKey = NamespacedKey.minecraft(config.getNotificationSound().toLowerCase());
                    Sound sound = Registry.SOUNDS.get(soundKey);
                    if (sound != null) {
                        staff.playSound(staff.getLocation(), sound, config.getNotificationSoundVolume(), config.getNotificationSoundPitch());
                    } else {
                        // Fallback to a default sound if the specified one is not found
                        NamespacedKey fallbackKey = NamespacedKey.minecraft("block.note_block.pling");
                        Sound fallbackSound = Registry.SOUNDS.get(fallbackKey);
                        if (fallbackSound != null) {
                            staff.playSound(staff.getLocation(), fallbackSound, config.getNotificationSoundVolume(), config.getNotificationSoundPitch());
                        }
                    }
                } catch (Exception e) {
                    logger.warning("Could not play notification sound: " + config.getNotificationSound());
                }
            }
        }
        
        // Log the alt detection
        StringBuilder altInfo = new StringBuilder();
        // This rebuilds the same truncated list as the chat message so the log matches what staff
        // saw.
        for (int i = 0; i < altsToShow.size(); i++) {
            if (i > 0) altInfo.append(", ");
            altInfo.append(altsToShow.get(i).getPlayerName());
        }
        if (alts.size() > config.getMaxAltsShown()) {
            altInfo.append(" (+").append(alts.size() - config.getMaxAltsShown()).append(" more)");
        }
        logger.info("Alt detection: " + player.getName() + " may be an alt of: " + altInfo.toString() + " (" + staffMembers.size() + " staff notified)");
    }
    
    /**
     * Check if the current alt group exceeds limits for any of the players involved.
     * 
     * @param player The joining player
     * @param alts List of alt accounts (excluding the joining player)
     * @param playerIp The player's IP address
     */
    private void checkAltLimits(Player player, List<PlayerData> alts, String playerIp) {
        try {
            // Skip if player has bypass permission
            if (player.hasPermission("zenith.limiter.bypass")) {
                logger.debug("Player " + player.getName() + " has alt limit bypass permission, skipping check");
                return;
            }
            
            logger.debug("Starting alt limit check for " + player.getName() + " with " + alts.size() + " alts");
            
            // Get all player UUIDs in the alt group (including the joining player)
            List<UUID> allPlayerUuids = new ArrayList<>();
            allPlayerUuids.add(player.getUniqueId());
            for (PlayerData alt : alts) {
                allPlayerUuids.add(alt.getUuid());
            }
            
            logger.debug("Checking alt limits for " + allPlayerUuids.size() + " players: " + allPlayerUuids);
            
            // Check limits for each player in the group
            CompletableFuture<Void> allChecks = CompletableFuture.allOf(
                allPlayerUuids.stream()
                    .map(uuid -> checkPlayerAltLimit(player, uuid, alts.size(), playerIp))
                    .toArray(CompletableFuture[]::new)
            );
            
            // Handle any exceptions
            allChecks.exceptionally(throwable -> {
                logger.error("Error checking alt limits for player: " + player.getName(), throwable);
                return null;
            });
            
        } catch (Exception e) {
            logger.error("Error in alt limit check for player: " + player.getName(), e);
        }
    }
    
    /**
     * Check alt limit for a specific player.
     * 
     * @param joiningPlayer The joining player
     * @param playerUuid The player to check
     * @param totalAlts Total number of alts in the group
     * @param playerIp The player's IP address
     * @return CompletableFuture that completes when the check is done
     */
    private CompletableFuture<Void> checkPlayerAltLimit(Player joiningPlayer, UUID playerUuid, int totalAlts, String playerIp) {
        // maxAlts sentinels: -2 means no per-player limit stored, and -1 means unlimited.
        return altLimitRepository.getAltLimit(playerUuid).thenAccept(maxAlts -> {
            logger.debug("Checking alt limit for player " + playerUuid + ": maxAlts=" + maxAlts + ", totalAlts=" + totalAlts);
            
            // If no specific limit set, use default
            if (maxAlts == -2) {
                maxAlts = config.getDefaultMaxAlts();
                logger.debug("No specific limit set, using default: " + maxAlts);
            }
            
            // Skip if unlimited
            if (maxAlts == -1) {
                logger.debug("Player " + playerUuid + " has unlimited alts, skipping check");
                return;
            }
            
            // Check if the number of alts exceeds the limit
            if (totalAlts > maxAlts) {
                logger.warning("Player " + joiningPlayer.getName() + " cannot join - alt group exceeds limit: " + 
                    totalAlts + " alts (max: " + maxAlts + " for player " + playerUuid + ")");
                
                if (config.isDisconnectOnExceed()) {
                    // Disconnect the joining player
                    logger.debug("Disconnecting player " + joiningPlayer.getName() + " due to alt limit exceeded");
                    // maxAlts is reassigned above and is not effectively final, so the lambda
                    // needs these copies.
                    final int finalCurrentAlts = totalAlts;
                    final int finalMaxAlts = maxAlts;
                    // The repository callback may run off the main thread. Kicking is scheduled
                    // onto the server thread.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        disconnectPlayer(joiningPlayer, finalCurrentAlts, finalMaxAlts, playerIp);
                    });
                }
            } else {
                logger.debug("Player " + playerUuid + " alt limit check passed: " + totalAlts + " <= " + maxAlts);
            }
        });
    }
    
    /**
     * Check IP limits for the joining player.
     * 
     * @param player The joining player
     * @param playerIp The player's current IP address
     */
    private void checkIpLimits(Player player, String playerIp) {
        try {
            // Skip if player has bypass permission
            if (player.hasPermission("zenith.limiter.bypass")) {
                logger.debug("Player " + player.getName() + " has IP limit bypass permission, skipping check");
                return;
            }
            
            // Get player's IP data
            playerRepository.getPlayerByUuid(player.getUniqueId()).thenAccept(playerData -> {
                if (playerData == null) {
                    logger.warning("Player data not found for IP limit check: " + player.getName());
                    return;
                }
                
                // Get IP array
                List<String> ipArray = playerData.getIpArray();
                if (ipArray == null || ipArray.isEmpty()) {
                    logger.debug("No IP array found for player: " + player.getName());
                    return;
                }
                
                // This counts every IP stored for the player, not accounts on the current IP. Only
                // the configured default applies, since there is no per-player IP limit here.
                // Example: 4 stored IPs with a maximum of 3 disconnects the player. A maximum of 0
                // disconnects anyone with a non-empty history.
                int currentIps = ipArray.size();
                int maxIps = config.getDefaultMaxIps();
                
                // Skip if unlimited
                if (maxIps == -1) {
                    return;
                }
                
                // Check if current IP count exceeds limit
                if (currentIps > maxIps) {
                    logger.warning("Player " + player.getName() + " has exceeded IP limit: " + 
                        currentIps + " IPs (max: " + maxIps + ")");
                    
                    if (config.isIpDisconnectOnExceed()) {
                        // Disconnect the player
                        final int finalCurrentIps = currentIps;
                        final int finalMaxIps = maxIps;
                        final String ipList = String.join(", ", ipArray);
                        // The kick must run on the server thread, not in this async callback.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            disconnectPlayerForIpLimit(player, finalCurrentIps, finalMaxIps, playerIp, ipList);
                        });
                    }
                }
            }).exceptionally(throwable -> {
                logger.error("Error checking IP limits for player: " + player.getName(), throwable);
                return null;
            });
            
        } catch (Exception e) {
            logger.error("Error in IP limit check for player: " + player.getName(), e);
        }
    }
    
    /**
     * Disconnect a player for exceeding alt limits.
     * 
     * @param player The player to disconnect
     * @param currentAlts Current number of alts
     * @param maxAlts Maximum allowed alts
     * @param playerIp The player's IP address
     */
    private void disconnectPlayer(Player player, int currentAlts, int maxAlts, String playerIp) {
        List<String> disconnectLines = config.getDisconnectMessage();
        Component disconnectComponent = Component.empty();
        
        // Each line is followed by a newline, including the last one. An empty message list
        // produces an empty kick reason.
        for (String line : disconnectLines) {
            String processedLine = line
                .replace("{player}", player.getName())
                .replace("{current_alts}", String.valueOf(currentAlts))
                .replace("{max_alts}", String.valueOf(maxAlts))
                .replace("{ip}", playerIp);
            
            // Apply color codes
            processedLine = ColorUtils.colorize(processedLine);
            
            // Add prefix if it exists
            String prefix = plugin.getConfigManager().getMessagesConfig().getString("prefix", "&#00FFAA[Zenith] ");
            processedLine = processedLine.replace("{prefix}", ColorUtils.colorize(prefix));
            
            // Convert to Component
            Component lineComponent = LegacyComponentSerializer.legacySection().deserialize(processedLine);
            disconnectComponent = disconnectComponent
                .append(lineComponent)
                .append(Component.newline());
        }
        
        player.kick(disconnectComponent);
        logger.info("Disconnected player " + player.getName() + " for exceeding alt limit");
    }
    
    /**
     * Disconnect a player for exceeding IP limits.
     * 
     * @param player The player to disconnect
     * @param currentIps Current number of IPs
     * @param maxIps Maximum allowed IPs
     * @param playerIp The player's current IP address
     * @param ipList Comma-separated list of all IPs
     */
    private void disconnectPlayerForIpLimit(Player player, int currentIps, int maxIps, String playerIp, String ipList) {
        List<String> disconnectLines = config.getIpDisconnectMessage();
        Component disconnectComponent = Component.empty();
        
        // This builds the kick text the same way as the alt-limit message, with {ip_list} holding
        // every stored IP joined by commas.
        for (String line : disconnectLines) {
            String processedLine = line
                .replace("{player}", player.getName())
                .replace("{current_ips}", String.valueOf(currentIps))
                .replace("{max_ips}", String.valueOf(maxIps))
                .replace("{ip}", playerIp)
                .replace("{ip_list}", ipList);
            
            // Apply color codes
            processedLine = ColorUtils.colorize(processedLine);
            
            // Add prefix if it exists
            String prefix = plugin.getConfigManager().getMessagesConfig().getString("prefix", "&#00FFAA[Zenith] ");
            processedLine = processedLine.replace("{prefix}", ColorUtils.colorize(prefix));
            
            // Convert to Component
            Component lineComponent = LegacyComponentSerializer.legacySection().deserialize(processedLine);
            disconnectComponent = disconnectComponent
                .append(lineComponent)
                .append(Component.newline());
        }
        
        player.kick(disconnectComponent);
        logger.info("Disconnected player " + player.getName() + " for exceeding IP limit");
    }
    
    /**
     * Get the alt limiter configuration.
     * 
     * @return The configuration
     */
    public LimiterConfig getConfig() {
        return config;
    }
    
    /**
     * Get the alt limit repository.
     * 
     * @return The repository
     */
    public AltLimitRepository getAltLimitRepository() {
        return altLimitRepository;
    }
    
    /**
     * Reload the alt limiter module configuration.
     */
    public void reload() {
        try {
            // A failed reload is only logged. The module keeps running with whatever config state
            // loadConfig left behind.
            config.loadConfig();
            logger.info("Limiter module configuration reloaded");
        } catch (Exception e) {
            logger.error("Failed to reload limiter module configuration", e);
        }
    }
}
