/*
 * Handles the /notes command. onCommand checks that the notes module is enabled, maps the first
 * argument to a subcommand permission and dispatches to one handler per subcommand. Each handler
 * resolves an online player from the second argument and stops with a configured message when the
 * repository is absent. It then starts an asynchronous repository call whose callback replies to
 * the sender, broadcasts to staff through notifyStaff and logs. Message text comes from the notes
 * module's config, with placeholders such as {player} and {staff} replaced before colorizing.
 * Listing renders each note through buildStaffDisplay, which reads a small JSON blob with
 * extractJsonValue to credit notes made from Discord.
 */
package me.pelvirio.commands.admin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.Note;
import me.pelvirio.data.repositories.NotesRepository;
import me.pelvirio.modules.notes.NotesModule;
import me.pelvirio.utils.ColorUtils;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Command handler for /notes command with all subcommands
 */
public class NotesCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Shared logger instance, used only in the success branches to record who changed which
     * player's notes.
     */
    private final ZenithLogger logger = ZenithLogger.getInstance();
    /**
     * Supplies the enabled flag checked first in onCommand and the config that every message
     * template is read from.
     */
    private final NotesModule notesModule;
    /**
     * May be null; each handler tests it only after its argument and player checks, so usage and
     * player-not-found messages still work without it.
     */
    private final NotesRepository notesRepository;
    
    /**
     * The repository is read once here from the database manager, which creates it with itself;
     * every handler still checks it before use.
     */
    public NotesCommand(ZenithMod plugin) {
        this.notesModule = plugin.getNotesModule();
        this.notesRepository = plugin.getDatabaseManager().getNotesRepository();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The enabled check runs before any argument parsing, so while the module is off even a
        // bare /notes prints only the disabled message.
        if (!notesModule.isEnabled()) {
            sender.sendMessage("§cNotes module is disabled!");
            return true;
        }
        
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }
        
        // Lowercased so ADD or Add dispatch like add; the same lowercase value drives both the
        // permission lookup and the switch below.
        String subCommand = args[0].toLowerCase();
        // Any sender that isn't a player is recorded as Console in notes, notifications and logs.
        String staffName = sender instanceof Player ? ((Player) sender).getName() : "Console";
        
        // Check permissions for each command
        String requiredPermission = getRequiredPermission(subCommand);
            // Unknown subcommands get a null permission and pass this check, so they reach the
            // default branch and the sender sees usage rather than a permission error.
            if (requiredPermission != null && !sender.hasPermission(requiredPermission)) {
            sender.sendMessage("§cYou don't have permission to use this command!");
                return true;
            }
        
        // Execute the appropriate command handler
        switch (subCommand) {
            case "add":
                handleAddCommand(sender, args, staffName);
                break;
            case "list":
                handleListCommand(sender, args, staffName);
                break;
            case "remove":
                handleRemoveCommand(sender, args, staffName);
                break;
            case "clear":
                handleClearCommand(sender, args, staffName);
                break;
            default:
                sender.sendMessage(ColorUtils.colorize("§cUnknown subcommand!"));
                sendUsage(sender);
                break;
        }
        
        // Returns true on every path so Bukkit never prints the command's own usage line; each
        // error path has already messaged the sender.
        return true;
    }
    
    /**
     * Get required permission for a subcommand
     */
    private String getRequiredPermission(String subCommand) {
        // These four names match the switch in onCommand and the array in onTabComplete; a new
        // subcommand has to be added in all three places.
        switch (subCommand) {
            case "add":
                return "zenith.notes.add";
            case "list":
                return "zenith.notes.list";
            case "remove":
                return "zenith.notes.remove";
            case "clear":
                return "zenith.notes.clear";
            default:
                return null;
        }
    }
    
    /**
     * Handle the add note command
     */
    private void handleAddCommand(CommandSender sender, String[] args, String staffName) {
        // At least three arguments are required: the subcommand, the player and at least one word
        // of note text.
        if (args.length < 3) {
            String message = notesModule.getConfig().getUsageAddMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return;
        }
        
        String playerName = args[1];
        // Resolves only online players, so a note cannot be added for someone offline; list,
        // remove and clear use the same lookup.
        Player target = Bukkit.getPlayer(playerName);
        
        if (target == null) {
            String message = notesModule.getConfig().getPlayerNotFoundMessage()
                .replace("{player}", playerName);
            sender.sendMessage(ColorUtils.colorize(message));
            return;
        }
        
        // Join all remaining arguments as the note
        StringBuilder noteBuilder = new StringBuilder();
        // Words from index 2 onward are rejoined with single spaces, e.g. add Steve spamming in
        // chat stores the note spamming in chat.
        for (int i = 2; i < args.length; i++) {
            if (i > 2) noteBuilder.append(" ");
            noteBuilder.append(args[i]);
        }
        String note = noteBuilder.toString();
        
        if (notesRepository == null) {
            sender.sendMessage(ColorUtils.colorize("§cNotes system is not ready yet. Please try again in a moment."));
            return;
        }
        
        // Stored under the player's UUID together with their current name and the staff name; the
        // callback runs when the repository's future completes, after onCommand has already
        // returned.
        notesRepository.addNote(target.getUniqueId(), target.getName(), note, staffName)
            .thenAccept(success -> {
                if (success) {
                    String message = notesModule.getConfig().getNoteAddedStaffMessage()
                        .replace("{player}", target.getName());
                    sender.sendMessage(ColorUtils.colorize(message));
                    
                    // Notify all staff
                    String notification = notesModule.getConfig().getNoteAddedNotificationMessage()
                        .replace("{staff}", staffName)
                        .replace("{player}", target.getName());
                    // Goes to every online holder of the notifications permission, which can
                    // include the sender, who then sees both the confirmation and the broadcast.
                    notifyStaff(ColorUtils.colorize(notification));
                    
                    // The log line carries the full note text, which the chat notification does
                    // not.
                    logger.info(staffName + " added a note for " + target.getName() + ": " + note);
                } else {
                    sender.sendMessage("§cFailed to add note!");
                }
            });
    }
    
    /**
     * Handle the list notes command
     */
    private void handleListCommand(CommandSender sender, String[] args, String staffName) {
        // Only the player argument is required; any further arguments are ignored.
        if (args.length < 2) {
            String message = notesModule.getConfig().getUsageListMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return;
        }
        
        String playerName = args[1];
        Player target = Bukkit.getPlayer(playerName);
        
        if (target == null) {
            String message = notesModule.getConfig().getPlayerNotFoundMessage()
                .replace("{player}", playerName);
            sender.sendMessage(ColorUtils.colorize(message));
            return;
        }
        
        if (notesRepository == null) {
            sender.sendMessage(ColorUtils.colorize("§cNotes system is not ready yet. Please try again in a moment."));
            return;
        }
        
        notesRepository.getNotesByPlayer(target.getUniqueId())
            .thenAccept(notes -> {
                // An empty result prints only the no-notes message, with no header or footer.
                if (notes.isEmpty()) {
                    String message = notesModule.getConfig().getListNoNotesMessage()
                        .replace("{player}", target.getName());
                    sender.sendMessage(ColorUtils.colorize(message));
                    return;
                }
                
                String headerMessage = notesModule.getConfig().getListHeaderMessage()
                    .replace("{player}", target.getName());
                sender.sendMessage(ColorUtils.colorize(headerMessage));
                
                // Read once per listing; it picks either the item template with {staff} or the
                // short template without it, and that choice applies to every note.
                boolean showStaff = notesModule.getConfig().getShowStaffInList();
                
                for (Note note : notes) {
                    String noteMessage;
                    if (showStaff) {
                        // Works out who wrote the note, so notes created from Discord show the
                        // Discord user instead of the stored staff name.
                        String staffDisplay = buildStaffDisplay(note);
                        noteMessage = notesModule.getConfig().getListNoteItemMessage()
                        .replace("{id}", String.valueOf(note.getId()))
                        .replace("{note}", note.getNote())
                        .replace("{staff}", staffDisplay)
                        .replace("{date}", note.getFormattedDate());
                    } else {
                        noteMessage = notesModule.getConfig().getListNoteItemShortMessage()
                            .replace("{id}", String.valueOf(note.getId()))
                            .replace("{note}", note.getNote())
                            .replace("{date}", note.getFormattedDate());
                    }
                    
                    sender.sendMessage(ColorUtils.colorize(noteMessage));
                }
                
                // {count} is the number of notes returned, which equals the number of item lines
                // printed above.
                String footerMessage = notesModule.getConfig().getListFooterMessage()
                    .replace("{count}", String.valueOf(notes.size()));
                sender.sendMessage(ColorUtils.colorize(footerMessage));
            });
    }
    
    /**
     * Handle the remove note command
     */
    private void handleRemoveCommand(CommandSender sender, String[] args, String staffName) {
        // Needs the subcommand, the player and the note id.
        if (args.length < 3) {
            String message = notesModule.getConfig().getUsageRemoveMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return;
        }
        
        String playerName = args[1];
        Player target = Bukkit.getPlayer(playerName);
        
        if (target == null) {
            String message = notesModule.getConfig().getPlayerNotFoundMessage()
                .replace("{player}", playerName);
            sender.sendMessage(ColorUtils.colorize(message));
            return;
        }
        
        if (notesRepository == null) {
            sender.sendMessage(ColorUtils.colorize("§cNotes system is not ready yet. Please try again in a moment."));
            return;
        }
        
        try {
            // Input that isn't a number, such as abc, or a value outside the int range throws here
            // and is answered by the invalid-id message in the catch block.
            int noteId = Integer.parseInt(args[2]);
            
            // First, check if the note exists and belongs to the player
            notesRepository.getNoteById(noteId)
                .thenAccept(note -> {
                    // The note must exist and belong to the named player; an id owned by someone
                    // else is reported as not found, so a mismatched name never deletes another
                    // player's note.
                    if (note == null || !note.getPlayerUuid().equals(target.getUniqueId())) {
                        String message = notesModule.getConfig().getNoteNotFoundMessage();
                        sender.sendMessage(ColorUtils.colorize(message));
                        return;
                    }
                    
                    // Remove the note
                    notesRepository.removeNote(noteId)
                        .thenAccept(success -> {
                            if (success) {
                                String message = notesModule.getConfig().getNoteRemovedStaffMessage()
                                    .replace("{player}", target.getName());
                                sender.sendMessage(ColorUtils.colorize(message));
                                
                                // Notify all staff
                                String notification = notesModule.getConfig().getNoteRemovedNotificationMessage()
                        .replace("{staff}", staffName)
                        .replace("{player}", target.getName());
                                notifyStaff(ColorUtils.colorize(notification));
                                
                                logger.info(staffName + " removed note " + noteId + " for " + target.getName());
                            } else {
                                sender.sendMessage("§cFailed to remove note!");
                            }
                        });
                });
                
        } catch (NumberFormatException e) {
            String message = notesModule.getConfig().getInvalidNoteIdMessage();
            sender.sendMessage(ColorUtils.colorize(message));
        }
    }
    
    /**
     * Handle the clear notes command
     */
    private void handleClearCommand(CommandSender sender, String[] args, String staffName) {
        // Only the player argument is required.
        if (args.length < 2) {
            String message = notesModule.getConfig().getUsageClearMessage();
            sender.sendMessage(ColorUtils.colorize(message));
            return;
        }
        
        String playerName = args[1];
        Player target = Bukkit.getPlayer(playerName);
        
        if (target == null) {
            String message = notesModule.getConfig().getPlayerNotFoundMessage()
                .replace("{player}", playerName);
            sender.sendMessage(ColorUtils.colorize(message));
            return;
        }
        
        if (notesRepository == null) {
            sender.sendMessage(ColorUtils.colorize("§cNotes system is not ready yet. Please try again in a moment."));
            return;
        }
        
        // Removes every note stored under the player's UUID in a single repository call, with no
        // confirmation step.
        notesRepository.clearNotesForPlayer(target.getUniqueId())
            .thenAccept(success -> {
                if (success) {
                    String message = notesModule.getConfig().getNotesClearedStaffMessage()
                        .replace("{player}", target.getName());
                    sender.sendMessage(ColorUtils.colorize(message));
                    
                    // Notify all staff
                    String notification = notesModule.getConfig().getNotesClearedNotificationMessage()
                        .replace("{staff}", staffName)
                        .replace("{player}", target.getName());
                    notifyStaff(ColorUtils.colorize(notification));
                    
                    logger.info(staffName + " cleared all notes for " + target.getName());
                } else {
                    sender.sendMessage("§cFailed to clear notes!");
                }
            });
    }
    
    /**
     * Send usage information to the sender
     */
    private void sendUsage(CommandSender sender) {
        // Fixed text that does not come from config, unlike the per-subcommand usage messages the
        // handlers send.
        sender.sendMessage("§6=== Notes Commands ===");
        sender.sendMessage("§e/notes add <player> <note> §7- Add a note for a player");
        sender.sendMessage("§e/notes list <player> §7- List all notes for a player");
        sender.sendMessage("§e/notes remove <player> <id> §7- Remove a specific note");
        sender.sendMessage("§e/notes clear <player> §7- Clear all notes for a player");
    }
    
    /**
     * Notify all staff members who have the notes notification permission
     */
    private void notifyStaff(String message) {
        // Permission is checked for each online player at send time, so the recipients reflect
        // current permissions.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("zenith.notifications.notes")) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Build staff display based on note source. If added by Discord (additional_data contains source=discord),
     * show the optional configured Discord label and the Discord user name; otherwise show the staff name.
     */
    private String buildStaffDisplay(Note note) {
        // May be null; it serves as the last fallback in both branches below.
        String staff = note.getStaffName();
        String additional = note.getAdditionalData();
        // A plain substring test on the exact text "source":"discord", so a space after the colon
        // would not match and the note would show its staff name instead.
        if (additional != null && additional.contains("\"source\":\"discord\"")) {
            // The label and its trailing space are added only when the config is present and the
            // label is enabled; otherwise the display is just the user.
            String label = (notesModule.getConfig() != null && notesModule.getConfig().isDiscordLabelEnabled())
                ? notesModule.getConfig().getDiscordLabel() + " "
                : "";
            String discordName = extractJsonValue(additional, "discord_user_name");
            String discordId = extractJsonValue(additional, "discord_user_id");
            // Order of preference: a non-empty Discord name, then the Discord id even if it is
            // empty, then the stored staff name. For example, an empty name with id 123 gives 123.
            String who = (discordName != null && !discordName.isEmpty()) ? discordName : (discordId != null ? discordId : staff);
            return label + who;
        }
        // Notes not made from Discord that have no staff name are shown as Unknown.
        return staff != null ? staff : "Unknown";
    }

    /** Very small helper to extract a string value for a key from a minimal JSON string. */
    private String extractJsonValue(String json, String key) {
        try {
            // Matches "key" : "value" with optional whitespace around the colon and captures up to
            // the next quote. A value containing an escaped quote is therefore cut short, and
            // values that aren't strings, such as numbers, never match.
            String pattern = "\"" + key + "\"\\s*:\\s*\"([^\"]*)\"";
            Matcher m = Pattern.compile(pattern).matcher(json);
            // find stops at the first occurrence, so a repeated key yields its first value.
            if (m.find()) {
                return m.group(1);
            }
        } catch (Exception ignored) {}
        // Null when the key is absent, its value isn't a quoted string, or building or running the
        // pattern throws.
        return null;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // For the first argument, subcommands are filtered both by prefix and by the sender's
        // permission for each, so senders are shown only what they can run.
        if (args.length == 1) {
            // Suggest subcommands
            String input = args[0].toLowerCase();
            String[] subCommands = {"add", "list", "remove", "clear"};
            
            for (String subCommand : subCommands) {
                String permission = getRequiredPermission(subCommand);
                if ((permission == null || sender.hasPermission(permission)) && subCommand.startsWith(input)) {
                    completions.add(subCommand);
                }
            }
        } else if (args.length == 2) {
            // Suggest online players
            String input = args[1].toLowerCase();
            // For the second argument, suggests online players whose names start with the typed
            // text, ignoring case; this matches the online-only lookup in the handlers.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase().startsWith(input)) {
                    completions.add(player.getName());
                }
            }
        } else if (args.length == 3 && args[0].toLowerCase().equals("remove")) {
        }
        
        // For any other argument position the list stays empty.
        return completions;
    }
}
