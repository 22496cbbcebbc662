/*
 * Asynchronous public facade over the plugin's mute template manager and punishment history. Each
 * public method first checks the API's availability, and if it is down returns a future already
 * failed with APIUnavailableException; getAutoIpMute gets this through isAutoIpMuteEnabled.
 * Otherwise the work runs in supplyAsync on the common fork-join pool or chains off getTemplate.
 * Two private converters copy data-layer templates and results into the immutable API types.
 * Offense counting and result building pick a tracking key: the player's latest IP when the
 * template's escalation tracks by IP, otherwise the UUID string. Lookups by name resolve a UUID
 * first.
 */
package me.pelvirio.api.template.mute;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.userinfo.UserInfoAPI;
import me.pelvirio.managers.MuteTemplateManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MuteTemplateAPI {
    
    /**
     * Supplies the mute module, the template manager and the database manager. Each one is fetched
     * again inside every task rather than held in a field.
     */
    @NotNull
    private final ZenithMod plugin;
    /**
     * Used for the availability check and as the source of UserInfoAPI for IP and name lookups.
     */
    @NotNull
    private final ZenithAPI api;
    
    public MuteTemplateAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    @NotNull
    public CompletableFuture<Boolean> isTemplatesEnabled() {
        // Availability is checked on the calling thread, so an outage fails the future at once
        // without scheduling a task.
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            // A missing or disabled mute module, or a missing config, reports false instead of
            // failing the future.
            if (plugin.getMuteModule() == null || !plugin.getMuteModule().isEnabled()) {
                return false;
            }
            if (plugin.getMuteModule().getConfig() == null) {
                return false;
            }
            return plugin.getMuteModule().getConfig().isTemplatesEnabled();
        });
    }

    @NotNull
    public CompletableFuture<MuteTemplate> getTemplate(@NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<MuteTemplate> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Completes with null, not an exception, when the manager is absent, the key is unknown or
        // the template carries the sentinel key checked below.
        return CompletableFuture.supplyAsync(() -> {
            if (plugin.getMuteTemplateManager() == null) {
                return null;
            }

            me.pelvirio.data.models.MuteTemplate dataTemplate = plugin.getMuteTemplateManager().getTemplate(templateKey);
            // A template whose key equals this sentinel string is treated as if it did not exist.
            if (dataTemplate == null || "ERROR_DISPLAY_NAME".equals(dataTemplate.getKey())) {
                return null;
            }
            
            return convertToApiTemplate(dataTemplate);
        });
    }

    @NotNull
    public CompletableFuture<List<MuteTemplate>> getAllTemplates() {
        if (!api.isAvailable()) {
            CompletableFuture<List<MuteTemplate>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            if (plugin.getMuteTemplateManager() == null) {
                return new ArrayList<>();
            }

            List<String> templateNames = plugin.getMuteTemplateManager().getTemplateNames();
            if (templateNames == null || templateNames.isEmpty()) {
                return new ArrayList<>();
            }

            List<MuteTemplate> templates = new ArrayList<>();
            // Each name is looked up again and filtered the same way as in getTemplate. The list
            // can therefore be shorter than getTemplateNames, and its order follows the names
            // list.
            for (String templateName : templateNames) {
                me.pelvirio.data.models.MuteTemplate dataTemplate = plugin.getMuteTemplateManager().getTemplate(templateName);
                if (dataTemplate != null && !"ERROR_DISPLAY_NAME".equals(dataTemplate.getKey())) {
                    templates.add(convertToApiTemplate(dataTemplate));
                }
            }

            return templates;
        });
    }

    @NotNull
    public CompletableFuture<List<String>> getTemplateNames() {
        if (!api.isAvailable()) {
            CompletableFuture<List<String>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            if (plugin.getMuteTemplateManager() == null) {
                return new ArrayList<>();
            }
            List<String> names = plugin.getMuteTemplateManager().getTemplateNames();
            // Returns the manager's own list when it is non-null, without copying it here.
            return names != null ? names : new ArrayList<>();
        });
    }

    @NotNull
    public CompletableFuture<Boolean> templateExists(@NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        
        // Completes true only when getTemplate yields a non-null template. A failure inside
        // getTemplate still fails this future, because thenApply passes it on.
        return getTemplate(templateKey).thenApply(template -> template != null);
    }

    /**
     * Offense level equals the number of earlier MUTE history entries whose reason starts with the
     * template's default reason (as MuteTemplateManager counts them) plus 1, so a first offense is 1;
     * two earlier entries give 3. The counting key is the latest IP when escalation has trackByIp
     * set, otherwise the UUID string. The escalation enabled flag is not consulted.
     */
    @NotNull
    public CompletableFuture<Integer> getOffenseLevel(
            @NotNull UUID playerUuid,
            @NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Without a manager the level is 1, as for a first offense, and no template or history
        // lookup is made.
        if (plugin.getMuteTemplateManager() == null) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.complete(1);
            return future;
        }

        // An unknown template also yields level 1.
        return getTemplate(templateKey).thenCompose(template -> {
            if (template == null) {
                CompletableFuture<Integer> future = new CompletableFuture<>();
                future.complete(1);
                return future;
            }

            // Missing escalation means counting by UUID, and maxLevel does not cap the returned
            // level.
            boolean trackByIp = template.getEscalation() != null && template.getEscalation().isTrackByIp();
            
            if (trackByIp) {
                /* exige api userinfo porque offense level depende de ip */
                return api.getUserInfoAPI()
                        .getLatestIp(playerUuid)
                        .thenCompose(ip -> {
                            // IP tracking with no known IP counts by UUID, as getTemplateResult
                            // does.
                            String trackingKey = ip != null && !ip.isEmpty() ? ip : playerUuid.toString();
                            
                            // The history query runs in its own async task once the IP is known,
                            // and the outer thenCompose flattens it into the returned future.
                            return CompletableFuture.supplyAsync(() -> {
                                String punishmentType = "MUTE";
                                return plugin.getDatabaseManager().getHistoryRepository()
                                        .getOffenseCountByType(trackingKey, template.getDefaultReason(), punishmentType) + 1;
                            });
                        });
            } else {
                // Same count as the IP branch, keyed by the UUID string.
                return CompletableFuture.supplyAsync(() -> {
                    String punishmentType = "MUTE";
                    return plugin.getDatabaseManager().getHistoryRepository()
                            .getOffenseCountByType(playerUuid.toString(), template.getDefaultReason(), punishmentType) + 1;
                });
            }
        });
    }

    @NotNull
    public CompletableFuture<Integer> getOffenseLevel(
            @NotNull String playerName,
            @NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Integer> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }
        // An unknown name completes with 1 without looking up the template. Otherwise this defers
        // to the UUID overload, which checks availability again.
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

    @NotNull
    public CompletableFuture<TemplateResult> getTemplateResult(
            @NotNull UUID playerUuid,
            @NotNull String templateKey,
            @Nullable String customReason) {
        if (!api.isAvailable()) {
            CompletableFuture<TemplateResult> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // Unlike getOffenseLevel, a missing manager, template or result completes with null rather
        // than a default value.
        if (plugin.getMuteTemplateManager() == null) {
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

            boolean trackByIp = template.getEscalation() != null && template.getEscalation().isTrackByIp();
            
            // The key is resolved before the manager call, so the IP path and the UUID path both
            // end in the same thenApply.
            CompletableFuture<String> trackingKeyFuture;
            if (trackByIp) {
                trackingKeyFuture = api.getUserInfoAPI()
                        .getLatestIp(playerUuid)
                        .thenApply(ip -> ip != null && !ip.isEmpty() ? ip : playerUuid.toString());
            } else {
                // This future is already complete, so the next stage runs right away on the thread
                // that completed getTemplate.
                trackingKeyFuture = CompletableFuture.completedFuture(playerUuid.toString());
            }
            
            // Passes the chosen key, the custom reason (or the template default when it is null)
            // and the trackByIp flag to the manager's synchronous builder.
            return trackingKeyFuture.thenApply(trackingKey -> {
                // This synchronous call runs inside thenApply on whichever thread completed the
                // tracking-key future, not in a fresh supplyAsync task.
                MuteTemplateManager.TemplateResult result = plugin.getMuteTemplateManager()
                        .getTemplateResultSync(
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

    @NotNull
    public CompletableFuture<TemplateResult> getTemplateResult(
            @NotNull String playerName,
            @NotNull String templateKey,
            @Nullable String customReason) {
        if (!api.isAvailable()) {
            CompletableFuture<TemplateResult> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        UserInfoAPI userInfoAPI = api.getUserInfoAPI();

        // An unknown name completes with null. Otherwise the UUID overload runs and repeats the
        // availability check.
        return userInfoAPI.getUuid(playerName).thenCompose(uuid -> {
            if (uuid == null) {
                CompletableFuture<TemplateResult> future = new CompletableFuture<>();
                future.complete(null);
                return future;
            }

            return getTemplateResult(uuid, templateKey, customReason);
        });
    }

    @NotNull
    public CompletableFuture<Boolean> isAutoIpMuteEnabled(@NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // False for an unknown template as well as for one with auto IP mute turned off.
        return getTemplate(templateKey).thenApply(template -> 
            template != null && template.isAutoIpMute()
        );
    }

    @NotNull
    public CompletableFuture<Boolean> getAutoIpMute(@NotNull String templateKey) {
        // Alias of isAutoIpMuteEnabled, with identical results and failures.
        return isAutoIpMuteEnabled(templateKey);
    }

    @NotNull
    private MuteTemplate convertToApiTemplate(@NotNull me.pelvirio.data.models.MuteTemplate dataTemplate) {
        // Escalation stays null when the data template has none. Otherwise its three fields are
        // copied into a new EscalationConfig.
        EscalationConfig escalation = null;
        if (dataTemplate.getEscalation() != null) {
            escalation = new EscalationConfig(
                    dataTemplate.getEscalation().isEnabled(),
                    dataTemplate.getEscalation().isTrackByIp(),
                    dataTemplate.getEscalation().getMaxLevel()
            );
        }

        // Always a new list, empty when the data template has no durations, so the API template's
        // durations are never null.
        List<DurationLevel> durations = new ArrayList<>();
        if (dataTemplate.getDurations() != null) {
            for (me.pelvirio.data.models.MuteTemplate.DurationLevel dataLevel : dataTemplate.getDurations()) {
                durations.add(new DurationLevel(
                        dataLevel.getLevel(),
                        dataLevel.getDuration(),
                        dataLevel.getReasonSuffix()
                ));
            }
        }

        return new MuteTemplate(
                dataTemplate.getKey(),
                dataTemplate.getName(),
                dataTemplate.getDescription(),
                dataTemplate.getDefaultReason(),
                dataTemplate.isAutoIpMute(),
                escalation,
                durations
        );
    }

    @NotNull
    private TemplateResult convertToApiTemplateResult(@NotNull MuteTemplateManager.TemplateResult dataResult) {
        // Permanent only when a duration level is present and its duration is exactly "0", the
        // same test DurationLevel.isPermanent uses. durationSeconds is passed through unchanged
        // either way.
        boolean isPermanent = dataResult.getDurationLevel() != null
                && "0".equals(dataResult.getDurationLevel().getDuration());

        return new TemplateResult(
                dataResult.getReason(),
                dataResult.getDurationSeconds(),
                dataResult.getFormattedDuration(),
                dataResult.getOffenseLevel(),
                isPermanent,
                dataResult.getCaseId()
        );
    }
}
