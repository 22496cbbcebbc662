/*
 * Builds the full list of slash command definitions once, at construction, and pushes that list to
 * Discord as the bot's global commands. For warn, mute and ban, templates are loaded first so each
 * definition can carry them. If loading fails, the template-free definition is added instead, so
 * each branch adds exactly one entry. updateCommands replaces the whole global set with this list,
 * and getCommands hands out a copy.
 */
package me.pelvirio.discord.commands;

import java.util.ArrayList;
import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.ZenithLogger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

public class DiscordCommandManager {
    
    private final ZenithMod plugin;
    private final ZenithLogger logger;
    /**
     * Filled only by registerCommands during construction. If construction completes, it holds
     * eleven definitions.
     */
    private final List<SlashCommandData> commands;
    
    public DiscordCommandManager(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
        this.commands = new ArrayList<>();
        
        registerCommands();
    }
    
    private void registerCommands() {
        commands.add(GetInfoSlashCommand.getCommandData());
        commands.add(NotesSlashCommand.getCommandData());
        commands.add(AltsSlashCommand.getCommandData());
        commands.add(AltLimitSlashCommand.getCommandData());
        commands.add(KickSlashCommand.getCommandData());
        commands.add(CaseSlashCommand.getCommandData());
        try {
            // Loading must happen before getCommandData(plugin), which builds the command from
            // those templates.
            plugin.getWarnTemplateManager().loadTemplates();
            commands.add(WarnSlashCommand.getCommandData(plugin));
        } catch (Exception e) {
            logger.warning("Failed to load warn templates for Discord command: " + e.getMessage());
            commands.add(WarnSlashCommand.getCommandData());
        }
        
        try {
            plugin.getMuteTemplateManager().loadTemplates();
            commands.add(MuteSlashCommand.getCommandData(plugin));
        } catch (Exception e) {
            logger.warning("Failed to load mute templates for Discord command: " + e.getMessage());
            commands.add(MuteSlashCommand.getCommandData());
        }
        commands.add(UnbanSlashCommand.getCommandData());
        commands.add(UnmuteSlashCommand.getCommandData());

        try {
            plugin.getTemplateManager().loadTemplates();
            commands.add(BanSlashCommand.getCommandData(plugin));
        } catch (Exception e) {
            logger.warning("Failed to load ban templates for Discord command: " + e.getMessage());
            commands.add(BanSlashCommand.getCommandData());
        }
        logger.debug("Discord commands registered: " + commands.size());
    }
    
    /**
     * A null JDA, as before the bot has connected, is logged and ignored rather than thrown.
     */
    public void updateCommands(JDA jda) {
        if (jda == null) {
            logger.warning("Cannot update Discord commands: JDA is null");
            return;
        }
        
        try {
            List<CommandData> commandDataList = new ArrayList<>(commands);

            
            // updateCommands overwrites every global command of the bot, so a command absent from
            // this list is removed from Discord. queue is asynchronous: the outer try only catches
            // errors while building the request, and API failures arrive in the error callback.
            jda.updateCommands()
                .addCommands(commandDataList)
                .queue(
                    success -> {
                        logger.info("Discord global slash commands updated successfully: " + commands.size() + " commands");
                        // Joins the names into one line, e.g. "getinfo, notes, ...". It falls back
                        // to "None" only for an empty list.
                        logger.info("Commands registered: " + commandDataList.stream()
                            .map(cmd -> cmd.getName())
                            .reduce((a, b) -> a + ", " + b)
                            .orElse("None"));
                    },
                    error -> {
                        logger.error("Failed to update Discord slash commands", error);
                        logger.error("Error details: " + error.getMessage());
                    }
                );
        } catch (Exception e) {
            logger.error("Error updating Discord commands", e);
        }
    }
    
    public List<SlashCommandData> getCommands() {
        // A new list is returned so callers cannot add or remove entries, but the SlashCommandData
        // objects in it are the same instances.
        return new ArrayList<>(commands);
    }
}
