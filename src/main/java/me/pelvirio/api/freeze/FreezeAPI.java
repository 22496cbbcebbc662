/*
 * Exposes freezing and unfreezing of online players as CompletableFuture calls over the plugin's
 * freeze manager. Every public method first checks that the API reports itself available and
 * otherwise returns a future failed with APIUnavailableException. The UUID overloads of freeze and
 * unfreeze do their work in a supplyAsync task: they resolve a display name for the staff member,
 * delegate to the freeze manager and, on success, broadcast a configured message to players with
 * the notification permission. The name overloads look up UUIDs through UserInfoAPI and then call
 * the UUID overloads.
 */
package me.pelvirio.api.freeze;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.userinfo.UserInfoAPI;
import me.pelvirio.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FreezeAPI {
    
    /**
     * Supplies the freeze module, freeze manager and logger; api supplies the availability check
     * and user lookups.
     */
    @NotNull
    private final ZenithMod plugin;
    
    @NotNull
    private final ZenithAPI api;
    
    public FreezeAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }
    
    @NotNull
    public CompletableFuture<Boolean> freeze(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String reason) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        // Checked before the async task starts, so a missing or disabled module completes false at
        // once; the null test comes first so isEnabled is never called on null.
        if (plugin.getFreezeModule() == null || !plugin.getFreezeModule().isEnabled()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Bukkit.getPlayer finds only online players, so a known but offline UUID ends
                // here with false.
                Player target = Bukkit.getPlayer(playerUuid);
                if (target == null) {
                    return false;
                }
                
                // An online staff player gives their current name; an offline staff UUID is looked
                // up through UserInfoAPI and waited on with join; no staff UUID means Console, and
                // so does a lookup that yields null.
                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                String staffNameValue = staffPlayer != null ? staffPlayer.getName() : 
                    (staffUuid != null ? api.getUserInfoAPI().getPlayerName(staffUuid).join() : "Console");
                if (staffNameValue == null) {
                    staffNameValue = "Console";
                }
                // Copied into an effectively final variable because the thenApply lambda below
                // captures it, and staffNameValue is reassigned.
                String staffName = staffNameValue;
            
                // join blocks this task until the manager's future completes, so the task returns
                // a plain boolean and a failure there surfaces as a CompletionException caught
                // below.
                return plugin.getFreezeManager().freezePlayer(target, staffPlayer, staffName, reason)
                    .thenApply(success -> {
                        if (success) {
                            sendFreezeNotification(staffName, target.getName(), reason);
                        }
                        return success;
                    })
                    .join();
                
            } catch (Exception e) {
                // Any exception is logged by message only and turned into false, so the future
                // completes normally.
                plugin.getLogger().severe("Error freezing player: " + e.getMessage());
                return false;
            }
        });
    }
    
    @NotNull
    public CompletableFuture<Boolean> freeze(@NotNull String playerName, @Nullable String staffName, @NotNull String reason) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        
        return userInfoAPI.getUuid(playerName).thenCompose(playerUuidOpt -> {
            if (playerUuidOpt == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }
            
            // A null, empty or Console staff name (in any letter case) skips the lookup and passes
            // a null staff UUID, so the staff is shown as Console; any other name must resolve or
            // nothing is frozen.
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidOpt -> {
                    if (staffUuidOpt == null) {
                        CompletableFuture<Boolean> future = new CompletableFuture<>();
                        future.complete(false);
                        return future;
                    }
                    return freeze(playerUuidOpt, staffUuidOpt, reason);
                });
            } else {
                return freeze(playerUuidOpt, null, reason);
            }
        });
    }
    
    @NotNull
    public CompletableFuture<Boolean> unfreeze(@NotNull UUID playerUuid, @Nullable UUID staffUuid, @NotNull String reason) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        if (plugin.getFreezeModule() == null || !plugin.getFreezeModule().isEnabled()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }
        
        return CompletableFuture.supplyAsync(() -> {
            try {
                Player target = Bukkit.getPlayer(playerUuid);
                if (target == null) {
                    return false;
                }
                
                Player staffPlayer = staffUuid != null ? Bukkit.getPlayer(staffUuid) : null;
                String staffNameValue = staffPlayer != null ? staffPlayer.getName() : 
                    (staffUuid != null ? api.getUserInfoAPI().getPlayerName(staffUuid).join() : "Console");
                if (staffNameValue == null) {
                    staffNameValue = "Console";
                }
                String staffName = staffNameValue;
            
                return plugin.getFreezeManager().unfreezePlayer(target, staffPlayer, staffName, reason)
                    .thenApply(success -> {
                        if (success) {
                            sendUnfreezeNotification(staffName, target.getName(), reason);
                        }
                        return success;
                    })
                    .join();
                
            } catch (Exception e) {
                plugin.getLogger().severe("Error unfreezing player: " + e.getMessage());
                return false;
            }
        });
    }
    
    @NotNull
    public CompletableFuture<Boolean> unfreeze(@NotNull String playerName, @Nullable String staffName, @NotNull String reason) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        
        return userInfoAPI.getUuid(playerName).thenCompose(playerUuidOpt -> {
            if (playerUuidOpt == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }
            
            if (staffName != null && !staffName.isEmpty() && !staffName.equalsIgnoreCase("Console")) {
                return userInfoAPI.getUuid(staffName).thenCompose(staffUuidOpt -> {
                    if (staffUuidOpt == null) {
                        CompletableFuture<Boolean> future = new CompletableFuture<>();
                        future.complete(false);
                        return future;
                    }
                    return unfreeze(playerUuidOpt, staffUuidOpt, reason);
                });
            } else {
                return unfreeze(playerUuidOpt, null, reason);
            }
        });
    }
    
    @NotNull
    public CompletableFuture<Boolean> isFrozen(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        future.complete(plugin.getFreezeManager().isFrozen(playerUuid));
        return future;
    }
    
    @NotNull
    public CompletableFuture<Boolean> isFrozen(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        
        return userInfoAPI.getUuid(playerName).thenCompose(playerUuidOpt -> {
            if (playerUuidOpt == null) {
                CompletableFuture<Boolean> future = new CompletableFuture<>();
                future.complete(false);
                return future;
            }
            
            return isFrozen(playerUuidOpt);
        });
    }
    
    @NotNull
    public CompletableFuture<List<UUID>> getFrozenPlayers() {
        if (!api.isAvailable()) {
            CompletableFuture<List<UUID>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        CompletableFuture<List<UUID>> future = new CompletableFuture<>();
        // Keeps only entries whose value is true, so a player held in the manager's map with false
        // is left out; the list is built now, not when the future is read.
        List<UUID> frozenPlayers = plugin.getFreezeManager().getFrozenPlayers().entrySet().stream()
            .filter(Map.Entry::getValue)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
        future.complete(frozenPlayers);
        return future;
    }
    
    /**
     * Fills the configured template with plain replace, which substitutes every occurrence of
     * {staff}, {player} and {reason}, colorizes it once, then sends it to each online player
     * holding zenith.freeze.notifications; with no freeze module it sends nothing.
     */
    private void sendFreezeNotification(@NotNull String staffName, @NotNull String playerName, @NotNull String reason) {
        if (plugin.getFreezeModule() == null) return;
        
        String notification = plugin.getFreezeModule().getConfig().getFreezeNotificationMessage()
            .replace("{staff}", staffName)
            .replace("{player}", playerName)
            .replace("{reason}", reason);
        
        String coloredNotification = ColorUtils.colorize(notification);
        
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("zenith.freeze.notifications")) {
                p.sendMessage(coloredNotification);
            }
        }
    }
    
    /**
     * Same steps as the freeze notification, but reads the unfreeze template.
     */
    private void sendUnfreezeNotification(@NotNull String staffName, @NotNull String playerName, @NotNull String reason) {
        if (plugin.getFreezeModule() == null) return;
        
        String notification = plugin.getFreezeModule().getConfig().getUnfreezeNotificationMessage()
            .replace("{staff}", staffName)
            .replace("{player}", playerName)
            .replace("{reason}", reason);
        
        String coloredNotification = ColorUtils.colorize(notification);
        
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.hasPermission("zenith.freeze.notifications")) {
                p.sendMessage(coloredNotification);
            }
        }
    }
}
