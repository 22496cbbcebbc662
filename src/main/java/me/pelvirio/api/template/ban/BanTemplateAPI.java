package me.pelvirio.api.template.ban;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.userinfo.UserInfoAPI;
import me.pelvirio.managers.TemplateManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Public API for managing and retrieving ban templates.
 *
 * <p>This interface provides methods to access template configurations,
 * resolve template parameters, calculate offense levels, and check template features.
 * All methods are asynchronous and return CompletableFutures.</p>
 *
 * <p><strong>Example usage:</strong></p>
 * <pre>{@code
 * BanTemplateAPI templateAPI = zenithAPI.getBanTemplateAPI();
 *
 * // Check if templates are enabled
 * templateAPI.isTemplatesEnabled().thenAccept(enabled -> {
 *     if (enabled) {
 *         // Templates are available
 *     }
 * });
 *
 * // Get offense level for template
 * templateAPI.getOffenseLevel(playerUuid, "acc-c").thenAccept(level -> {
 *     // First offense = 1, second = 2, etc.
 * });
 *
 * // Get template result for ban execution
 * templateAPI.getTemplateResult(playerUuid, "acc-c", "Custom Reason")
 *     .thenAccept(result -> {
 *         String reason = result.getReason();
 *         long duration = result.getDurationSeconds();
 *         // Use result to execute ban
 *     });
 * }</pre>
 */
public class BanTemplateAPI {

    @NotNull
    private final ZenithMod plugin;
    @NotNull
    private final ZenithAPI api;

    /**
     * Constructs a new BanTemplateAPI instance.
     *
     * @param plugin the main plugin instance
     * @param api the ZenithAPI instance
     */
    public BanTemplateAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    /**
     * Checks if the ban template feature is enabled.
     *
     * @return CompletableFuture that resolves to true if templates are enabled
     */
    @NotNull
    public CompletableFuture<Boolean> isTemplatesEnabled() {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            if (plugin.getBanModule() == null || !plugin.getBanModule().isEnabled()) {
                return false;
            }
            if (plugin.getBanModule().getConfig() == null) {
                return false;
            }
            return plugin.getBanModule().getConfig().isTemplatesEnabled();
        });
    }

    /**
     * Retrieves a ban template by its key.
     *
     * @param templateKey the template key to retrieve
     * @return CompletableFuture that resolves to the template, or null if not found
     */
    @NotNull
    public CompletableFuture<BanTemplate> getTemplate(@NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<BanTemplate> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            if (plugin.getTemplateManager() == null) {
                return null;
            }

            me.pelvirio.data.models.BanTemplate dataTemplate =
                    plugin.getTemplateManager().getTemplate(templateKey);

            if (dataTemplate == null || "ERROR_DISPLAY_NAME".equals(dataTemplate.getKey())) {
                return null;
            }

            return convertToApiTemplate(dataTemplate);
        });
    }

    /**
     * Retrieves all available ban templates.
     *
     * @return CompletableFuture that resolves to a list of all templates
     */
    @NotNull
    public CompletableFuture<List<BanTemplate>> getAllTemplates() {
        if (!api.isAvailable()) {
            CompletableFuture<List<BanTemplate>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            if (plugin.getTemplateManager() == null) {
                return new ArrayList<>();
            }

            Map<String, me.pelvirio.data.models.BanTemplate> dataTemplates =
                    plugin.getTemplateManager().getAllTemplates();

            if (dataTemplates == null || dataTemplates.isEmpty()) {
                return new ArrayList<>();
            }

            return dataTemplates.values().stream()
                    .filter(template -> !"ERROR_DISPLAY_NAME".equals(template.getKey()))
                    .map(this::convertToApiTemplate)
                    .collect(Collectors.toList());
        });
    }

    /**
     * Gets all available template names.
     *
     * @return CompletableFuture that resolves to a list of template names
     */
    @NotNull
    public CompletableFuture<List<String>> getTemplateNames() {
        if (!api.isAvailable()) {
            CompletableFuture<List<String>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            if (plugin.getTemplateManager() == null) {
                return new ArrayList<>();
            }
            List<String> names = plugin.getTemplateManager().getTemplateNames();
            return names != null ? names : new ArrayList<>();
        });
    }

    /**
     * Checks if a template exists by key.
     *
     * @param templateKey the template key to check
     * @return CompletableFuture that resolves to true if the template exists
     */
    @NotNull
    public CompletableFuture<Boolean> templateExists(@NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getTemplate(templateKey).thenApply(template -> template != null);
    }

    /**
     * Gets the current offense level for a player and template.
     * This is used for escalation tracking.
     *
     * @param playerUuid the player's UUID
     * @param templateKey the template key
     * @return CompletableFuture that resolves to the current offense level (1 if it cannot be determined)
     */
    @NotNull
    public CompletableFuture<Integer> getOffenseLevel(@NotNull UUID playerUuid,
                                                       @NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        if (plugin.getTemplateManager() == null) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(1);
            return future;
        }

        return getTemplate(templateKey).thenCompose(template -> {
            if (template == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(1);
                return future;
            }

            boolean trackByIp = template.getEscalation() != null
                    && template.getEscalation().isTrackByIp();

            if (trackByIp) {
                // Get the player's latest IP address
                return api.getUserInfoAPI().getLatestIp(playerUuid).thenCompose(ip -> {
                    if (ip == null || ip.isEmpty()) {
                        // No IP available, count by UUID as getTemplateResult does
                        return plugin.getTemplateManager().getOffenseLevel(playerUuid.toString(), templateKey, template.isAutoIpBan());
                    }

                    // Use IP for offense tracking
                    boolean isIpBan = template.isAutoIpBan();
                    return plugin.getTemplateManager().getOffenseLevel(ip, templateKey, isIpBan);
                });
            } else {
                // Use UUID for offense tracking
                boolean isIpBan = template.isAutoIpBan();
                return plugin.getTemplateManager().getOffenseLevel(
                        playerUuid.toString(), templateKey, isIpBan
                );
            }
        });
    }

    /**
     * Gets the current offense level for a player and template by name.
     *
     * @param playerName the player's name
     * @param templateKey the template key
     * @return CompletableFuture that resolves to the current offense level
     */
    @NotNull
    public CompletableFuture<Integer> getOffenseLevel(@NotNull String playerName,
                                                       @NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(1);
                return future;
            }
            return getOffenseLevel(uuid, templateKey);
        });
    }

    /**
     * Resolves a template with the appropriate duration and reason for execution.
     * Uses the custom reason if given, otherwise the template's default reason.
     *
     * @param playerUuid the player's UUID
     * @param templateKey the template key
     * @param customReason optional custom reason (can be null)
     * @return CompletableFuture that resolves to a TemplateResult, or null if template not found
     */
    @NotNull
    public CompletableFuture<TemplateResult> getTemplateResult(@NotNull UUID playerUuid,
                                                                @NotNull String templateKey,
                                                                @Nullable String customReason) {
        if (!api.isAvailable()) {
            CompletableFuture<TemplateResult> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        if (plugin.getTemplateManager() == null) {
            CompletableFuture<TemplateResult> future = new CompletableFuture<>();
            future.complete(null);
            return future;
        }

        return getTemplate(templateKey).thenCompose(template -> {
            if (template == null) {
                CompletableFuture<TemplateResult> future = new CompletableFuture<>();
                future.complete(null);
                return future;
            }

            boolean trackByIp = template.getEscalation() != null
                    && template.getEscalation().isTrackByIp();

            CompletableFuture<String> trackingKeyFuture;
            if (trackByIp) {
                trackingKeyFuture = api.getUserInfoAPI().getLatestIp(playerUuid)
                        .thenApply(ip -> ip != null && !ip.isEmpty() ? ip : playerUuid.toString());
            } else {
                trackingKeyFuture = CompletableFuture.completedFuture(playerUuid.toString());
            }

            return trackingKeyFuture.thenApply(trackingKey -> {
                TemplateManager.TemplateResult result =
                        plugin.getTemplateManager().getTemplateResultSync(
                                trackingKey,
                                templateKey,
                                customReason != null ? customReason : template.getDefaultReason(),
                                trackByIp
                        );

                if (result == null) {
                    return null;
                }

                return convertToApiTemplateResult(result);
            });
        });
    }

    /**
     * Gets a template result by player name.
     *
     * @param playerName the player's name
     * @param templateKey the template key
     * @param customReason optional custom reason (can be null)
     * @return CompletableFuture that resolves to a TemplateResult
     */
    @NotNull
    public CompletableFuture<TemplateResult> getTemplateResult(@NotNull String playerName,
                                                                @NotNull String templateKey,
                                                                @Nullable String customReason) {
        if (!api.isAvailable()) {
            CompletableFuture<TemplateResult> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<TemplateResult> future = new CompletableFuture<>();
                future.complete(null);
                return future;
            }
            return getTemplateResult(uuid, templateKey, customReason);
        });
    }

    /**
     * Checks if a template has auto-IP ban enabled.
     *
     * @param templateKey the template key
     * @return CompletableFuture that resolves to true if auto-IP ban is enabled
     */
    @NotNull
    public CompletableFuture<Boolean> isAutoIpBanEnabled(@NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return getTemplate(templateKey).thenApply(template ->
                template != null && template.isAutoIpBan()
        );
    }

    /**
     * Alias for {@link #isAutoIpBanEnabled(String)} for convenience.
     * Checks if a ban template has auto-IP ban enabled.
     *
     * @param templateKey the template key
     * @return CompletableFuture that resolves to true if auto-IP ban is enabled
     */
    @NotNull
    public CompletableFuture<Boolean> getAutoIpBan(@NotNull String templateKey) {
        return isAutoIpBanEnabled(templateKey);
    }

    /**
     * Converts internal template model to API model.
     */
    @NotNull
    private BanTemplate convertToApiTemplate(@NotNull me.pelvirio.data.models.BanTemplate dataTemplate) {
        EscalationConfig escalation = null;
        if (dataTemplate.getEscalation() != null) {
            escalation = new EscalationConfig(
                    dataTemplate.getEscalation().isEnabled(),
                    dataTemplate.getEscalation().isTrackByIp(),
                    dataTemplate.getEscalation().getMaxLevel()
            );
        }

        List<DurationLevel> durations = new ArrayList<>();
        if (dataTemplate.getDurations() != null) {
            for (me.pelvirio.data.models.BanTemplate.DurationLevel dataLevel :
                    dataTemplate.getDurations()) {
                durations.add(new DurationLevel(
                        dataLevel.getLevel(),
                        dataLevel.getDuration(),
                        dataLevel.getReasonSuffix()
                ));
            }
        }

        return new BanTemplate(
                dataTemplate.getKey(),
                dataTemplate.getName(),
                dataTemplate.getDescription(),
                dataTemplate.isAutoIpBan(),
                dataTemplate.getDefaultReason(),
                escalation,
                durations
        );
    }

    /**
     * Converts internal template result to API model.
     */
    @NotNull
    private TemplateResult convertToApiTemplateResult(@NotNull TemplateManager.TemplateResult dataResult) {
        return new TemplateResult(
                dataResult.getReason(),
                dataResult.getDurationSeconds(),
                dataResult.getFormattedDuration(),
                dataResult.getOffenseLevel(),
                dataResult.isPermanent(),
                dataResult.getCaseId()
        );
    }
}
