/*
 * Covers the Discord bot's start and the slash commands it registers. With the module enabled and
 * a token the login rejects, a reload must return quickly and log the failure. The bot must be
 * left disconnected while the plugin and the database stay up. The command manager must push
 * eleven slash commands in a fixed order, with the ban command offering template choices.
 */
package me.pelvirio.discord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.ZenithMod;
import me.pelvirio.discord.FakeDiscord.Reply;
import me.pelvirio.discord.commands.DiscordCommandManager;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.interactions.commands.Command;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

/** The bot's start with a token, and the slash command set it pushes. */
class DiscordBotStartTest {

    @Test
    void aFailedLoginIsLoggedAndLeavesThePluginRunning() throws IOException {
        ZenithMod plugin = TestServer.plugin();
        Path file = TestServer.dataFolder().toPath().resolve("modules/discord/discord-bot.yml");
        // The file's bytes are saved so the finally block can restore them exactly before
        // reloading.
        byte[] original = Files.readAllBytes(file);
        try {
            TestServer.setConfig("modules/discord/discord-bot.yml", "enabled", true, "bot.token", "t6.not.a-token");
            long start = System.currentTimeMillis();
            String reload = TestServer.get().console("zenith reload");
            // The failed login must not hold up the reload for 20 seconds or more.
            assertTrue(System.currentTimeMillis() - start < 20_000);
            assertTrue(reload.contains("Failed to start Discord Bot! Check console for errors."), reload);
            TestServer.awaitConsole("Failed to initialize Discord Bot");
            assertFalse(plugin.getDiscordBot().isConnected());
            assertNull(plugin.getDiscordBot().getJDA());
            // A manual dcbot start with the same token fails the same way.
            assertTrue(TestServer.get().console("dcbot start").contains("Failed to start Discord Bot!"));
            assertTrue(plugin.isEnabled());
            assertTrue(plugin.getDatabaseManager().isConnected());
        } finally {
            Files.write(file, original);
            TestServer.get().console("zenith reload");
        }
        // After the restore and reload the module must be disabled again, which means the saved
        // file leaves the bot off.
        assertFalse(plugin.getDiscordBotModule().isEnabled());
    }

    @Test
    void theSlashCommandsArePushedAsOneGlobalSetWithTemplateChoices() {
        Reply reply = new Reply();
        // The Mockito JDA answers every call through reply, which collects method names in calls
        // and arguments in args; updateCommands runs on it without any login.
        new DiscordCommandManager(TestServer.plugin()).updateCommands(mock(JDA.class, reply));
        List<SlashCommandData> commands = reply.args.stream().filter(SlashCommandData.class::isInstance)
                .map(SlashCommandData.class::cast).toList();
        assertEquals(List.of("getinfo", "notes", "alts", "altlimit", "kick", "case", "warn", "mute", "unban", "unmute", "ban"),
                commands.stream().map(SlashCommandData::getName).toList());
        // Index 10 is ban; its first option's choice names are sorted so the check does not depend
        // on their order.
        assertEquals(List.of("cheating", "toxicity"), commands.get(10).getOptions().get(0).getChoices().stream()
                .map(Command.Choice::getName).sorted().toList());
        // A queue call shows the command update was submitted, not only built.
        assertTrue(reply.calls.contains("queue"));
    }
}
