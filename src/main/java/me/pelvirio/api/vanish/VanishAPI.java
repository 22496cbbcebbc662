/*
 * Exposes asynchronous vanish, unvanish, toggle and status calls that find a player and hand the
 * work to the plugin's vanish module. Every public method first checks whether the API is
 * available. If it is not, the method returns a future that has already failed with
 * APIUnavailableException instead of throwing. The UUID mutators do their work inside supplyAsync,
 * catch every exception and log it, then complete with false. The name overloads look up an online
 * player on the calling thread and forward to the UUID overload. They complete with false when no
 * online player has that name.
 */
package me.pelvirio.api.vanish;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.modules.vanish.VanishModule;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Holds only the injected plugin, API handle and logger. Each call fetches the vanish module from
 * the plugin again, so the next call sees a module that was replaced or disabled in the meantime.
 */
public class VanishAPI {

    @NotNull private final ZenithMod plugin;
    @NotNull private final ZenithAPI api;
    @NotNull private final ZenithLogger logger;

    public VanishAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
        // The logger comes from the shared singleton rather than from a constructor argument.
        this.logger = ZenithLogger.getInstance();
    }

    @NotNull
    public CompletableFuture<Boolean> vanish(@NotNull UUID playerUuid) {
        // This check runs before any task is scheduled, so an unavailable API shows up as a failed
        // future. Calling join on that future throws a CompletionException that wraps
        // APIUnavailableException.
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The task runs on CompletableFuture's default async executor. The try block turns any
        // exception into false, so once scheduled this future never completes exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                Player target = Bukkit.getPlayer(playerUuid);
                // Only online players can be vanished here. An unknown or offline UUID completes
                // with false.
                if (target == null) return false;

                VanishModule vanishModule = plugin.getVanishModule();
                // A missing or disabled module also gives false, so callers cannot tell this case
                // apart from a failed vanish.
                if (vanishModule == null || !vanishModule.isEnabled()) {
                    return false;
                }
                // A player who is already vanished gives true without calling vanishPlayer again.
                // A repeated call is therefore harmless and writes no log line.
                if (vanishModule.isVanished(target)) {
                    return true;
                }

                boolean success = vanishModule.vanishPlayer(target);
                if (success) {
                    logger.info("Player " + target.getName() + " vanished via API");
                }
                return success;
            } catch (Exception e) {
                logger.error("Error vanishing player: " + e.getMessage(), e);
                return false;
            }
        });
    }

    @NotNull
    public CompletableFuture<Boolean> vanish(@NotNull String playerName) {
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

        // The UUID overload checks availability again and looks the player up again inside its
        // task. A player who logs out in between therefore gives false.
        return vanish(target.getUniqueId());
    }

    @NotNull
    public CompletableFuture<Boolean> unvanish(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                Player target = Bukkit.getPlayer(playerUuid);
                if (target == null) return false;

                VanishModule vanishModule = plugin.getVanishModule();
                if (vanishModule == null || !vanishModule.isEnabled()) {
                    return false;
                }

                // A player who is already visible counts as success and returns true without
                // calling unvanishPlayer.
                if (!vanishModule.isVanished(target)) {
                    return true;
                }

                boolean success = vanishModule.unvanishPlayer(target);
                if (success) {
                    logger.info("Player " + target.getName() + " unvanished via API");
                }
                return success;
            } catch (Exception e) {
                logger.error("Error unvanishing player: " + e.getMessage(), e);
                return false;
            }
        });
    }

    @NotNull
    public CompletableFuture<Boolean> unvanish(@NotNull String playerName) {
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

        return unvanish(target.getUniqueId());
    }

    @NotNull
    public CompletableFuture<Boolean> toggleVanish(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                Player target = Bukkit.getPlayer(playerUuid);
                if (target == null) return false;

                VanishModule vanishModule = plugin.getVanishModule();
                if (vanishModule == null || !vanishModule.isEnabled()) {
                    return false;
                }

                // Unlike vanish and unvanish, there is no shortcut here. The result reports
                // whether the module's toggle succeeded, not which state the player ended up in.
                boolean success = vanishModule.toggleVanish(target);
                if (success) {
                    logger.info("Player " + target.getName() + " vanish state toggled via API");
                }
                return success;
            } catch (Exception e) {
                logger.error("Error toggling vanish: " + e.getMessage(), e);
                return false;
            }
        });
    }

    @NotNull
    public CompletableFuture<Boolean> toggleVanish(@NotNull String playerName) {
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

        return toggleVanish(target.getUniqueId());
    }

    @NotNull
    public CompletableFuture<Boolean> isVanished(@NotNull UUID playerUuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Unlike the mutators, this completes at once on the calling thread. It does not check
        // isEnabled, so a disabled module still answers. It asks by UUID and never looks up a
        // Player.
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        VanishModule vanishModule = plugin.getVanishModule();

        if (vanishModule == null) {
            future.complete(false);
        } else {
            future.complete(vanishModule.isVanished(playerUuid));
        }

        return future;
    }

    @NotNull
    public CompletableFuture<Boolean> isVanished(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Only online names resolve. An offline player's name gives false even if the UUID
        // overload would report them as vanished.
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.complete(false);
            return future;
        }

        return isVanished(target.getUniqueId());
    }

    @NotNull
    public CompletableFuture<List<UUID>> getVanishedPlayers() {
        if (!api.isAvailable()) {
            CompletableFuture<List<UUID>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // No isEnabled check is made. The module's set is copied into a new ArrayList, so the
        // caller can change the returned list without touching the module's set. The list order
        // follows the set's iteration order.
        return CompletableFuture.supplyAsync(() -> {
            VanishModule vanishModule = plugin.getVanishModule();
            if (vanishModule == null) {
                return new ArrayList<>();
            }

            Set<UUID> vanishedSet = vanishModule.getVanishedPlayers();
            return new ArrayList<>(vanishedSet);
        });
    }
}
