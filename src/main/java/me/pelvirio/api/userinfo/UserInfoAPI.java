package me.pelvirio.api.userinfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.AltInfo;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.models.UserInfo;
import me.pelvirio.data.models.PlayerData;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * API for user information operations.
 *
 * <p>This API provides methods for:
 * <ul>
 *   <li>Retrieving user data (by UUID or name)</li>
 *   <li>Getting player metadata (firstSeen, lastSeen, IPs)</li>
 *   <li>Checking user status (active case, online status)</li>
 * </ul>
 *
 * <p>All methods return CompletableFuture.
 *
 * @see ZenithAPI
 * @see UserInfo
 */
public class UserInfoAPI {

    /**
     * Both fields are assigned once in the constructor and never reassigned.
     */
    private final ZenithMod plugin;
    private final ZenithAPI api;

    /**
     * Creates a new UserInfoAPI instance.
     *
     * @param plugin The Zenith plugin instance
     * @param api The ZenithAPI instance for availability checking
     */
    public UserInfoAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    /**
     * Gets a user by UUID.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing the UserInfo if found, null otherwise
     */
    @NotNull
    public CompletableFuture<UserInfo> getUser(@NotNull UUID uuid) {
        // Fails fast with APIUnavailableException rather than querying the repository.
        if (!api.isAvailable()) {
            CompletableFuture<UserInfo> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // No supplyAsync is used here; thenApply runs on whichever thread completes the repository
        // future.
        return plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(uuid)
                .thenApply(playerData -> {
                    // Player not found completes with null, not exceptionally.
                    if (playerData == null) {
                        return null;
                    }
                    return convertToUserInfo(playerData);
                });
    }

    /**
     * Gets a user by player name.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing the UserInfo if found, null otherwise
     */
    @NotNull
    public CompletableFuture<UserInfo> getUser(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<UserInfo> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(playerName)
                .thenApply(playerData -> {
                    if (playerData == null) {
                        return null;
                    }
                    return convertToUserInfo(playerData);
                });
    }

    /**
     * Gets the user's last seen timestamp.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing the last seen timestamp, or null if player not found
     */
    @NotNull
    public CompletableFuture<Long> getLastSeen(@NotNull UUID uuid) {
        // This has no availability check of its own. getUser's APIUnavailableException propagates
        // through thenApply, so the future still fails exceptionally. All the simple getters below
        // work the same way.
        return getUser(uuid).thenApply(user -> user != null ? user.getLastSeen() : null);
    }

    /**
     * Gets the user's last seen timestamp.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing the last seen timestamp, or null if player not found
     */
    @NotNull
    public CompletableFuture<Long> getLastSeen(@NotNull String playerName) {
        return getUser(playerName).thenApply(user -> user != null ? user.getLastSeen() : null);
    }

    /**
     * Gets the user's first seen timestamp.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing the first seen timestamp, or null if player not found
     */
    @NotNull
    public CompletableFuture<Long> getFirstSeen(@NotNull UUID uuid) {
        return getUser(uuid).thenApply(user -> user != null ? user.getFirstSeen() : null);
    }

    /**
     * Gets the user's first seen timestamp.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing the first seen timestamp, or null if player not found
     */
    @NotNull
    public CompletableFuture<Long> getFirstSeen(@NotNull String playerName) {
        return getUser(playerName).thenApply(user -> user != null ? user.getFirstSeen() : null);
    }

    /**
     * Gets the user's latest IP address.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing the latest IP address, or null if player not found
     */
    @NotNull
    public CompletableFuture<String> getLatestIp(@NotNull UUID uuid) {
        return getUser(uuid).thenApply(user -> user != null ? user.getLatestIp() : null);
    }

    /**
     * Gets the user's latest IP address.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing the latest IP address, or null if player not found
     */
    @NotNull
    public CompletableFuture<String> getLatestIp(@NotNull String playerName) {
        return getUser(playerName).thenApply(user -> user != null ? user.getLatestIp() : null);
    }

    /**
     * Gets the user's player name.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing the player name, or null if player not found
     */
    @NotNull
    public CompletableFuture<String> getPlayerName(@NotNull UUID uuid) {
        return getUser(uuid).thenApply(user -> user != null ? user.getPlayerName() : null);
    }

    /**
     * Gets the user's UUID.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing the UUID, or null if player not found
     */
    @NotNull
    public CompletableFuture<UUID> getUuid(@NotNull String playerName) {
        return getUser(playerName).thenApply(user -> user != null ? user.getUuid() : null);
    }

    /**
     * Gets the user's IP array.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing the IP array, or null if player not found
     */
    @NotNull
    public CompletableFuture<List<String>> getIpArray(@NotNull UUID uuid) {
        return getUser(uuid).thenApply(user -> user != null ? user.getIpArray() : null);
    }

    /**
     * Gets the user's IP array.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing the IP array, or null if player not found
     */
    @NotNull
    public CompletableFuture<List<String>> getIpArray(@NotNull String playerName) {
        return getUser(playerName).thenApply(user -> user != null ? user.getIpArray() : null);
    }

    /**
     * Gets the user's active case ID.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing the active case ID, or null if player not found or no active case
     */
    @NotNull
    public CompletableFuture<Integer> getActiveCase(@NotNull UUID uuid) {
        // Null covers two cases: the player was not found, or the player has no active case.
        return getUser(uuid).thenApply(user -> user != null ? user.getActiveCase() : null);
    }

    /**
     * Gets the user's active case ID.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing the active case ID, or null if player not found or no active case
     */
    @NotNull
    public CompletableFuture<Integer> getActiveCase(@NotNull String playerName) {
        return getUser(playerName).thenApply(user -> user != null ? user.getActiveCase() : null);
    }

    /**
     * Gets a list of known alt accounts for a player by UUID.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing a list of AltInfo objects, empty list if none found
     */
    @NotNull
    public CompletableFuture<List<AltInfo>> getAlts(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<List<AltInfo>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return plugin.getDatabaseManager().getPlayerRepository().getAltAccounts(uuid)
                .thenApply(altAccounts -> {
                    // Both a null and an empty repository result become a fresh empty list.
                    if (altAccounts == null || altAccounts.isEmpty()) {
                        return new ArrayList<>();
                    }
                    // Only the UUID and name of each alt are kept, in the repository's order.
                    return altAccounts.stream()
                            .map(playerData -> new AltInfo(playerData.getUuid(), playerData.getPlayerName()))
                            .collect(Collectors.toList());
                });
    }

    /**
     * Gets a list of known alt accounts for a player by name.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing a list of AltInfo objects, empty list if none found
     */
    @NotNull
    public CompletableFuture<List<AltInfo>> getAlts(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<List<AltInfo>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The name is resolved to a UUID first, then a second lookup runs by UUID. An unknown name
        // gives an empty list, unlike getAllIps, which gives null.
        return getUser(playerName).thenCompose(user -> {
            if (user == null) {
                CompletableFuture<List<AltInfo>> future = new CompletableFuture<>();
                future.complete(new ArrayList<>());
                return future;
            }
            // The UUID overload checks availability again before querying.
            return getAlts(user.getUuid());
        });
    }

    /**
     * Checks if a player exists in the database.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing true if the player exists, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> exists(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Existence means a non-null UserInfo was found; database errors surface as exceptional
        // completion, not as false.
        return getUser(uuid).thenApply(user -> user != null);
    }

    /**
     * Checks if a player exists in the database.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing true if the player exists, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> exists(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getUser(playerName).thenApply(user -> user != null);
    }

    /**
     * Gets all known IP addresses for a player by UUID.
     *
     * <p>This includes the latest IP and all historical IPs.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing a list of all known IP addresses, or null if player not found
     */
    @NotNull
    public CompletableFuture<List<String>> getAllIps(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<List<String>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getUser(uuid).thenApply(user -> {
            if (user == null) {
                return null;
            }
            // The HashSet removes duplicates between the latest IP and the history, but loses
            // order. For example, latest A with history [A, B] yields two entries in unspecified
            // order.
            HashSet<String> uniqueIps = new HashSet<>();
            // An empty latest IP is skipped. Empty strings inside the IP array are not filtered.
            if (user.getLatestIp() != null && !user.getLatestIp().isEmpty()) {
                uniqueIps.add(user.getLatestIp());
            }
            if (user.getIpArray() != null) {
                uniqueIps.addAll(user.getIpArray());
            }
            // A new list is returned each call, so callers may modify it.
            return new ArrayList<>(uniqueIps);
        });
    }

    /**
     * Gets all known IP addresses for a player by name.
     *
     * <p>This includes the latest IP and all historical IPs.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing a list of all known IP addresses, or null if player not found
     */
    @NotNull
    public CompletableFuture<List<String>> getAllIps(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<List<String>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getUser(playerName).thenApply(user -> {
            if (user == null) {
                return null;
            }
            // Same de-duplication as the UUID overload: latest IP plus history, with order
            // unspecified.
            HashSet<String> uniqueIps = new HashSet<>();
            if (user.getLatestIp() != null && !user.getLatestIp().isEmpty()) {
                uniqueIps.add(user.getLatestIp());
            }
            if (user.getIpArray() != null) {
                uniqueIps.addAll(user.getIpArray());
            }
            return new ArrayList<>(uniqueIps);
        });
    }

    /**
     * Gets the count of unique IP addresses for a player.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing the count of unique IPs, or null if player not found
     */
    @NotNull
    public CompletableFuture<Integer> getIpCount(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // The count is taken after de-duplication: latest A with history [A, B] gives 2. Null
        // means the player was not found; it does not mean zero IPs.
        return getAllIps(uuid).thenApply(allIps -> allIps != null ? allIps.size() : null);
    }

    /**
     * Gets the count of unique IP addresses for a player.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing the count of unique IPs, or null if player not found
     */
    @NotNull
    public CompletableFuture<Integer> getIpCount(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getAllIps(playerName).thenApply(allIps -> allIps != null ? allIps.size() : null);
    }

    /**
     * Checks if a player has an active case.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing true if the player has an active case, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> hasActiveCase(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // False both when the player is unknown and when getActiveCase yields null.
        return getActiveCase(uuid).thenApply(activeCase -> activeCase != null);
    }

    /**
     * Checks if a player has an active case.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing true if the player has an active case, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> hasActiveCase(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getActiveCase(playerName).thenApply(activeCase -> activeCase != null);
    }

    /**
     * Checks if a player is currently online.
     *
     * @param uuid The player's UUID
     * @return A CompletableFuture containing true if the player is online, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isOnline(@NotNull UUID uuid) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // This checks the server's current player list, not the database. A player known to the
        // database but offline gives false.
        return CompletableFuture.supplyAsync(() -> {
            Player player = Bukkit.getPlayer(uuid);
            return player != null && player.isOnline();
        });
    }

    /**
     * Checks if a player is currently online.
     *
     * @param playerName The player's name
     * @return A CompletableFuture containing true if the player is online, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isOnline(@NotNull String playerName) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            // Bukkit's exact name lookup is case-insensitive and does not fall back to a prefix
            // match, so a partial name cannot match a different online player.
            Player player = Bukkit.getPlayerExact(playerName);
            return player != null && player.isOnline();
        });
    }

    // Converts internal PlayerData to API UserInfo
    @NotNull
    private UserInfo convertToUserInfo(@NotNull PlayerData playerData) {
        // Arguments are positional and must follow UserInfo's constructor order. firstSeen and
        // lastSeen share a type, so swapping them would still compile.
        return new UserInfo(
                playerData.getUuid(),
                playerData.getPlayerName(),
                playerData.getLatestIp(),
                playerData.getIpArray(),
                playerData.getFirstSeen(),
                playerData.getLastSeen(),
                playerData.getActiveCase()
        );
    }
}
