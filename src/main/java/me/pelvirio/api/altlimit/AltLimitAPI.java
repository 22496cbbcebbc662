package me.pelvirio.api.altlimit;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.modules.limiter.LimiterConfig;
import me.pelvirio.modules.limiter.LimiterModule;

import org.jetbrains.annotations.NotNull;

/**
 * Asynchronous access to per-player alt limits. A custom limit overrides the configured default,
 * and -1 means unlimited. When the API is unavailable, every method returns an exceptionally
 * completed future, except getDefaultAltLimit, which throws directly.
 */
public class AltLimitAPI {

    private final ZenithMod plugin;
    private final ZenithAPI api;

    /**
     * Constructs AltLimitAPI
     *
     * @param plugin the ZenithMod instance
     * @param api the ZenithAPI instance
     */
    public AltLimitAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    /**
     * Gets a player's custom alt limit asynchronously.
     * Returns null if no custom limit is set.
     *
     * @param uuid the player's UUID
     * @return a CompletableFuture containing the custom limit, or null if not set
     */
    @NotNull
    public CompletableFuture<Integer> getAltLimit(@NotNull UUID uuid) {
        // Failing the future instead of throwing lets callers handle unavailability in the same
        // place as database errors.
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getAltLimitRepository()
            .getAltLimit(uuid)
            .thenApply(altLimit -> altLimit == -2 ? null : altLimit);
    }

    /**
     * Gets a player's custom alt limit asynchronously.
     * Returns null if no custom limit is set or player not found.
     *
     * @param playerName the player's name
     * @return a CompletableFuture containing the custom limit, or null if not set
     */
    @NotNull
    public CompletableFuture<Integer> getAltLimit(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUser(playerName)
            .thenCompose(user -> {
                // An unknown name yields null, the same result as a known player with no custom
                // limit, so callers cannot tell the two apart.
                if (user == null) {
                    CompletableFuture<Integer> completed = new CompletableFuture<>();
                    completed.complete(null);
                    return completed;
                }
                return getAltLimit(user.getUuid());
            });
    }

    /**
     * Gets the default alt limit from the configuration.
     *
     * @return the default alt limit
     */
    public int getDefaultAltLimit() {
        if (!api.isAvailable()) {
            throw new APIUnavailableException();
        }

        LimiterModule limiterModule = plugin.getLimiterModule();
        if (limiterModule == null) {
            // Used when the limiter module or its config is not loaded yet.
            return 3; // Fallback default
        }

        LimiterConfig config = limiterModule.getConfig();
        if (config == null) {
            return 3;
        }

        // The configured value is returned as is. A default of -1 makes every player without a
        // custom limit count as unlimited in isUnlimited and the slot checks.
        return config.getDefaultMaxAlts();
    }

    /**
     * Sets a custom alt limit for a player.
     *
     * @param uuid the player's UUID
     * @param playerName the player's name
     * @param maxAlts the maximum number of alts (-1 for unlimited)
     * @return a CompletableFuture that completes with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> setAltLimit(@NotNull UUID uuid, @NotNull String playerName, int maxAlts) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // maxAlts is stored without range checks. Within this class only -1 has a special meaning.
        return plugin.getDatabaseManager().getAltLimitRepository()
            .setAltLimit(uuid, playerName, maxAlts);
    }

    /**
     * Sets a custom alt limit for a player by name.
     *
     * @param playerName the player's name
     * @param maxAlts the maximum number of alts (-1 for unlimited)
     * @return a CompletableFuture that completes with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> setAltLimit(@NotNull String playerName, int maxAlts) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUser(playerName)
            .thenCompose(user -> {
                if (user == null) {
                    CompletableFuture<Boolean> completed = new CompletableFuture<>();
                    // Unknown name: nothing is written and the result is false.
                    completed.complete(false);
                    return completed;
                }
                // Passes the name from the stored user record rather than the spelling the caller
                // supplied.
                return setAltLimit(user.getUuid(), user.getPlayerName(), maxAlts);
            });
    }

    /**
     * Removes a custom alt limit for a player, reverting them to the default limit.
     *
     * @param uuid the player's UUID
     * @return a CompletableFuture that completes with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> removeAltLimit(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getAltLimitRepository()
            .removeAltLimit(uuid);
    }

    /**
     * Removes a custom alt limit for a player by name, reverting them to the default limit.
     *
     * @param playerName the player's name
     * @return a CompletableFuture that completes with true if successful
     */
    @NotNull
    public CompletableFuture<Boolean> removeAltLimit(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUser(playerName)
            .thenCompose(user -> {
                if (user == null) {
                    CompletableFuture<Boolean> completed = new CompletableFuture<>();
                    // Unknown name: nothing is removed and the result is false.
                    completed.complete(false);
                    return completed;
                }
                return removeAltLimit(user.getUuid());
            });
    }

    /**
     * Gets the effective alt limit for a player (custom or default).
     *
     * @param uuid the player's UUID
     * @return a CompletableFuture containing the effective limit
     */
    @NotNull
    public CompletableFuture<Integer> getEffectiveAltLimit(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getAltLimit(uuid).thenApply(customLimit -> {
            if (customLimit != null) {
                return customLimit;
            }
            // This runs inside thenApply. If the API became unavailable after the lookup, the
            // APIUnavailableException completes this future exceptionally, wrapped in a
            // CompletionException, instead of being thrown to the caller.
            return getDefaultAltLimit();
        });
    }

    /**
     * Gets the effective alt limit for a player (custom or default) by name.
     *
     * @param playerName the player's name
     * @return a CompletableFuture containing the effective limit
     */
    @NotNull
    public CompletableFuture<Integer> getEffectiveAltLimit(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUser(playerName)
            .thenCompose(user -> {
                if (user == null) {
                    CompletableFuture<Integer> completed = new CompletableFuture<>();
                    // Unlike getAltLimit(String), an unknown name here resolves to the default
                    // limit rather than null.
                    completed.complete(getDefaultAltLimit());
                    return completed;
                }
                return getEffectiveAltLimit(user.getUuid());
            });
    }

    /**
     * Gets the current number of alts for a player.
     *
     * @param uuid the player's UUID
     * @return a CompletableFuture containing the current alt count
     */
    @NotNull
    public CompletableFuture<Integer> getCurrentAltCount(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // A null alt list counts as zero alts.
        return api.getUserInfoAPI().getAlts(uuid)
            .thenApply(alts -> alts == null ? 0 : alts.size());
    }

    /**
     * Gets the current number of alts for a player by name.
     *
     * @param playerName the player's name
     * @return a CompletableFuture containing the current alt count
     */
    @NotNull
    public CompletableFuture<Integer> getCurrentAltCount(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Looks the alts up by name directly, without resolving the user first.
        return api.getUserInfoAPI().getAlts(playerName)
            .thenApply(alts -> alts == null ? 0 : alts.size());
    }

    /**
     * Checks if a player has unlimited alts.
     *
     * @param uuid the player's UUID
     * @return a CompletableFuture containing true if the player has unlimited alts
     */
    @NotNull
    public CompletableFuture<Boolean> isUnlimited(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getEffectiveAltLimit(uuid)
            .thenApply(limit -> limit == -1);
    }

    /**
     * Checks if a player has unlimited alts by name.
     *
     * @param playerName the player's name
     * @return a CompletableFuture containing true if the player has unlimited alts
     */
    @NotNull
    public CompletableFuture<Boolean> isUnlimited(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getEffectiveAltLimit(playerName)
            .thenApply(limit -> limit == -1);
    }

    /**
     * Gets the number of remaining alt slots for a player.
     * Returns Integer.MAX_VALUE if unlimited.
     *
     * @param uuid the player's UUID
     * @return a CompletableFuture containing the remaining slots
     */
    @NotNull
    public CompletableFuture<Integer> getRemainingAltSlots(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getEffectiveAltLimit(uuid)
            .thenCompose(effectiveLimit -> {
                // Unlimited is reported as Integer.MAX_VALUE, not -1.
                if (effectiveLimit == -1) {
                    CompletableFuture<Integer> completed = new CompletableFuture<>();
                    completed.complete(Integer.MAX_VALUE);
                    return completed;
                }
                return getCurrentAltCount(uuid)
                    .thenApply(currentCount -> effectiveLimit - currentCount);
            });
    }

    /**
     * Gets the number of remaining alt slots for a player by name.
     * Returns Integer.MAX_VALUE if unlimited.
     *
     * @param playerName the player's name
     * @return a CompletableFuture containing the remaining slots
     */
    @NotNull
    public CompletableFuture<Integer> getRemainingAltSlots(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUser(playerName)
            .thenCompose(user -> {
                if (user == null) {
                    CompletableFuture<Integer> completed = new CompletableFuture<>();
                    // An unknown name reports 0 remaining slots, not the default limit.
                    completed.complete(0);
                    return completed;
                }
                return getRemainingAltSlots(user.getUuid());
            });
    }

    /**
     * Checks if a player has exceeded their alt limit.
     *
     * @param uuid the player's UUID
     * @return a CompletableFuture containing true if limit is exceeded
     */
    @NotNull
    public CompletableFuture<Boolean> isLimitExceeded(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getEffectiveAltLimit(uuid)
            .thenCompose(effectiveLimit -> {
                if (effectiveLimit == -1) {
                    CompletableFuture<Boolean> completed = new CompletableFuture<>();
                    completed.complete(false);
                    return completed;
                }
                return getCurrentAltCount(uuid)
                    .thenApply(currentCount -> currentCount > effectiveLimit);
            });
    }

    /**
     * Checks if a player has exceeded their alt limit by name.
     *
     * @param playerName the player's name
     * @return a CompletableFuture containing true if limit is exceeded
     */
    @NotNull
    public CompletableFuture<Boolean> isLimitExceeded(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return api.getUserInfoAPI().getUser(playerName)
            .thenCompose(user -> {
                if (user == null) {
                    CompletableFuture<Boolean> completed = new CompletableFuture<>();
                    // Unknown name: treated as not exceeding the limit.
                    completed.complete(false);
                    return completed;
                }
                return isLimitExceeded(user.getUuid());
            });
    }
}
