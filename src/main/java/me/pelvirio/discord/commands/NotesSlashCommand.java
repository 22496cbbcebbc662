/*
 * Handles the Discord /notes command and the paging buttons on its replies, working on player
 * notes held by the plugin's database manager. getCommandData builds the command definition with
 * five subcommands. onSlashCommandInteraction checks a per-subcommand permission, defers an
 * ephemeral reply, and runs the database work on a Bukkit async task that later edits the deferred
 * reply with an embed or an error line. The list and search replies carry a row of buttons whose
 * ids hold an action, a UUID and the current index. onButtonInteraction parses that id, takes
 * either a stored search result list or the player's notes fresh from the database, and redraws
 * the embed; the searchResults map is the only state the two handlers share.
 */
package me.pelvirio.discord.commands;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.Note;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.data.repositories.NotesRepository;
import me.pelvirio.modules.notes.NotesModule;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.components.actionrow.ActionRow;
import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.Command;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.OptionData;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;

import org.bukkit.Bukkit;

/**
 * Both event handlers return at once on events that do not belong to /notes or its paging buttons.
 */
public class NotesSlashCommand extends ListenerAdapter {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    // Search results, by the key that their paging buttons carry in place of a player UUID.
    private final Map<UUID, List<Note>> searchResults = new ConcurrentHashMap<>();
    
    /**
     * The plugin is kept so the permission manager, database manager and notes module are looked
     * up at each call rather than captured here; the logger comes from the shared ZenithLogger
     * instance.
     */
    public NotesSlashCommand(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }
    
    /**
     * Builds the definition only and does not register it. The search query option is limited to
     * four choices whose values are the strings the search switch matches. The remove id is an
     * INTEGER option, while every player and note option is a required string.
     */
    public static SlashCommandData getCommandData() {
        OptionData searchQueryOption = new OptionData(OptionType.STRING, "query", "What to search by", true)
                .addChoices(
                        new Command.Choice("Note", "note"),
                        new Command.Choice("ID", "id"),
                        new Command.Choice("Staff", "staff"),
                        new Command.Choice("Days ago", "days_ago")
                );

        return Commands.slash("notes", "Manage or view player notes")
                .addSubcommands(
                        new SubcommandData("list", "List notes for a player (name or UUID)")
                                .addOption(OptionType.STRING, "player", "Player name or UUID", true),
                        new SubcommandData("remove", "Remove a note by ID")
                                .addOption(OptionType.INTEGER, "id", "Note ID", true),
                        new SubcommandData("add", "Add a note for a player (from Discord)")
                                .addOption(OptionType.STRING, "player", "Player name or UUID", true)
                                .addOption(OptionType.STRING, "note", "Note content", true),
                        new SubcommandData("clear", "Clear all notes for a player")
                                .addOption(OptionType.STRING, "player", "Player name or UUID", true),
                        new SubcommandData("search", "Search notes by query")
                                .addOptions(searchQueryOption)
                                .addOption(OptionType.STRING, "value", "Search value", true)
                );
    }
    
    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // JDA passes every slash command to each listener, so events for other commands are
        // dropped here.
        if (!"notes".equals(event.getName())) return;
        
        String sub = event.getSubcommandName();
        if (sub == null) return;
        
        // The key is "notes." plus the subcommand, e.g. /notes clear checks "notes.clear"; a
        // denied user gets an ephemeral message and no database work is started.
        String permissionKey = "notes." + sub;
        if (!plugin.getDiscordPermissionManager().hasPermission(event, permissionKey)) {
            event.reply(plugin.getDiscordPermissionManager().getPermissionDeniedMessage(permissionKey)).setEphemeral(true).queue();
            return;
        }
        
        if ("list".equals(sub)) {
            // Deferring acknowledges the interaction before the slow database work, so all later
            // output goes through getHook() edits; ephemeral makes the reply visible only to the
            // caller.
            event.deferReply().setEphemeral(true).queue();
            String input = event.getOption("player").getAsString();
            
            // Use Minecraft scheduler for database operations
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    UUID uuid = resolveUuid(input);
                    if (uuid == null) {
                        event.getHook().editOriginal("❌ Player not found: " + input).queue();
                        return;
                    }
                    // join() blocks this async worker until the repository future completes; a
                    // failed future throws and ends in the catch below with the error reply.
                    List<Note> notes = plugin.getDatabaseManager().getNotesRepository().getNotesByPlayer(uuid).join();
                    if (notes == null || notes.isEmpty()) {
                        event.getHook().editOriginal("No notes found for this player.").queue();
                        return;
                    }
                    // The title uses the name stored on the first note. Paging starts at index 0,
                    // so for a player with 3 notes the indicator reads 1/3 and the first and
                    // previous buttons are disabled.
                    String playerName = notes.get(0).getPlayerName();
                    int index = 0;
                    EmbedBuilder embed = buildSingleNoteEmbed(playerName, uuid, notes, index);
                    // These buttons carry the player UUID itself, so a later click reloads that
                    // player's notes from the database rather than reusing this list.
                    ActionRow row = ActionRow.of(
                            buildFirstButton(uuid, index, notes.size()),
                            buildPrevButton(uuid, index, notes.size()),
                            buildPageIndicator(uuid, index, notes.size()),
                            buildNextButton(uuid, index, notes.size()),
                            buildLastButton(uuid, index, notes.size())
                    );
                    event.getHook().editOriginalEmbeds(embed.build())
                            .setComponents(row)
                            .queue();
                } catch (Exception e) {
                    logger.error("Failed to list notes", e);
                    event.getHook().editOriginal("❌ Error while fetching notes.").queue();
                }
            });
            return;
        }
        
        if ("remove".equals(sub)) {
            event.deferReply().setEphemeral(true).queue();
            // The INTEGER option is read as a string so the repository's flexible lookup does the
            // parsing.
            String raw = event.getOption("id").getAsString();
            
            // Use Minecraft scheduler for database operations
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    NotesRepository repo = plugin.getDatabaseManager().getNotesRepository();
                    // When the lookup finds a note, its own id is the one passed to removeNote;
                    // when it finds none, the not-found reply below returns before any removal.
                    Note note = repo.getNoteByIdFlexible(raw).join();
                    Integer noteId = (note != null) ? note.getId() : plugin.getDatabaseManager().getNotesRepository().parseNoteIdFlexible(raw).intValue();
                    if (note == null) {
                        event.getHook().editOriginal("❌ Note not found: " + raw).queue();
                        return;
                    }
                    // A failure inside removeNote is logged but not rethrown, so removed stays
                    // false and the embed still shows the note with a failed status.
                    boolean removed = false;
                    try {
                        removed = repo.removeNote(noteId != null ? noteId : -1).join();
                    } catch (Exception ex) {
                        logger.error("Error removing note #" + noteId, ex);
                    }
                    EmbedBuilder embed = buildRemovedNoteEmbed(note, removed);
                    event.getHook().editOriginalEmbeds(embed.build()).queue();
                } catch (Exception e) {
                    logger.error("Failed to remove note", e);
                    event.getHook().editOriginal("❌ Error while removing note.").queue();
                }
            });
            return;
        }
        
        if ("search".equals(sub)) {
            event.deferReply().setEphemeral(true).queue();
            // The query is lower-cased before the switch, so choice values match regardless of
            // case.
            String query = event.getOption("query").getAsString().toLowerCase();
            String value = event.getOption("value").getAsString();
            
            // Use Minecraft scheduler for database operations
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    List<Note> results;
                    
                    // Each branch yields a list. Non-numeric input for id or days_ago, and any
                    // unknown query, yield an empty list instead of an error, so all of them end
                    // at the "No notes found" reply.
                    switch (query) {
                        case "note":
                            results = plugin.getDatabaseManager().getNotesRepository().searchNotesByContent(value).join();
                            break;
                        case "id":
                            try {
                                // An id search finds at most one note, wrapped in a one-element
                                // list so it pages like any other result.
                                int id = Integer.parseInt(value);
                                Note note = plugin.getDatabaseManager().getNotesRepository().getNoteById(id).join();
                                results = note != null ? List.of(note) : List.of();
                            } catch (NumberFormatException e) {
                                results = List.of();
                            }
                            break;
                        case "staff":
                            results = plugin.getDatabaseManager().getNotesRepository().getNotesByStaff(value).join();
                            break;
                        case "days_ago":
                        case "days ago":
                            try {
                                // The value must parse as an int; it is passed unchanged to
                                // getNotesSinceDays.
                                int days = Integer.parseInt(value);
                                results = plugin.getDatabaseManager().getNotesRepository().getNotesSinceDays(days).join();
                            } catch (NumberFormatException e) {
                                results = List.of();
                            }
                            break;
                        default:
                            results = List.of();
                            break;
                    }
                    
                    if (results == null || results.isEmpty()) {
                        event.getHook().editOriginal("No notes found for this search.").queue();
                        return;
                    }
                    
                    // The embed title uses the first result's player name and UUID. The paging
                    // buttons carry a key of these results, so a click pages through them.
                    String playerName = results.get(0).getPlayerName();
                    UUID uuid = results.get(0).getPlayerUuid();
                    // A fresh random key per search keeps each result list apart from other
                    // searches and from player UUIDs in button ids; the list stays in the map for
                    // the clicks that follow.
                    UUID key = UUID.randomUUID();
                    searchResults.put(key, results);
                    int index = 0;
                    EmbedBuilder embed = buildSingleNoteEmbed(playerName, uuid, results, index);
                    ActionRow row = ActionRow.of(
                            buildFirstButton(key, index, results.size()),
                            buildPrevButton(key, index, results.size()),
                            buildPageIndicator(key, index, results.size()),
                            buildNextButton(key, index, results.size()),
                            buildLastButton(key, index, results.size())
                    );
                    event.getHook().editOriginalEmbeds(embed.build())
                            .setComponents(row)
                            .queue();
                } catch (Exception e) {
                    logger.error("Failed to search notes", e);
                    event.getHook().editOriginal("❌ Error while searching notes.").queue();
                }
            });
            return;
        }
        
        if ("clear".equals(sub)) {
            event.deferReply().setEphemeral(true).queue();
            String input = event.getOption("player").getAsString();
            
            // Use Minecraft scheduler for database operations
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    UUID uuid = resolveUuid(input);
                    if (uuid == null) {
                        event.getHook().editOriginal("❌ Player not found: " + input).queue();
                        return;
                    }
                    NotesRepository repo = plugin.getDatabaseManager().getNotesRepository();
                    // Notes are read before clearing so the embed can report how many were removed
                    // and show a stored player name; with none, the count is 0 and the name falls
                    // back to the raw input.
                    List<Note> notes = repo.getNotesByPlayer(uuid).join();
                    int count = notes != null ? notes.size() : 0;
                    // The clear result alone decides the embed's colour and Status field,
                    // independent of the count.
                    boolean ok = repo.clearNotesForPlayer(uuid).join();
                    String playerName = notes != null && !notes.isEmpty() ? notes.get(0).getPlayerName() : input;
                    EmbedBuilder embed = buildClearedNotesEmbed(playerName, uuid, count, ok);
                    event.getHook().editOriginalEmbeds(embed.build()).queue();
                } catch (Exception e) {
                    logger.error("Failed to clear notes", e);
                    event.getHook().editOriginal("❌ Error while clearing notes.").queue();
                }
            });
            return;
        }
        
        if ("add".equals(sub)) {
            event.deferReply().setEphemeral(true).queue();
            String input = event.getOption("player").getAsString();
            String noteContent = event.getOption("note").getAsString();
            
            // The caller's id and tag are read here and captured by the task, both for
            // addNoteFromDiscord and for the Staff field of the reply.
            User user = event.getUser();
            String discordUserId = user.getId();
            String discordUserName = user.getAsTag();
            
            // Use Minecraft scheduler for database operations
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // Resolve UUID from player name or use directly if it's a UUID
                    UUID uuid = resolveUuid(input);
                    if (uuid == null) {
                        event.getHook().editOriginal("❌ Player not found: " + input).queue();
                        return;
                    }
                    
                    // Get player name from database
                    PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository().getPlayerByUuid(uuid).join();
                    // A stored player record supplies the name; without one, the text the staff
                    // member typed is used as the player name.
                    String playerName = playerData != null ? playerData.getPlayerName() : input;
                    
                    // Add note with discord staff field
                    boolean ok = plugin.getDatabaseManager().getNotesRepository()
                            .addNoteFromDiscord(uuid, playerName, noteContent, discordUserId, discordUserName).join();
                    
                    // Get the newly added note
                    List<Note> all = plugin.getDatabaseManager().getNotesRepository().getNotesByPlayer(uuid).join();
                    // The first note returned for the player is shown as the new one; if the list
                    // is empty, the Note ID and Created fields are left out of the embed.
                    Note latest = (all != null && !all.isEmpty()) ? all.get(0) : null;
                    
                    EmbedBuilder eb = new EmbedBuilder();
                    eb.setTitle(ok ? "Added note for " + playerName : "Failed to add note for " + playerName);
                    eb.setColor(ok ? new Color(0x28A745) : new Color(0xFFC107));
                    eb.setThumbnail("https://render.crafty.gg/2d/head/" + uuid + "?size=128");
                    eb.addField("UUID", "`" + uuid + "`", true);
                    
                    // Show staff with label if enabled
                    String discordLabel = "";
                    // The label is added only when the notes module, its config and the label
                    // setting are all present and on; it is followed by a space, e.g. label "[D]"
                    // gives "[D] tag (`id`)".
                    if (plugin.getNotesModule() != null && plugin.getNotesModule().getConfig() != null) {
                        if (plugin.getNotesModule().getConfig().isDiscordLabelEnabled()) {
                            discordLabel = plugin.getNotesModule().getConfig().getDiscordLabel() + " ";
                        }
                    }
                    eb.addField("Staff (Discord)", discordLabel + discordUserName + " (`" + discordUserId + "`)", true);
                    
                    if (latest != null) {
                        // Timestamps are divided by 1000 because Discord's <t:seconds:F> markup
                        // takes seconds, and it renders in each viewer's own time zone; a negative
                        // value is clamped to 0.
                        long ts = Math.max(0, latest.getTimestamp() / 1000);
                        eb.addField("Note ID", "#" + latest.getId(), true);
                        eb.addField("Created", "<t:" + ts + ":F>", true);
                    }
                    // The content is cut to 1016 characters and wrapped in a code block.
                    eb.addField("Content", "```\n" + truncate(noteContent, 1016) + "\n```", false);
                    
                    event.getHook().editOriginalEmbeds(eb.build()).queue();
                } catch (Exception e) {
                    logger.error("Failed to add note from discord", e);
                    event.getHook().editOriginal("❌ Error while adding note.").queue();
                }
            });
            return;
        }
    }
    
    @Override
    public void onButtonInteraction(ButtonInteractionEvent event) {
        // Only the four moving buttons are handled; the page indicator's notes_page id is disabled
        // and never matched here.
        String id = event.getComponentId();
        if (!id.startsWith("notes_first:") && !id.startsWith("notes_prev:") && 
            !id.startsWith("notes_next:") && !id.startsWith("notes_last:")) return;
        
        // deferEdit acknowledges the click and leaves the existing message to be replaced through
        // the hook.
        event.deferEdit().queue();
        
        try {
            // The id has the form action:uuid:index, e.g. "notes_next:<uuid>:2"; a UUID contains
            // hyphens but no colons, so the split yields three parts. A malformed id throws and is
            // only logged.
            String[] parts = id.split(":");
            String action = parts[0];
            UUID uuid = UUID.fromString(parts[1]);
            int currentIndex = Integer.parseInt(parts[2]);
            
            // A player's notes are reloaded on every click; only the UUID (or a search's key) and
            // the index travel in the button id. A search pages through its own results.
            List<Note> found = searchResults.get(uuid);
            List<Note> notes = found != null ? found : plugin.getDatabaseManager().getNotesRepository().getNotesByPlayer(uuid).join();
            if (notes == null || notes.isEmpty()) {
                event.getHook().editOriginal("No notes found for this player.").queue();
                return;
            }
            
            // Targets stay within 0 to total-1; e.g. with 4 notes at index 3, next stays at 3,
            // previous gives 2 and first gives 0.
            int total = notes.size();
            int newIndex = currentIndex;
            
            switch (action) {
                case "notes_first": newIndex = 0; break;
                case "notes_prev": newIndex = Math.max(0, currentIndex - 1); break;
                case "notes_next": newIndex = Math.min(total - 1, currentIndex + 1); break;
                case "notes_last": newIndex = total - 1; break;
            }
            
            // A search result is shown with its own player's name and UUID.
            Note named = found != null ? notes.get(newIndex) : notes.get(0);
            EmbedBuilder embed = buildSingleNoteEmbed(named.getPlayerName(), named.getPlayerUuid(), notes, newIndex);
            // The same uuid from the clicked id is reused, so a search key keeps pointing at its
            // stored results and a player UUID keeps reloading that player.
            ActionRow row = ActionRow.of(
                    buildFirstButton(uuid, newIndex, total),
                    buildPrevButton(uuid, newIndex, total),
                    buildPageIndicator(uuid, newIndex, total),
                    buildNextButton(uuid, newIndex, total),
                    buildLastButton(uuid, newIndex, total)
            );
            
            event.getHook().editOriginalEmbeds(embed.build())
                    .setComponents(row)
                    .queue();
        } catch (Exception e) {
            logger.error("Failed to handle notes pagination button", e);
        }
    }
    
    /**
     * Tries the input as a UUID string first; anything that fails to parse is looked up as a
     * player name. Returns null when no player matches or the lookup throws, which each caller
     * turns into a "Player not found" reply. It blocks on join and is called only from inside the
     * async tasks.
     */
    private UUID resolveUuid(String input) {
        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {
            try {
                PlayerData playerData = plugin.getDatabaseManager().getPlayerRepository().getPlayerByName(input).join();
                return playerData != null ? playerData.getUuid() : null;
            } catch (Exception e) {
                logger.error("Failed to resolve UUID for input: " + input, e);
                return null;
            }
        }
    }
    
    /**
     * Renders only notes[index], which must be a valid index; the name and UUID come from the
     * caller, so search pages can show each note's own player. Content is cut to 1016 characters
     * and the code-block fence adds 8 more, giving at most 1024, Discord's limit for an embed
     * field value.
     */
    private EmbedBuilder buildSingleNoteEmbed(String playerName, UUID uuid, List<Note> notes, int index) {
        Note note = notes.get(index);
        long ts = Math.max(0, note.getTimestamp() / 1000);

        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("Notes for " + playerName);
        eb.setColor(new Color(0x5865F2));
        eb.setThumbnail("https://render.crafty.gg/2d/head/" + uuid + "?size=128");
        eb.addField("UUID", "`" + uuid + "`", true);
        eb.addField("Note ID", "#" + note.getId(), true);
        eb.addField("Created", "<t:" + ts + ":F>", true);
        eb.addField("Staff", formatStaffDisplay(note.getStaffName()), true);
        eb.addField("Player", playerName, true);
        eb.addField("Content", "```\n" + truncate(note.getNote(), 1016) + "\n```", false);
        return eb;
    }

    private String formatStaffDisplay(String staffNameField) {
        if (staffNameField != null && !staffNameField.isEmpty()) {
            // Numeric staff names are Discord user IDs and are shown as mentions
            if (staffNameField.matches("\\d{5,}")) {
                String label = "";
                try {
                    NotesModule nm = plugin.getNotesModule();
                    if (nm != null && nm.getConfig() != null && nm.getConfig().isDiscordLabelEnabled()) {
                        label = nm.getConfig().getDiscordLabel() + " ";
                    }
                } catch (Exception ignored) {}
                return label + "<@" + staffNameField + ">";
            }
            return staffNameField;
        }
        return "Unknown";
    }
    
    /**
     * Built from the note fetched before deleting, so its details still show after removal; the
     * colour and Status field follow removed.
     */
    private EmbedBuilder buildRemovedNoteEmbed(Note note, boolean removed) {
        long ts = Math.max(0, note.getTimestamp() / 1000);
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("Removed note #" + note.getId());
        eb.setColor(removed ? new Color(0xDC3545) : new Color(0xFFC107));
        eb.setThumbnail("https://render.crafty.gg/2d/head/" + note.getPlayerUuid() + "?size=128");
        eb.addField("Player", note.getPlayerName(), true);
        eb.addField("UUID", "`" + note.getPlayerUuid() + "`", true);
        eb.addField("Created", "<t:" + ts + ":F>", true);
        eb.addField("Staff", formatStaffDisplay(note.getStaffName()), true);
        eb.addField("Note ID", "#" + note.getId(), true);
        eb.addField("Status", removed ? "✅ Removed" : "⚠️ Remove failed", true);
        eb.addField("Content", "```\n" + truncate(note.getNote(), 1016) + "\n```", false);
        return eb;
    }
    
    /**
     * count is the number of notes found before clearing, so it is reported even when the clear
     * itself failed.
     */
    private EmbedBuilder buildClearedNotesEmbed(String playerName, UUID uuid, int count, boolean ok) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setTitle("Cleared notes for " + playerName);
        eb.setColor(ok ? new Color(0x28A745) : new Color(0xFFC107));
        eb.setThumbnail("https://render.crafty.gg/2d/head/" + uuid + "?size=128");
        eb.addField("UUID", "`" + uuid + "`", true);
        eb.addField("Removed", String.valueOf(count), true);
        eb.addField("Status", ok ? "✅ Success" : "⚠️ Failed", true);
        return eb;
    }
    
    /**
     * Each paging button id holds the action, the key UUID and the current index rather than the
     * target index; onButtonInteraction works out the target. The first-page button is disabled on
     * index 0.
     */
    private Button buildFirstButton(UUID uuid, int index, int total) {
        boolean disabled = index <= 0;
        return Button.secondary("notes_first:" + uuid + ":" + index, "<<").withDisabled(disabled);
    }
    
    /**
     * Disabled on the first page, matching the clamp to 0 in the click handler.
     */
    private Button buildPrevButton(UUID uuid, int index, int total) {
        boolean disabled = index <= 0;
        return Button.secondary("notes_prev:" + uuid + ":" + index, "<").withDisabled(disabled);
    }
    
    /**
     * Disabled on the last page, e.g. index 2 of total 3; with a single note, every moving button
     * is disabled.
     */
    private Button buildNextButton(UUID uuid, int index, int total) {
        boolean disabled = index >= total - 1;
        return Button.secondary("notes_next:" + uuid + ":" + index, ">").withDisabled(disabled);
    }
    
    /**
     * Shares the last-page rule of the next button, so both stay greyed out together.
     */
    private Button buildLastButton(UUID uuid, int index, int total) {
        boolean disabled = index >= total - 1;
        return Button.secondary("notes_last:" + uuid + ":" + index, ">>").withDisabled(disabled);
    }
    
    /**
     * Shows a one-based position, e.g. index 0 of 5 reads "1/5"; it is always disabled, so it
     * never sends a click.
     */
    private Button buildPageIndicator(UUID uuid, int index, int total) {
        String label = (index + 1) + "/" + total;
        return Button.secondary("notes_page:" + uuid + ":" + index, label).asDisabled();
    }
    
    /**
     * Null yields an empty string. Longer text keeps max-1 characters plus a one-character
     * ellipsis, so the result is exactly max long, e.g. 1100 characters with max 1016 become 1015
     * plus "…".
     */
    private String truncate(String text, int max) {
        if (text == null) return "";
        if (text.length() <= max) return text;
        return text.substring(0, Math.max(0, max - 1)) + "…";
    }
}
