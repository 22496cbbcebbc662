package me.pelvirio.api.essentials;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.managers.PlayerFlyManager;
import me.pelvirio.managers.PlayerGodManager;
import me.pelvirio.modules.essentials.EssentialsModule;
import me.pelvirio.modules.essentials.GodModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * API for EssentialsModule features
 * Provides programmatic access to god mode, fly, heal, feed, clear inventory, and teleportation
 */
public class EssentialsAPI {

    @NotNull
    private final ZenithMod plugin;

    @NotNull
    private final ZenithAPI api;

    @NotNull
    private final ZenithLogger logger;

    /**
     * Constructor
     *
     * @param plugin The Zenith plugin
     * @param api The parent ZenithAPI
     */
    public EssentialsAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
        // The logger is the shared singleton instance rather than one supplied by the plugin.
        this.logger = ZenithLogger.getInstance();
    }

    // ========== God Mode ==========

    /**
     * Sets god mode for a player
     *
     * @param playerUuid The player's UUID
     * @param staffUuid The staff member's UUID (who is setting the mode), or null if console
     * @param enabled Whether to enable or disable god mode
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> setGodMode(@NotNull UUID playerUuid, @Nullable UUID staffUuid, boolean enabled) {
        // Availability is checked before any lookup. Callers get a future failed with
        // APIUnavailableException instead of a thrown exception or a false result, and this is the
        // only way these futures complete exceptionally.
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The work runs on the common fork-join pool, so this method returns at once. The player
        // lookup, the module check and the staff name resolution all happen in that worker rather
        // than on the calling thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Player target = Bukkit.getPlayer(playerUuid);
                if (target == null) {
                    return false;
                }

                GodModule godModule = plugin.getGodModule();
                if (godModule == null || !godModule.isEnabled()) {
                    return false;
                }

                // Get staff player if UUID provided
                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                // The staff display name comes from the online player first. Failing that, it
                // comes from a stored-name lookup by UUID, which join() waits on inside this
                // worker. Only when no staff UUID was given is the configured console name used.
                // For example, an offline staff UUID with a known name shows that name, while a
                // null staffUuid shows the console name.
                String staffName = staffPlayer != null ? staffPlayer.getName() :
                                 (staffUuid != null ? api.getUserInfoAPI().getPlayerName(staffUuid).join() :
                                  plugin.getConfigManager().getConsoleName());

                // The stored-name lookup can yield null for an unknown UUID. Falling back here
                // keeps a null from reaching the String.replace calls for {staff}, which would
                // throw.
                if (staffName == null) {
                    staffName = plugin.getConfigManager().getConsoleName();
                }

                PlayerGodManager godManager = plugin.getGodManager();
                boolean isCurrentlyGod = godManager.isGod(playerUuid);

                // Only toggle if the state needs to change
                if (enabled && isCurrentlyGod) {
                    // A request that matches the current state succeeds without toggling and
                    // without sending any notification, so repeated calls have no further effect.
                    return true; // Already enabled
                }
                if (!enabled && !isCurrentlyGod) {
                    return true; // Already disabled
                }

                // Toggle to the desired state
                boolean newState = godManager.toggleGodMode(target, staffPlayer, staffName);

                // If we didn't get the desired state, toggle again
                if (newState != enabled) {
                    // toggleGodMode returns the resulting state, and a second toggle happens only
                    // when the first did not land on the requested state. The method reports true
                    // after this point without checking the second toggle's result.
                    godManager.toggleGodMode(target, staffPlayer, staffName);
                }

                // Send notifications
                if (staffPlayer == null || !target.equals(staffPlayer)) {
                    // Notifications go out when the action came from console, or from a staff UUID
                    // whose player is offline, or from a staff player other than the target. A
                    // player changing their own mode produces none.
                    if (enabled) {
                        sendGodEnabledNotification(staffName, target.getName());
                    } else {
                        sendGodDisabledNotification(staffName, target.getName());
                    }
                }

                // True means the requested state was reached or was already in place. False means
                // the target is offline, GodModule is missing or disabled, or an exception was
                // logged below.
                return true;
            } catch (Exception e) {
                logger.error("Error setting god mode: " + e.getMessage(), e);
                return false;
            }
        });
    }

    /**
     * Sets god mode for a player by name
     *
     * @param playerName The player's name
     * @param staffName The staff member's name, or null if console
     * @param enabled Whether to enable or disable god mode
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> setGodMode(@NotNull String playerName, @Nullable String staffName, boolean enabled) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Only online players resolve here. An unknown or offline name completes with false
        // immediately rather than exceptionally.
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        UUID staffUuid = null;
        // A null, empty or "Console" name in any letter case means console and leaves staffUuid
        // null.
        if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
            // join() blocks the calling thread until the name-to-UUID lookup finishes. A null
            // result is handled the same as console.
            staffUuid = api.getUserInfoAPI().getUuid(staffName).join();
        }

        // The target is looked up again by UUID inside the async task, so a player who leaves in
        // between yields false.
        return setGodMode(target.getUniqueId(), staffUuid, enabled);
    }

    /**
     * Checks if a player has god mode enabled
     *
     * @param playerUuid The player's UUID
     * @return CompletableFuture with true if god mode is enabled
     */
    @NotNull
    public CompletableFuture<Boolean> isGodMode(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // This reads the manager directly and returns an already completed future. There is no
        // async hop and no online check, so any UUID, even one of an offline player, is answered
        // from the manager's state.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        future.complete(plugin.getGodManager().isGod(playerUuid));
        return future;
    }

    /**
     * Checks if a player has god mode enabled by name
     *
     * @param playerName The player's name
     * @return CompletableFuture with true if god mode is enabled
     */
    @NotNull
    public CompletableFuture<Boolean> isGodMode(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        return isGodMode(target.getUniqueId());
    }

    // ========== Fly Mode ==========

    /**
     * Sets fly mode for a player
     *
     * @param playerUuid The player's UUID
     * @param staffUuid The staff member's UUID (who is setting the mode), or null if console
     * @param enabled Whether to enable or disable fly mode
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> setFlyMode(@NotNull UUID playerUuid, @Nullable UUID staffUuid, boolean enabled) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                Player target = Bukkit.getPlayer(playerUuid);
                if (target == null) {
                    return false;
                }

                GodModule godModule = plugin.getGodModule();
                if (godModule == null || !godModule.isEnabled()) {
                    return false;
                }

                // Get staff player if UUID provided
                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                String staffName = staffPlayer != null ? staffPlayer.getName() :
                                 (staffUuid != null ? api.getUserInfoAPI().getPlayerName(staffUuid).join() :
                                  plugin.getConfigManager().getConsoleName());

                if (staffName == null) {
                    staffName = plugin.getConfigManager().getConsoleName();
                }

                PlayerFlyManager flyManager = plugin.getFlyManager();
                // This follows setGodMode step for step with the fly manager. The same early
                // return on matching state and the same second-toggle rule apply.
                boolean isCurrentlyFlying = flyManager.isFlying(playerUuid);

                // Only toggle if the state needs to change
                if (enabled && isCurrentlyFlying) {
                    return true; // Already enabled
                }
                if (!enabled && !isCurrentlyFlying) {
                    return true; // Already disabled
                }

                // Toggle to the desired state
                boolean newState = flyManager.toggleFlyMode(target, staffPlayer, staffName);

                // If we didn't get the desired state, toggle again
                if (newState != enabled) {
                    flyManager.toggleFlyMode(target, staffPlayer, staffName);
                }

                // Send notifications
                if (staffPlayer == null || !target.equals(staffPlayer)) {
                    if (enabled) {
                        sendFlyEnabledNotification(staffName, target.getName());
                    } else {
                        sendFlyDisabledNotification(staffName, target.getName());
                    }
                }

                return true;
            } catch (Exception e) {
                logger.error("Error setting fly mode: " + e.getMessage(), e);
                return false;
            }
        });
    }

    /**
     * Sets fly mode for a player by name
     *
     * @param playerName The player's name
     * @param staffName The staff member's name, or null if console
     * @param enabled Whether to enable or disable fly mode
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> setFlyMode(@NotNull String playerName, @Nullable String staffName, boolean enabled) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        UUID staffUuid = null;
        if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
            staffUuid = api.getUserInfoAPI().getUuid(staffName).join();
        }

        return setFlyMode(target.getUniqueId(), staffUuid, enabled);
    }

    /**
     * Checks if a player has fly mode enabled
     *
     * @param playerUuid The player's UUID
     * @return CompletableFuture with true if fly mode is enabled
     */
    @NotNull
    public CompletableFuture<Boolean> isFlying(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        CompletableFuture<Boolean> future = new CompletableFuture<>();
        future.complete(plugin.getFlyManager().isFlying(playerUuid));
        return future;
    }

    /**
     * Checks if a player has fly mode enabled by name
     *
     * @param playerName The player's name
     * @return CompletableFuture with true if fly mode is enabled
     */
    @NotNull
    public CompletableFuture<Boolean> isFlying(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        return isFlying(target.getUniqueId());
    }

    // ========== Heal ==========

    /**
     * Heals a player
     *
     * @param playerUuid The player's UUID
     * @param staffUuid The staff member's UUID (who is healing), or null if console
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> heal(@NotNull UUID playerUuid, @Nullable UUID staffUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                Player target = Bukkit.getPlayer(playerUuid);
                if (target == null) {
                    return false;
                }

                GodModule godModule = plugin.getGodModule();
                if (godModule == null || !godModule.isEnabled()) {
                    return false;
                }

                // Get staff player if UUID provided
                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                String staffName = staffPlayer != null ? staffPlayer.getName() :
                                 (staffUuid != null ? api.getUserInfoAPI().getPlayerName(staffUuid).join() :
                                  plugin.getConfigManager().getConsoleName());

                if (staffName == null) {
                    staffName = plugin.getConfigManager().getConsoleName();
                }

                // Everything that changes the player is handed to the main server thread below,
                // because Bukkit entity state may only be modified there. These names are read
                // now, on the worker thread.
                String targetName = target.getName();
                // This is an effectively final copy for the lambda; staffName is reassigned above,
                // so it cannot be captured directly.
                String finalStaffName = staffName;

                // Run on main thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Heal
                    target.setHealth(target.getAttribute(Attribute.MAX_HEALTH).getValue());
                    // Health was just raised to the current MAX_HEALTH attribute value, modifiers
                    // included. 20 is the vanilla maximum food level, and saturation cannot exceed
                    // the food level, so 20 fills both.
                    target.setFoodLevel(20);
                    target.setSaturation(20.0f);
                    // Zero fire ticks puts out any burning.
                    target.setFireTicks(0);

                    // Send message to target
                    String targetMessage;
                    // Self-heal is detected only when the staff player is online and equals the
                    // target. Console heals, and heals by an offline staff UUID, get the "other"
                    // message with the staff name filled in.
                    if (staffPlayer != null && target.equals(staffPlayer)) {
                        targetMessage = godModule.getConfig().getHealSelfMessage();
                    } else {
                        targetMessage = godModule.getConfig().getHealOtherMessage().replace("{staff}", finalStaffName);
                    }
                    target.sendMessage(ColorUtils.colorize(targetMessage));

                    // Send notification to other staff
                    if (staffPlayer == null || !target.equals(staffPlayer)) {
                        sendHealNotification(finalStaffName, targetName);
                    }
                });

                // This log line and the true result happen as soon as the task is queued, before
                // the heal takes effect. An exception thrown inside the scheduled task is not
                // caught by this try and does not change the returned value.
                logger.info(staffName + " healed " + targetName + " via API");
                return true;
            } catch (Exception e) {
                logger.error("Error healing player: " + e.getMessage(), e);
                return false;
            }
        });
    }

    /**
     * Heals a player by name
     *
     * @param playerName The player's name
     * @param staffName The staff member's name, or null if console
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> heal(@NotNull String playerName, @Nullable String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        UUID staffUuid = null;
        if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
            staffUuid = api.getUserInfoAPI().getUuid(staffName).join();
        }

        return heal(target.getUniqueId(), staffUuid);
    }

    // ========== Feed ==========

    /**
     * Feeds a player
     *
     * @param playerUuid The player's UUID
     * @param staffUuid The staff member's UUID (who is feeding), or null if console
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> feed(@NotNull UUID playerUuid, @Nullable UUID staffUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                Player target = Bukkit.getPlayer(playerUuid);
                if (target == null) {
                    return false;
                }

                GodModule godModule = plugin.getGodModule();
                if (godModule == null || !godModule.isEnabled()) {
                    return false;
                }

                // Get staff player if UUID provided
                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                String staffName = staffPlayer != null ? staffPlayer.getName() :
                                 (staffUuid != null ? api.getUserInfoAPI().getPlayerName(staffUuid).join() :
                                  plugin.getConfigManager().getConsoleName());

                if (staffName == null) {
                    staffName = plugin.getConfigManager().getConsoleName();
                }

                String targetName = target.getName();
                String finalStaffName = staffName;

                // Run on main thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Feed
                    target.setFoodLevel(20);
                    // Unlike heal, health and fire are left untouched; only hunger and saturation
                    // are filled to 20.
                    target.setSaturation(20.0f);

                    // Send message to target
                    String targetMessage;
                    if (staffPlayer != null && target.equals(staffPlayer)) {
                        targetMessage = godModule.getConfig().getFeedSelfMessage();
                    } else {
                        targetMessage = godModule.getConfig().getFeedOtherMessage().replace("{staff}", finalStaffName);
                    }
                    target.sendMessage(ColorUtils.colorize(targetMessage));

                    // Send notification to other staff
                    if (staffPlayer == null || !target.equals(staffPlayer)) {
                        sendFeedNotification(finalStaffName, targetName);
                    }
                });

                // As with heal, true only means the task was queued on the main thread.
                logger.info(staffName + " fed " + targetName + " via API");
                return true;
            } catch (Exception e) {
                logger.error("Error feeding player: " + e.getMessage(), e);
                return false;
            }
        });
    }

    /**
     * Feeds a player by name
     *
     * @param playerName The player's name
     * @param staffName The staff member's name, or null if console
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> feed(@NotNull String playerName, @Nullable String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        UUID staffUuid = null;
        if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
            staffUuid = api.getUserInfoAPI().getUuid(staffName).join();
        }

        return feed(target.getUniqueId(), staffUuid);
    }

    // ========== Clear Inventory ==========

    /**
     * Clears a player's inventory
     *
     * @param playerUuid The player's UUID
     * @param staffUuid The staff member's UUID (who is clearing), or null if console
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> clearInventory(@NotNull UUID playerUuid, @Nullable UUID staffUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                Player target = Bukkit.getPlayer(playerUuid);
                if (target == null) {
                    return false;
                }

                // Clearing is gated by EssentialsModule, whereas the other actions in this class
                // check GodModule.
                EssentialsModule essentialsModule = plugin.getEssentialsModule();
                if (essentialsModule == null || !essentialsModule.isEnabled()) {
                    return false;
                }

                // Get staff player if UUID provided
                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                String staffName = staffPlayer != null ? staffPlayer.getName() :
                                 (staffUuid != null ? api.getUserInfoAPI().getPlayerName(staffUuid).join() :
                                  plugin.getConfigManager().getConsoleName());

                if (staffName == null) {
                    staffName = plugin.getConfigManager().getConsoleName();
                }

                String targetName = target.getName();
                String finalStaffName = staffName;

                // Run on main thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Clear inventory
                    target.getInventory().clear();
                    // The armor and off-hand slots are emptied one by one in addition to clear(),
                    // so all equipment ends up empty.
                    target.getInventory().setHelmet(null);
                    target.getInventory().setChestplate(null);
                    target.getInventory().setLeggings(null);
                    target.getInventory().setBoots(null);
                    target.getInventory().setItemInOffHand(null);
                    // This resends the inventory to the client so the emptied slots show at once.
                    target.updateInventory();

                    // Send messages
                    if (staffPlayer != null && target.equals(staffPlayer)) {
                        // A player clearing their own inventory gets only this message, and no
                        // staff notification is sent.
                        String message = essentialsModule.getConfig().getClearOwnMessage();
                        target.sendMessage(ColorUtils.colorize(message));
                    } else {
                        // Message to staff
                        String staffMessage = essentialsModule.getConfig().getClearStaffMessage().replace("{player}", targetName);
                        // The confirmation reaches only an online staff player. A console caller
                        // gets none here, only the log line below.
                        if (staffPlayer != null) {
                            staffPlayer.sendMessage(ColorUtils.colorize(staffMessage));
                        }

                        // Message to player
                        String playerMessage = essentialsModule.getConfig().getClearPlayerMessage().replace("{staff}", finalStaffName);
                        target.sendMessage(ColorUtils.colorize(playerMessage));

                        // Notification to other staff
                        sendClearNotification(finalStaffName, targetName);
                    }
                });

                logger.info(staffName + " cleared " + targetName + "'s inventory via API");
                return true;
            } catch (Exception e) {
                logger.error("Error clearing inventory: " + e.getMessage(), e);
                return false;
            }
        });
    }

    /**
     * Clears a player's inventory by name
     *
     * @param playerName The player's name
     * @param staffName The staff member's name, or null if console
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> clearInventory(@NotNull String playerName, @Nullable String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        UUID staffUuid = null;
        if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
            staffUuid = api.getUserInfoAPI().getUuid(staffName).join();
        }

        return clearInventory(target.getUniqueId(), staffUuid);
    }

    // ========== Teleportation ==========

    /**
     * Teleports a player to another player
     *
     * @param playerUuid The UUID of the player to teleport
     * @param destinationUuid The UUID of the destination player
     * @param staffUuid The staff member's UUID (who is teleporting), or null if console
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> teleport(@NotNull UUID playerUuid, @NotNull UUID destinationUuid, @Nullable UUID staffUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                Player player = Bukkit.getPlayer(playerUuid);
                Player destination = Bukkit.getPlayer(destinationUuid);

                if (player == null || destination == null) {
                    return false;
                }

                // Teleporting a player to themself is refused with false before the module check.
                if (player.equals(destination)) {
                    return false;
                }

                GodModule godModule = plugin.getGodModule();
                if (godModule == null || !godModule.isEnabled()) {
                    return false;
                }

                // Get staff player if UUID provided
                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                String staffName = staffPlayer != null ? staffPlayer.getName() :
                                 (staffUuid != null ? api.getUserInfoAPI().getPlayerName(staffUuid).join() :
                                  plugin.getConfigManager().getConsoleName());

                if (staffName == null) {
                    staffName = plugin.getConfigManager().getConsoleName();
                }

                // Names are read here on the worker. The destination's location is read inside the
                // task instead, so the player lands where the destination stands when the main
                // thread runs it, not at call time.
                String playerName = player.getName();
                String destinationName = destination.getName();
                String finalStaffName = staffName;

                // Run on main thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Teleport
                    player.teleport(destination.getLocation());

                    // Send messages to teleported player
                    String playerMessage;
                    // The self message applies only when the online staff player is the one being
                    // moved; console moves use the other message with {staff} filled in.
                    if (staffPlayer != null && player.equals(staffPlayer)) {
                        playerMessage = godModule.getConfig().getTpSelfMessage().replace("{target}", destinationName);
                    } else {
                        playerMessage = godModule.getConfig().getTpOtherMessage()
                            .replace("{target}", destinationName)
                            .replace("{staff}", finalStaffName);
                    }
                    player.sendMessage(ColorUtils.colorize(playerMessage));

                    // Send message to destination player
                    String targetMessage = godModule.getConfig().getTargetNotifiedMessage().replace("{staff}", finalStaffName);
                    // The destination is always told, including when the staff member teleports
                    // themself to them.
                    destination.sendMessage(ColorUtils.colorize(targetMessage));

                    // Send notification to other staff
                    if (staffPlayer == null || !player.equals(staffPlayer)) {
                        sendTeleportNotification(finalStaffName, playerName, destinationName);
                    }
                });

                // As with heal, true only means the teleport was queued, not that the player has
                // moved.
                logger.info(staffName + " teleported " + playerName + " to " + destinationName + " via API");
                return true;
            } catch (Exception e) {
                logger.error("Error teleporting player: " + e.getMessage(), e);
                return false;
            }
        });
    }

    /**
     * Teleports a player to another player by name
     *
     * @param playerName The name of the player to teleport
     * @param destinationName The name of the destination player
     * @param staffName The staff member's name, or null if console
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> teleport(@NotNull String playerName, @NotNull String destinationName, @Nullable String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        Player player = Bukkit.getPlayer(playerName);
        Player destination = Bukkit.getPlayer(destinationName);

        if (player == null || destination == null) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        UUID staffUuid = null;
        if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
            staffUuid = api.getUserInfoAPI().getUuid(staffName).join();
        }

        return teleport(player.getUniqueId(), destination.getUniqueId(), staffUuid);
    }

    /**
     * Teleports a player to a staff member
     *
     * @param playerUuid The UUID of the player to teleport
     * @param staffUuid The staff member's UUID
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> teleportHere(@NotNull UUID playerUuid, @NotNull UUID staffUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                Player target = Bukkit.getPlayer(playerUuid);
                Player staffPlayer = Bukkit.getPlayer(staffUuid);

                // Both the target and the staff member must be online, since the staff player's
                // location is the destination. There is no console form of this action.
                if (target == null || staffPlayer == null) {
                    return false;
                }

                // A staff member cannot summon themself; this returns false.
                if (target.equals(staffPlayer)) {
                    return false;
                }

                GodModule godModule = plugin.getGodModule();
                if (godModule == null || !godModule.isEnabled()) {
                    return false;
                }

                // The name comes straight from the online player, so no console fallback is
                // needed.
                String staffName = staffPlayer.getName();
                String targetName = target.getName();

                // Run on main thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // Teleport
                    target.teleport(staffPlayer.getLocation());

                    // Send messages
                    String targetMessage = godModule.getConfig().getTphereOtherMessage().replace("{staff}", staffName);
                    target.sendMessage(ColorUtils.colorize(targetMessage));

                    String staffMessage = godModule.getConfig().getTphereSelfStaffMessage().replace("{player}", targetName);
                    staffPlayer.sendMessage(ColorUtils.colorize(staffMessage));

                    // This goes to the same staff player as the confirmation above, so the staff
                    // member receives two messages for one summon.
                    String staffNotification = godModule.getConfig().getStaffNotifiedMessage().replace("{player}", targetName);
                    staffPlayer.sendMessage(ColorUtils.colorize(staffNotification));

                    // Send notification to other staff
                    sendTeleportHereNotification(staffName, targetName);
                });

                logger.info(staffName + " teleported " + targetName + " to them via API");
                return true;
            } catch (Exception e) {
                logger.error("Error teleporting player here: " + e.getMessage(), e);
                return false;
            }
        });
    }

    /**
     * Teleports a player to a staff member by name
     *
     * @param playerName The name of the player to teleport
     * @param staffName The staff member's name
     * @return CompletableFuture with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> teleportHere(@NotNull String playerName, @NotNull String staffName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        Player target = Bukkit.getPlayer(playerName);
        Player staffPlayer = Bukkit.getPlayer(staffName);

        if (target == null || staffPlayer == null) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        return teleportHere(target.getUniqueId(), staffPlayer.getUniqueId());
    }

    // ========== Helper Methods for Notifications ==========

    /**
     * Sends a god mode enabled notification
     */
    private void sendGodEnabledNotification(@NotNull String staffName, @NotNull String playerName) {
        // If GodModule is absent, this returns without notifying anyone. The caller's action has
        // already happened and still reports success.
        GodModule godModule = plugin.getGodModule();
        if (godModule == null) return;

        String notification = godModule.getConfig().getGodEnabledNotificationMessage()
            .replace("{staff}", staffName)
            .replace("{player}", playerName);
        // The message is colorized once and reused for every recipient.
        String coloredNotification = ColorUtils.colorize(notification);

        // Send to all staff with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only online players holding this permission receive it; console output is not part
            // of this loop.
            if (player.hasPermission("zenith.notifications.god")) {
                player.sendMessage(coloredNotification);
            }
        }
    }

    /**
     * Sends a god mode disabled notification
     */
    private void sendGodDisabledNotification(@NotNull String staffName, @NotNull String playerName) {
        GodModule godModule = plugin.getGodModule();
        if (godModule == null) return;

        String notification = godModule.getConfig().getGodDisabledNotificationMessage()
            .replace("{staff}", staffName)
            .replace("{player}", playerName);
        String coloredNotification = ColorUtils.colorize(notification);

        // Send to all staff with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.god")) {
                player.sendMessage(coloredNotification);
            }
        }
    }

    /**
     * Sends a fly mode enabled notification
     */
    private void sendFlyEnabledNotification(@NotNull String staffName, @NotNull String playerName) {
        GodModule godModule = plugin.getGodModule();
        if (godModule == null) return;

        String notification = godModule.getConfig().getFlyEnabledNotificationMessage()
            .replace("{staff}", staffName)
            .replace("{player}", playerName);
        String coloredNotification = ColorUtils.colorize(notification);

        // Send to all staff with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.fly")) {
                player.sendMessage(coloredNotification);
            }
        }
    }

    /**
     * Sends a fly mode disabled notification
     */
    private void sendFlyDisabledNotification(@NotNull String staffName, @NotNull String playerName) {
        GodModule godModule = plugin.getGodModule();
        if (godModule == null) return;

        String notification = godModule.getConfig().getFlyDisabledNotificationMessage()
            .replace("{staff}", staffName)
            .replace("{player}", playerName);
        String coloredNotification = ColorUtils.colorize(notification);

        // Send to all staff with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.fly")) {
                player.sendMessage(coloredNotification);
            }
        }
    }

    /**
     * Sends a heal notification
     */
    private void sendHealNotification(@NotNull String staffName, @NotNull String playerName) {
        GodModule godModule = plugin.getGodModule();
        if (godModule == null) return;

        String notification = godModule.getConfig().getHealNotificationMessage()
            .replace("{staff}", staffName)
            .replace("{player}", playerName);
        String coloredNotification = ColorUtils.colorize(notification);

        // Send to all staff with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.heal")) {
                player.sendMessage(coloredNotification);
            }
        }
    }

    /**
     * Sends a feed notification
     */
    private void sendFeedNotification(@NotNull String staffName, @NotNull String playerName) {
        GodModule godModule = plugin.getGodModule();
        if (godModule == null) return;

        String notification = godModule.getConfig().getFeedNotificationMessage()
            .replace("{staff}", staffName)
            .replace("{player}", playerName);
        String coloredNotification = ColorUtils.colorize(notification);

        // Send to all staff with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.feed")) {
                player.sendMessage(coloredNotification);
            }
        }
    }

    /**
     * Sends a clear inventory notification
     */
    private void sendClearNotification(@NotNull String staffName, @NotNull String playerName) {
        // Send to all staff with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            // This uses its own permission node and fixed text rather than a configured message,
            // so message settings in the module config do not affect it.
            if (player.hasPermission("zenith.essentials.notifications")) {
                // §e is the legacy yellow color code and sits before the names so the whole line
                // is yellow. The string is rebuilt for each recipient.
                String notification = "§e" + staffName + " cleared " + playerName + "'s inventory";
                player.sendMessage(ColorUtils.colorize(notification));
            }
        }
    }

    /**
     * Sends a teleport notification
     */
    private void sendTeleportNotification(@NotNull String staffName, @NotNull String playerName, @NotNull String targetName) {
        GodModule godModule = plugin.getGodModule();
        if (godModule == null) return;

        // {staff}, {player} and {target} are each replaced literally at every occurrence.
        // Placeholders that the configured text omits simply do not appear.
        String notification = godModule.getConfig().getTpNotificationMessage()
            .replace("{staff}", staffName)
            .replace("{player}", playerName)
            .replace("{target}", targetName);
        String coloredNotification = ColorUtils.colorize(notification);

        // Send to all staff with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.tp2p")) {
                player.sendMessage(coloredNotification);
            }
        }
    }

    /**
     * Sends a teleport here notification
     */
    private void sendTeleportHereNotification(@NotNull String staffName, @NotNull String playerName) {
        GodModule godModule = plugin.getGodModule();
        if (godModule == null) return;

        String notification = godModule.getConfig().getTphereNotificationMessage()
            .replace("{staff}", staffName)
            .replace("{player}", playerName);
        String coloredNotification = ColorUtils.colorize(notification);

        // Send to all staff with permission
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.tphere")) {
                player.sendMessage(coloredNotification);
            }
        }
    }
}
