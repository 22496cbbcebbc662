/*
 * Loads the notes module's config file and serves its enabled flag, display options and message
 * templates. Each message passes through getMessage, which puts the plugin-wide prefix in place of
 * {prefix} and then translates colour codes. Other placeholders such as {player}, {id} and {date}
 * are left for callers. With no loaded file, getters return their built-in defaults, and messages
 * come back with {prefix} unreplaced and uncoloured.
 */
package me.pelvirio.modules.notes;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.configuration.file.FileConfiguration;

public class NotesConfig {
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Null only when the first load failed or a later load returned null.
     */
    private FileConfiguration config;

    public NotesConfig(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        loadConfig();
    }

    public void loadConfig() {
        try {
            // An exception here skips the assignment, so the previous config stays (null on the
            // first load), whereas a null result replaces it.
            config = plugin.getConfigManager().loadModuleConfig("modules/notes.yml");
            if (config == null) {
                logger.error("Failed to load notes configuration - config is null");
            } else {
                logger.debug("Notes configuration loaded");
            }
        } catch (Exception e) {
            logger.error("Failed to load notes configuration", e);
        }
    }

    public void reloadConfig() {
        // Reload is just a fresh load, and it follows the same failure rules as loadConfig.
        loadConfig();
        logger.debug("Notes configuration reloaded");
    }

    public boolean isEnabled() {
        if (config == null) {
            // Unlike the mute module, notes default to enabled both when the file is missing and
            // when the key is absent.
            logger.warning("Notes config is null, defaulting to enabled");
            return true;
        }
        return config.getBoolean("enabled", true);
    }

    public String getNoteAddedMessage() {
        return getMessage("messages.notes.note_added", "{prefix}&#55FF55Note added successfully!");
    }

    public String getNoteRemovedMessage() {
        return getMessage("messages.notes.note_removed", "{prefix}&#55FF55Note removed successfully!");
    }

    public String getNotesClearedMessage() {
        return getMessage("messages.notes.notes_cleared", "{prefix}&#55FF55All notes cleared successfully!");
    }

    public String getNoNotesMessage() {
        return getMessage("messages.notes.no_notes", "{prefix}&#FFAA55No notes found for this player!");
    }

    public String getNoteNotFoundMessage() {
        return getMessage("messages.notes.note_not_found", "{prefix}&#FF5555Note not found!");
    }

    public String getInvalidNoteIdMessage() {
        return getMessage("messages.notes.invalid_note_id", "{prefix}&#FF5555Invalid note ID!");
    }

    public String getNoteAddedStaffMessage() {
        return getMessage("messages.staff.note_added", "{prefix}&#55FF55Successfully added note for {player}!");
    }

    public String getNoteRemovedStaffMessage() {
        return getMessage("messages.staff.note_removed", "{prefix}&#55FF55Successfully removed note for {player}!");
    }

    public String getNotesClearedStaffMessage() {
        return getMessage("messages.staff.notes_cleared", "{prefix}&#55FF55Successfully cleared all notes for {player}!");
    }

    public String getNotesListedStaffMessage() {
        return getMessage("messages.staff.notes_listed", "{prefix}&#55FF55Notes for {player}:");
    }

    public String getNoteItemMessage() {
        return getMessage("messages.staff.note_item", "{prefix}&#AAAAAA{id}. {note} &7({date})");
    }

    public String getPlayerNotFoundMessage() {
        return getMessage("messages.staff.player_not_found", "{prefix}&#FF5555Player '{player}' not found or not online!");
    }

    public String getUsageAddMessage() {
        return getMessage("messages.staff.usage_add", "{prefix}&#FF5555Usage: /notes add <player> <note>");
    }

    public String getUsageRemoveMessage() {
        return getMessage("messages.staff.usage_remove", "{prefix}&#FF5555Usage: /notes remove <player> <id>");
    }

    public String getUsageListMessage() {
        return getMessage("messages.staff.usage_list", "{prefix}&#FF5555Usage: /notes list <player>");
    }

    public String getUsageClearMessage() {
        return getMessage("messages.staff.usage_clear", "{prefix}&#FF5555Usage: /notes clear <player>");
    }

    public String getNoteAddedNotificationMessage() {
        return getMessage("messages.notifications.note_added_notification", "{prefix}&#FFFF55{staff} added a note for {player}");
    }

    public String getNoteRemovedNotificationMessage() {
        return getMessage("messages.notifications.note_removed_notification", "{prefix}&#FFFF55{staff} removed a note for {player}");
    }

    public String getNotesClearedNotificationMessage() {
        return getMessage("messages.notifications.notes_cleared_notification", "{prefix}&#FFFF55{staff} cleared all notes for {player}");
    }

    public String getListHeaderMessage() {
        return getMessage("messages.list.header", "{prefix}&#55FF55=== Notes for {player} ===");
    }

    public String getListFooterMessage() {
        return getMessage("messages.list.footer", "{prefix}&#AAAAAATotal: {count} notes");
    }

    public String getListNoteItemMessage() {
        return getMessage("messages.list.note_item", "{prefix}&#AAAAAA{id}. {note} &7- by {staff} &7({date})");
    }

    public String getListNoteItemShortMessage() {
        return getMessage("messages.list.note_item_short", "{prefix}&#AAAAAA{id}. {note} &7({date})");
    }

    public String getListNoNotesMessage() {
        return getMessage("messages.list.no_notes", "{prefix}&#FFAA55No notes found for {player}!");
    }

    public boolean getShowStaffInList() {
        // Staff names are shown in lists unless the file turns them off.
        if (config == null) return true;
        return config.getBoolean("messages.list.show_staff", true);
    }

    public boolean isDiscordLabelEnabled() {
        if (config == null) return true;
        // The Discord label is on by default for both a missing file and a missing key.
        return config.getBoolean("messages.discord.enabled", true);
    }

    public String getDiscordLabel() {
        // A missing file returns the plain default without colourising; a loaded value is always
        // passed through colorize.
        if (config == null) return "[Discord]";
        return ColorUtils.colorize(config.getString("messages.discord.label", "[Discord]"));
    }

    private String getMessage(String path, String defaultValue) {
        // Without a config the default is returned raw: {prefix} stays in the text and no colour
        // codes are translated.
        if (config == null) return defaultValue;
        
        String message = config.getString(path, defaultValue);
        // Use the plugin's configured prefix
        String prefix = plugin.getConfigManager().getMessage("prefix");
        // Replace the {prefix} placeholder with actual prefix
        message = message.replace("{prefix}", prefix);
        // Colourising after the prefix substitution means colour codes inside the configured
        // prefix are translated too; reversing the order would leave them raw.
        message = ColorUtils.colorize(message);
        return message;
    }
}
