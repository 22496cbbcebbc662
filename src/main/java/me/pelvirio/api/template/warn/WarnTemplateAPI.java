package me.pelvirio.api.template.warn;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import me.pelvirio.ZenithMod;
import me.pelvirio.api.ZenithAPI;
import me.pelvirio.api.exceptions.APIUnavailableException;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

/**
 * API for warn template operations.
 *
 * <p>This API provides methods for:
 * <ul>
 *   <li>Checking if warn templates are enabled</li>
 *   <li>Retrieving warn templates and their configurations</li>
 *   <li>Getting template reasons and info</li>
 *   <li>Retrieving auto-action information for templates</li>
 * </ul>
 *
 * <p><b>warn.yml Template System:</b>
 * <pre>
 * templates:
 *   HACKING:
 *     reason: "Using unfair advantages"
 *     description: "Must not use hacks"
 *     escalation:
 *       enabled: true
 *       levels:
 *         1:
 *           action: none
 *         2:
 *           action: mute
 *           duration: 24h
 * </pre>
 *
 * <p>All methods return CompletableFuture.
 *
 * @see ZenithAPI
 * @see WarnTemplate
 * @see EscalationLevel
 */
public class WarnTemplateAPI {

    @NotNull
    private final ZenithMod plugin;
    @NotNull
    private final ZenithAPI api;

    /**
     * Creates a new WarnTemplateAPI instance.
     *
     * @param plugin The Zenith plugin instance
     * @param api The ZenithAPI instance for availability checking
     */
    public WarnTemplateAPI(@NotNull ZenithMod plugin, @NotNull ZenithAPI api) {
        this.plugin = plugin;
        this.api = api;
    }

    /**
     * Checks if warn templates are enabled in the configuration.
     *
     * @return A CompletableFuture containing true if enabled, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> isTemplatesEnabled() {
        // The availability check runs on the caller's thread before any async work. When the API
        // is unavailable, the future fails with APIUnavailableException instead of completing with
        // null or false. Every method in this class follows this pattern.
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // supplyAsync without an executor runs on the common ForkJoinPool, not the server main
        // thread.
        return CompletableFuture.supplyAsync(() -> {
            // This reports whether the warn module exists and is enabled; there is no separate
            // templates switch. A null module reads as disabled.
            if (plugin.getWarnModule() != null && plugin.getWarnModule().isEnabled()) {
                return true;
            }
            return false;
        });
    }

    /**
     * Gets a warn template by name.
     *
     * @param templateKey The template name (e.g., "HACKING", "TOXICITY")
     * @return A CompletableFuture containing the WarnTemplate if found, null otherwise
     */
    @NotNull
    public CompletableFuture<WarnTemplate> getTemplate(@NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<WarnTemplate> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            // A missing template manager and an unknown key both complete with null, so callers
            // cannot tell them apart.
            if (plugin.getWarnTemplateManager() == null) {
                return null;
            }
            me.pelvirio.data.models.WarnTemplate dataTemplate = plugin.getWarnTemplateManager().getTemplate(templateKey);
            if (dataTemplate == null) {
                return null;
            }
            return convertToApiTemplate(dataTemplate);
        });
    }

    /**
     * Gets all available warn templates.
     *
     * @return A CompletableFuture containing a list of WarnTemplate objects
     */
    @NotNull
    public CompletableFuture<List<WarnTemplate>> getAllTemplates() {
        if (!api.isAvailable()) {
            CompletableFuture<List<WarnTemplate>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            if (plugin.getWarnTemplateManager() == null) {
                // A fresh mutable list is returned on every empty path, never null.
                return new ArrayList<>();
            }
            List<me.pelvirio.data.models.WarnTemplate> dataTemplates = plugin.getWarnTemplateManager().getAllTemplates();
            if (dataTemplates == null || dataTemplates.isEmpty()) {
                return new ArrayList<>();
            }
            List<WarnTemplate> templates = new ArrayList<>();
            for (me.pelvirio.data.models.WarnTemplate dataTemplate : dataTemplates) {
                templates.add(convertToApiTemplate(dataTemplate));
            }
            return templates;
        });
    }

    /**
     * Gets all template names.
     *
     * @return A CompletableFuture containing a list of template names
     */
    @NotNull
    public CompletableFuture<List<String>> getTemplateNames() {
        if (!api.isAvailable()) {
            CompletableFuture<List<String>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            if (plugin.getWarnTemplateManager() == null) {
                return new ArrayList<>();
            }
            List<String> names = plugin.getWarnTemplateManager().getTemplateNames();
            // A non-null list from the manager is passed through as-is; only null is replaced with
            // an empty list.
            return names != null ? names : new ArrayList<>();
        });
    }

    /**
     * Checks if a template exists.
     *
     * @param templateKey The template name
     * @return A CompletableFuture containing true if the template exists, false otherwise
     */
    @NotNull
    public CompletableFuture<Boolean> templateExists(@NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<Boolean> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        // getTemplate repeats the availability check. "Exists" means getTemplate returned
        // non-null, so a missing manager reports false.
        return getTemplate(templateKey).thenApply(template -> template != null);
    }

    /**
     * Gets the default reason for a template.
     *
     * @param templateKey The template name
     * @return A CompletableFuture containing the reason, or null if template not found
     */
    @NotNull
    public CompletableFuture<String> getTemplateReason(@NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<String> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            if (plugin.getWarnTemplateManager() == null) {
                return null;
            }
            return plugin.getWarnTemplateManager().getTemplateReason(templateKey);
        });
    }

    /**
     * Gets a human-readable info string for a template.
     *
     * @param templateKey The template name
     * @return A CompletableFuture containing the template info string, or null if template not found
     */
    @NotNull
    public CompletableFuture<String> getTemplateInfo(@NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<String> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            if (plugin.getWarnTemplateManager() == null) {
                return null;
            }
            return plugin.getWarnTemplateManager().getTemplateInfo(templateKey);
        });
    }

    /**
     * Gets all escalation levels for a template.
     *
     * <p>Returns a list of EscalationLevel objects representing all configured
     * escalation levels for the specified template.
     *
     * @param templateKey The template name
     * @return A CompletableFuture containing a list of EscalationLevel objects, empty list if none configured
     */
    @NotNull
    public CompletableFuture<List<EscalationLevel>> getAutoActions(@NotNull String templateKey) {
        if (!api.isAvailable()) {
            CompletableFuture<List<EscalationLevel>> future = new CompletableFuture<>();
            future.completeExceptionally(new APIUnavailableException());
            return future;
        }

        return CompletableFuture.supplyAsync(() -> {
            try {
                // Reads warn.yml on every call through the config manager, independent of
                // getWarnTemplateManager(); this method still works when that manager is null.
                FileConfiguration config = plugin.getConfigManager().loadModuleConfig("modules/warn.yml");
                if (config == null) {
                    return new ArrayList<>();
                }

                // templateKey is used verbatim as a path segment. Lookup is case-sensitive, and a
                // '.' in the key addresses a nested section.
                String escalationPath = "templates." + templateKey + ".escalation";
                if (!config.contains(escalationPath)) {
                    return new ArrayList<>();
                }

                // A missing "enabled" flag counts as disabled, even when levels are configured.
                boolean enabled = config.getBoolean(escalationPath + ".enabled", false);
                if (!enabled) {
                    return new ArrayList<>();
                }

                // Check for levels-based escalation
                if (config.contains(escalationPath + ".levels")) {
                    List<EscalationLevel> levels = new ArrayList<>();
                    // getKeys(false) returns only the direct children, which are the level
                    // numbers. If "levels" is not a section, this throws, and the outer catch
                    // fails the returned future.
                    Set<String> levelKeys = config.getConfigurationSection(escalationPath + ".levels").getKeys(false);

                    for (String levelKey : levelKeys) {
                        try {
                            // Level keys must be plain integers such as "2". Keys like "level2"
                            // are skipped silently.
                            int warningCount = Integer.parseInt(levelKey);
                            String action = config.getString(escalationPath + ".levels." + levelKey + ".action", "none");
                            // A missing duration becomes "", which EscalationLevel.isPermanent
                            // treats as not permanent.
                            String duration = config.getString(escalationPath + ".levels." + levelKey + ".duration", "");
                            String reason = config.getString(escalationPath + ".levels." + levelKey + ".reason", "Repeated warnings");

                            // Levels whose action is "none" are kept in this path, so callers
                            // should check hasAction().
                            levels.add(new EscalationLevel(warningCount, action, duration != null ? duration : "", reason != null ? reason : ""));
                        } catch (NumberFormatException e) {
                            // Skip invalid level keys
                        }
                    }

                    // Sort by warning count
                    levels.sort((a, b) -> Integer.compare(a.getWarningCount(), b.getWarningCount()));
                    // Sorted ascending by warning count regardless of file order; for example,
                    // keys 3, 1, 2 come back as 1, 2, 3.
                    return levels;
                }

                // Check for simple max_warnings-based escalation
                int maxWarnings = config.getInt(escalationPath + ".max_warnings", 0);
                // A missing max_warnings, or a value of zero or below, means no single-level
                // escalation.
                if (maxWarnings > 0) {
                    String action = config.getString(escalationPath + ".action", "none");
                    String duration = config.getString(escalationPath + ".duration", "");
                    String reason = config.getString(escalationPath + ".reason", "Repeated warnings");

                    // Case-sensitive comparison: only the exact string "none" suppresses the level
                    // here.
                    if (!"none".equals(action)) {
                        List<EscalationLevel> levels = new ArrayList<>();
                        levels.add(new EscalationLevel(maxWarnings, action, duration != null ? duration : "", reason != null ? reason : ""));
                        return levels;
                    }
                }

                return new ArrayList<>();
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    // Converts internal WarnTemplate to API WarnTemplate
    @NotNull
    private WarnTemplate convertToApiTemplate(@NotNull me.pelvirio.data.models.WarnTemplate dataTemplate) {
        // Fields are copied one to one from the internal model; the API object keeps no reference
        // to it.
        return new WarnTemplate(
                dataTemplate.getName(),
                dataTemplate.getReason(),
                dataTemplate.getDescription(),
                dataTemplate.hasEscalation()
        );
    }
}
