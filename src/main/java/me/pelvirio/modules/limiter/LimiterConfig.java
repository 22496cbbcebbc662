/*
 * Holds the limiter module's settings for alt detection, notifications, alt limits, IP limits and
 * history, read from modules/limiter.yml into fields. Nothing is read at construction, so
 * loadConfig must run before the getters return configured values. Until then the fields hold Java
 * defaults (false, 0 and null). Any exception while loading resets every setting to the built-in
 * values in setDefaultValues, and that includes a null configuration from the config manager,
 * which makes the first getBoolean throw. The getters only return the stored fields and never read
 * the file.
 */
package me.pelvirio.modules.limiter;

import java.util.Arrays;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class LimiterConfig {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger = ZenithLogger.getInstance();
    
    /**
     * Kept after loading but never read by the getters, which use only the copied fields.
     */
    private FileConfiguration config;
    
    /**
     * Each setting below is assigned either from its YAML path in loadConfig or from
     * setDefaultValues, and a getter exposes it unchanged.
     */
    private boolean enabled;
    private boolean checkOnJoin;
    private int checkCooldown;
    private int maxAltsShown;
    private boolean showIpAddress;
    private boolean showLastSeen;
    private String notificationPermission;
    private String notificationMessage;
    private String notificationSound;
    private float notificationSoundVolume;
    private float notificationSoundPitch;
    private boolean altLimitsEnabled;
    private int defaultMaxAlts;
    private boolean disconnectOnExceed;
    /**
     * Lines with placeholders such as {current_alts} and {max_alts}, left for the caller to fill.
     */
    private List<String> disconnectMessage;
    private boolean ipLimitsEnabled;
    private int defaultMaxIps;
    private boolean ipDisconnectOnExceed;
    /**
     * Same form as disconnectMessage, with the placeholders {current_ips}, {max_ips} and
     * {ip_list}.
     */
    private List<String> ipDisconnectMessage;
    private boolean storeHistory;
    private int historyRetentionDays;
    
    public LimiterConfig(ZenithMod plugin) {
        this.plugin = plugin;
    }
    
    public void loadConfig() {
        try {
            config = plugin.getConfigManager().loadModuleConfig("modules/limiter.yml");
            
            // Each read supplies its own default, so a missing key does not trigger
            // setDefaultValues.
            enabled = config.getBoolean("enabled", true);
            checkOnJoin = config.getBoolean("alt_detection.check_on_join", true);
            checkCooldown = config.getInt("alt_detection.check_cooldown", 30);
            maxAltsShown = config.getInt("alt_detection.max_alts_shown", 5);
            showIpAddress = config.getBoolean("alt_detection.show_ip_address", true);
            showLastSeen = config.getBoolean("alt_detection.show_last_seen", true);
            
            notificationPermission = config.getString("notifications.permission", "zenith.limiter.alts");
            notificationMessage = config.getString("notifications.message", "&#FF6B6B[Alt Detection] &#FFFFFF{player} &#FFD93Dmay be an alt of: &#FFFFFF{alts}");
            notificationSound = config.getString("notifications.sound", "BLOCK_NOTE_BLOCK_PLING");
            // getDouble returns a double, so volume and pitch are narrowed to float. Their
            // defaults are 0.5 and 1.0.
            notificationSoundVolume = (float) config.getDouble("notifications.sound_volume", 0.5);
            notificationSoundPitch = (float) config.getDouble("notifications.sound_pitch", 1.0);
            
            altLimitsEnabled = config.getBoolean("alt_limits.enabled", true);
            defaultMaxAlts = config.getInt("alt_limits.default_max_alts", 3);
            disconnectOnExceed = config.getBoolean("alt_limits.disconnect_on_exceed", true);
            // A missing key gives an empty list here, not the lines from setDefaultValues. Those
            // lines apply only when loading throws.
            disconnectMessage = config.getStringList("alt_limits.disconnect_message");
            
            ipLimitsEnabled = config.getBoolean("ip_limits.enabled", true);
            defaultMaxIps = config.getInt("ip_limits.default_max_ips", 3);
            ipDisconnectOnExceed = config.getBoolean("ip_limits.disconnect_on_exceed", true);
            // A missing key gives an empty list here as well.
            ipDisconnectMessage = config.getStringList("ip_limits.disconnect_message");
            
            storeHistory = config.getBoolean("database.store_history", true);
            // Read as a plain count. Nothing here enforces a positive value, so zero or negative
            // numbers pass through unchanged.
            historyRetentionDays = config.getInt("database.history_retention_days", 30);
            
            logger.debug("Limiter configuration loaded successfully");
            
        } catch (Exception e) {
            logger.error("Failed to load limiter configuration", e);
            // Every setting field is overwritten here, so none of them keeps a value that was read
            // before the failure.
            setDefaultValues();
        }
    }
    
    /**
     * Mirrors the per-key defaults in loadConfig and adds full disconnect-message lines, which
     * loadConfig has no fallback for. Keep both places in step when changing a default.
     */
    private void setDefaultValues() {
        enabled = true;
        checkOnJoin = true;
        checkCooldown = 30;
        maxAltsShown = 5;
        showIpAddress = true;
        showLastSeen = true;
        notificationPermission = "zenith.limiter.alts";
        notificationMessage = "&#FF6B6B[Alt Detection] &#FFFFFF{player} &#FFD93Dmay be an alt of: &#FFFFFF{alts}";
        notificationSound = "BLOCK_NOTE_BLOCK_PLING";
        notificationSoundVolume = 0.5f;
        notificationSoundPitch = 1.0f;
        altLimitsEnabled = true;
        defaultMaxAlts = 3;
        disconnectOnExceed = true;
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove lines.
        disconnectMessage = Arrays.asList(
            "&#FF6B6B&#lALT ACCOUNT LIMIT EXCEEDED",
            "&#FFFFFFYou have reached your maximum allowed alt accounts.",
            "&#FFD93DCurrent alts: &#FFFFFF{current_alts}",
            "&#FFD93DMaximum allowed: &#FFFFFF{max_alts}",
            "&#FF6B6BContact staff if you believe this is an error."
        );
        ipLimitsEnabled = true;
        defaultMaxIps = 3;
        ipDisconnectOnExceed = true;
        ipDisconnectMessage = Arrays.asList(
            "&#FF6B6B&#lIP LIMIT EXCEEDED",
            "&#FFFFFFYou have used too many different IP addresses.",
            "&#FFD93DCurrent IPs: &#FFFFFF{current_ips}",
            "&#FFD93DMaximum allowed: &#FFFFFF{max_ips}",
            "&#FFD93DUsed IPs: &#FFFFFF{ip_list}",
            "&#FF6B6BContact staff if you believe this is an error."
        );
        storeHistory = true;
        historyRetentionDays = 30;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public boolean isCheckOnJoin() {
        return checkOnJoin;
    }
    
    public int getCheckCooldown() {
        return checkCooldown;
    }
    
    public int getMaxAltsShown() {
        return maxAltsShown;
    }
    
    public boolean isShowIpAddress() {
        return showIpAddress;
    }
    
    public boolean isShowLastSeen() {
        return showLastSeen;
    }
    
    public String getNotificationPermission() {
        return notificationPermission;
    }
    
    public String getNotificationMessage() {
        return notificationMessage;
    }
    
    public String getNotificationSound() {
        return notificationSound;
    }
    
    public float getNotificationSoundVolume() {
        return notificationSoundVolume;
    }
    
    public float getNotificationSoundPitch() {
        return notificationSoundPitch;
    }
    
    public boolean isAltLimitsEnabled() {
        return altLimitsEnabled;
    }
    
    public int getDefaultMaxAlts() {
        return defaultMaxAlts;
    }
    
    public boolean isDisconnectOnExceed() {
        return disconnectOnExceed;
    }
    
    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getDisconnectMessage() {
        return disconnectMessage;
    }
    
    public boolean isIpLimitsEnabled() {
        return ipLimitsEnabled;
    }
    
    public int getDefaultMaxIps() {
        return defaultMaxIps;
    }
    
    public boolean isIpDisconnectOnExceed() {
        return ipDisconnectOnExceed;
    }
    
    public List<String> getIpDisconnectMessage() {
        return ipDisconnectMessage;
    }
}
