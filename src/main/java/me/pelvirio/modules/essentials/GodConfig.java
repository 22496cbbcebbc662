/*
 * Serves the enabled flag and the player-facing, staff and notification texts for god, fly, heal,
 * feed, teleport-to-player and teleport-here actions. It loads the same modules/essentials.yml as
 * EssentialsConfig but keeps its own FileConfiguration, so the two load and reload independently.
 * Every getter goes through getMessage, which looks up a key under messages, falls back to a
 * built-in default when the key is missing, inserts the prefix and colorizes. The placeholders
 * {player}, {staff}, {target}, %smcaps% and %smreset% pass through untouched for callers to fill.
 */
package me.pelvirio.modules.essentials;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class GodConfig {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Null before a successful load; isEnabled and every message getter check it.
     */
    private FileConfiguration config;
    
    public GodConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        loadConfig();
    }
    
    public void loadConfig() {
        try {
            // A null result replaces any earlier configuration, while an exception keeps it.
            this.config = plugin.getConfigManager().loadModuleConfig("modules/essentials.yml");
            
            if (config == null) {
                logger.error("Failed to load essentials configuration - config is null");
                return;
            }
            
            logger.debug("Essentials configuration loaded");
        } catch (Exception e) {
            logger.error("Failed to load essentials configuration", e);
        }
    }
    
    public void reloadConfig() {
        loadConfig();
        // Logged whether or not the load succeeded.
        logger.debug("Essentials configuration reloaded");
    }
    
    public boolean isEnabled() {
        if (config == null) {
            logger.warning("Essentials config is null, defaulting to enabled");
            // Defaults to enabled both when the file failed to load and when it has no enabled
            // key.
            return true;
        }
        return config.getBoolean("enabled", true);
    }
    
    /**
     * Messages for the affected player live in per-action sections: messages.god, messages.fly,
     * messages.heal and messages.feed.
     */
    public String getGodEnabledMessage() {
        return getMessage("messages.god.god_enabled", "{prefix}&#55FF55God mode %smcaps%ENABLED%smreset%! You are now invulnerable!");
    }
    
    public String getGodDisabledMessage() {
        return getMessage("messages.god.god_disabled", "{prefix}&#FF5555God mode %smcaps%DISABLED%smreset%! You are now vulnerable!");
    }
    
    public String getFlyEnabledMessage() {
        return getMessage("messages.fly.fly_enabled", "{prefix}&#55FF55Fly mode %smcaps%ENABLED%smreset%! You can now fly!");
    }
    
    public String getFlyDisabledMessage() {
        return getMessage("messages.fly.fly_disabled", "{prefix}&#FF5555Fly mode %smcaps%DISABLED%smreset%! You can no longer fly!");
    }
    
    public String getHealSelfMessage() {
        return getMessage("messages.heal.heal_self", "{prefix}&#55FF55You have been %smcaps%HEALED%smreset%!");
    }
    
    /**
     * The other-player variants name the acting staff member through {staff}.
     */
    public String getHealOtherMessage() {
        return getMessage("messages.heal.heal_other", "{prefix}&#55FF55You have been %smcaps%HEALED%smreset% by {staff}!");
    }
    
    public String getFeedSelfMessage() {
        return getMessage("messages.feed.feed_self", "{prefix}&#55FF55You have been %smcaps%FED%smreset%!");
    }
    
    public String getFeedOtherMessage() {
        return getMessage("messages.feed.feed_other", "{prefix}&#55FF55You have been %smcaps%FED%smreset% by {staff}!");
    }
    
    /**
     * Messages for the staff member who ran the command sit under messages.staff, apart from what
     * the affected player receives.
     */
    public String getGodEnabledSelfMessage() {
        return getMessage("messages.staff.god_enabled_self", "{prefix}&#55FF55God mode %smcaps%ENABLED%smreset% for yourself!");
    }
    
    public String getGodDisabledSelfMessage() {
        return getMessage("messages.staff.god_disabled_self", "{prefix}&#FF5555God mode %smcaps%DISABLED%smreset% for yourself!");
    }
    
    public String getGodEnabledOtherMessage() {
        return getMessage("messages.staff.god_enabled_other", "{prefix}&#55FF55God mode %smcaps%ENABLED%smreset% for {player}!");
    }
    
    public String getGodDisabledOtherMessage() {
        return getMessage("messages.staff.god_disabled_other", "{prefix}&#FF5555God mode %smcaps%DISABLED%smreset% for {player}!");
    }
    
    /**
     * Reads messages.staff.player_not_found, a different key from the messages.player_not_found
     * that EssentialsConfig reads, so the two can differ within one file.
     */
    public String getPlayerNotFoundMessage() {
        return getMessage("messages.staff.player_not_found", "{prefix}&#FF5555Player '{player}' not found or not online!");
    }
    
    /**
     * The default text points the sender to the no-argument form of the command.
     */
    public String getCannotGodSelfMessage() {
        return getMessage("messages.staff.cannot_god_self", "{prefix}&#FF5555You cannot use god mode on yourself! Use /god without a player name.");
    }
    
    public String getPlayerAlreadyGodMessage() {
        return getMessage("messages.staff.player_already_god", "{prefix}&#FFAA55Player {player} is already in god mode!");
    }
    
    public String getPlayerNotGodMessage() {
        return getMessage("messages.staff.player_not_god", "{prefix}&#FFAA55Player {player} is not in god mode!");
    }
    
    public String getFlyEnabledSelfMessage() {
        return getMessage("messages.staff.fly_enabled_self", "{prefix}&#55FF55Fly mode %smcaps%ENABLED%smreset% for yourself!");
    }
    
    public String getFlyDisabledSelfMessage() {
        return getMessage("messages.staff.fly_disabled_self", "{prefix}&#FF5555Fly mode %smcaps%DISABLED%smreset% for yourself!");
    }
    
    public String getFlyEnabledOtherMessage() {
        return getMessage("messages.staff.fly_enabled_other", "{prefix}&#55FF55Fly mode %smcaps%ENABLED%smreset% for {player}!");
    }
    
    public String getFlyDisabledOtherMessage() {
        return getMessage("messages.staff.fly_disabled_other", "{prefix}&#FF5555Fly mode %smcaps%DISABLED%smreset% for {player}!");
    }
    
    public String getCannotFlySelfMessage() {
        return getMessage("messages.staff.cannot_fly_self", "{prefix}&#FF5555You cannot use fly mode on yourself! Use /fly without a player name.");
    }
    
    public String getPlayerAlreadyFlyingMessage() {
        return getMessage("messages.staff.player_already_flying", "{prefix}&#FFAA55Player {player} is already flying!");
    }
    
    public String getPlayerNotFlyingMessage() {
        return getMessage("messages.staff.player_not_flying", "{prefix}&#FFAA55Player {player} is not flying!");
    }
    
    /**
     * Same default as getHealSelfMessage but read from messages.staff.heal_self, so the two can be
     * set separately.
     */
    public String getHealSelfStaffMessage() {
        return getMessage("messages.staff.heal_self", "{prefix}&#55FF55You have been %smcaps%HEALED%smreset%!");
    }
    
    public String getHealOtherStaffMessage() {
        return getMessage("messages.staff.heal_other", "{prefix}&#55FF55Successfully %smcaps%HEALED%smreset% {player}!");
    }
    
    public String getFeedSelfStaffMessage() {
        return getMessage("messages.staff.feed_self", "{prefix}&#55FF55You have been %smcaps%FED%smreset%!");
    }
    
    public String getFeedOtherStaffMessage() {
        return getMessage("messages.staff.feed_other", "{prefix}&#55FF55Successfully %smcaps%FED%smreset% {player}!");
    }
    
    /**
     * Notification texts under messages.notifications carry both {staff} and {player}, so the
     * caller must supply both names.
     */
    public String getGodEnabledNotificationMessage() {
        return getMessage("messages.notifications.god_enabled_notification", "{prefix}&#FFFF55{staff} enabled god mode for {player}");
    }
    
    public String getGodDisabledNotificationMessage() {
        return getMessage("messages.notifications.god_disabled_notification", "{prefix}&#FFFF55{staff} disabled god mode for {player}");
    }
    
    public String getFlyEnabledNotificationMessage() {
        return getMessage("messages.notifications.fly_enabled_notification", "{prefix}&#FFFF55{staff} enabled fly mode for {player}");
    }
    
    public String getFlyDisabledNotificationMessage() {
        return getMessage("messages.notifications.fly_disabled_notification", "{prefix}&#FFFF55{staff} disabled fly mode for {player}");
    }
    
    public String getHealNotificationMessage() {
        return getMessage("messages.notifications.heal_notification", "{prefix}&#FFFF55{staff} healed {player}");
    }
    
    public String getFeedNotificationMessage() {
        return getMessage("messages.notifications.feed_notification", "{prefix}&#FFFF55{staff} fed {player}");
    }
    
    /**
     * Teleport-to-player messages use messages.tp2p and add a {target} placeholder for the
     * destination player.
     */
    public String getTpSelfMessage() {
        return getMessage("messages.tp2p.tp_self", "{prefix}&#55FF55You have been %smcaps%TELEPORTED%smreset% to {target}!");
    }
    
    public String getTpOtherMessage() {
        return getMessage("messages.tp2p.tp_other", "{prefix}&#55FF55You have been %smcaps%TELEPORTED%smreset% to {target} by {staff}!");
    }
    
    public String getTargetNotifiedMessage() {
        return getMessage("messages.tp2p.target_notified", "{prefix}&#55FF55{staff} has %smcaps%TELEPORTED%smreset% to you!");
    }
    
    /**
     * Key messages.staff.tp_self; the teleport-here staff key is tphere_self, so the two commands
     * do not collide in the staff section.
     */
    public String getTpSelfStaffMessage() {
        return getMessage("messages.staff.tp_self", "{prefix}&#55FF55Successfully %smcaps%TELEPORTED%smreset% to {target}!");
    }
    
    public String getTpOtherStaffMessage() {
        return getMessage("messages.staff.tp_other", "{prefix}&#55FF55Successfully %smcaps%TELEPORTED%smreset% {player} to {target}!");
    }
    
    public String getCannotTpSelfMessage() {
        return getMessage("messages.staff.cannot_tp_self", "{prefix}&#FF5555You cannot teleport yourself to yourself!");
    }
    
    /**
     * Uses {target} rather than {player}, so the caller can report which of the two named players
     * was missing.
     */
    public String getTargetNotFoundMessage() {
        return getMessage("messages.staff.target_not_found", "{prefix}&#FF5555Target player '{target}' not found or not online!");
    }
    
    public String getTpNotificationMessage() {
        return getMessage("messages.notifications.tp_notification", "{prefix}&#FFFF55{staff} teleported {player} to {target}");
    }
    
    /**
     * Under messages.tphere, whose keys tp_self and tp_other reuse the names from messages.tp2p;
     * only the section tells them apart.
     */
    public String getTphereSelfMessage() {
        return getMessage("messages.tphere.tp_self", "{prefix}&#55FF55You have been %smcaps%TELEPORTED%smreset% to {staff}!");
    }
    
    public String getTphereOtherMessage() {
        return getMessage("messages.tphere.tp_other", "{prefix}&#55FF55You have been %smcaps%TELEPORTED%smreset% to {staff} by {staff}!");
    }
    
    public String getStaffNotifiedMessage() {
        return getMessage("messages.tphere.staff_notified", "{prefix}&#55FF55{player} has been %smcaps%TELEPORTED%smreset% to you!");
    }
    
    public String getTphereSelfStaffMessage() {
        return getMessage("messages.staff.tphere_self", "{prefix}&#55FF55Successfully %smcaps%TELEPORTED%smreset% {player} to you!");
    }
    
    public String getTphereOtherStaffMessage() {
        return getMessage("messages.staff.tphere_other", "{prefix}&#55FF55Successfully %smcaps%TELEPORTED%smreset% {player} to {staff}!");
    }
    
    public String getCannotTphereSelfMessage() {
        return getMessage("messages.staff.cannot_tphere_self", "{prefix}&#FF5555You cannot teleport yourself to yourself!");
    }
    
    /**
     * A separate key from getPlayerNotFoundMessage, although the default text is identical.
     */
    public String getPlayerNotFoundTphereMessage() {
        return getMessage("messages.staff.player_not_found_tphere", "{prefix}&#FF5555Player '{player}' not found or not online!");
    }
    
    public String getTphereNotificationMessage() {
        return getMessage("messages.notifications.tphere_notification", "{prefix}&#FFFF55{staff} teleported {player} to them");
    }
    
    private String getMessage(String path, String defaultValue) {
        if (config == null) {
            // Returns the raw default, without the prefix or colorizing, when nothing is loaded.
            return defaultValue;
        }
        
        String message = config.getString(path, defaultValue);
        String prefix = plugin.getConfigManager().getMessage("prefix");
        message = message.replace("{prefix}", prefix);
        // Runs after prefix insertion, so the prefix text is colorized too: a prefix P turns
        // '{prefix}&#FF5555...' into 'P&#FF5555...' before ColorUtils.colorize.
        message = ColorUtils.colorize(message);
        return message;
    }
}
