/*
 * Points every log channel in channels.yml at its own Mockito TextChannel, performs warn, automod,
 * mute, unmute, kick, ban and unban, and reads back the embed each channel received. A Mockito JDA
 * maps ids 910 to 916 to those channels in list order. After all the actions each channel must
 * hold exactly one embed, so no action logs to a second channel or logs twice. The finally block
 * detaches the JDA, restores the saved file and reloads the logger.
 */
package me.pelvirio.discord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.discord.FakeDiscord.Reply;
import me.pelvirio.modules.discord.DiscordChannelLogger;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import static me.pelvirio.discord.DiscordLookupCommandsTest.history;
import static me.pelvirio.discord.DiscordLookupCommandsTest.joined;
import static me.pelvirio.discord.DiscordLookupCommandsTest.stored;
import static me.pelvirio.discord.FakeDiscord.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

/** Each logged action sends its embed to the channel channels.yml names for it. */
class DiscordChannelLogTest {

    @Test
    void eachActionSendsItsEmbedToItsChannel() throws IOException {
        Path file = TestServer.dataFolder().toPath().resolve("modules/discord/channels.yml");
        byte[] original = Files.readAllBytes(file);
        DiscordChannelLogger logger = TestServer.plugin().getDiscordChannelLogger();
        JDA jda = mock(JDA.class);
        Map<String, Reply> channels = new LinkedHashMap<>();
        for (String key : new String[] {"ban_log", "unban_log", "mute_log", "unmute_log", "kick_log", "warn_log", "automod_log"}) {
            // The id comes from the map size before the put: 910 for ban_log, 911 for unban_log,
            // and so on up to 916 for automod_log.
            String id = String.valueOf(910 + channels.size());
            Reply channel = new Reply();
            // Each channel is answered by its own Reply, so the embeds sent to it collect there.
            doReturn(mock(TextChannel.class, channel)).when(jda).getTextChannelById(id);
            channels.put(key, channel);
            TestServer.setConfig("modules/discord/channels.yml", "channels." + key, id);
        }
        try {
            // reloadConfig reads the ids just written, and setJda gives the logger the JDA that
            // resolves them.
            logger.reloadConfig();
            logger.setJda(jda);
            var uuid = joined("LogT_Lee", null).getUuid();

            TestServer.get().console("warn LogT_Lee spam");
            assertEquals("LogT_Lee", field(channels.get("warn_log").embed(), "Player"));
            // The chat line contains badword, which the automod embed reports in backticks as the
            // detected word.
            TestServer.get().chat("LogT_Lee", "you badword");
            assertEquals("`badword`", field(channels.get("automod_log").embed(), "Detected Word"));
            TestServer.get().console("mute LogT_Lee 1h Spamming");
            assertEquals("Player Muted", channels.get("mute_log").embed().getTitle());
            TestServer.get().console("unmute LogT_Lee Calm");
            assertEquals("🔊 Player Unmuted", channels.get("unmute_log").embed().getTitle());

            Reply reply = new Reply();
            // The kick comes from a Discord slash command, so the Staff field is the invoking
            // user's mention followed by (Discord).
            FakeDiscord.fire(FakeDiscord.listeners(TestServer.plugin()),
                    FakeDiscord.slash(reply, FakeDiscord.member(false), "kick", null, "player", "LogT_Lee"));
            MessageEmbed kick = channels.get("kick_log").embed();
            assertEquals("<@" + FakeDiscord.USER_ID + "> (Discord)", field(kick, "Staff"));

            // The test waits until the kick has taken LogT_Lee offline, then joins him again for
            // the ban.
            TestServer.await("kicked", () -> TestServer.get().player("LogT_Lee") == null);
            TestServer.join("LogT_Lee", null);
            TestServer.get().console("ban LogT_Lee 1d Griefing");
            MessageEmbed ban = channels.get("ban_log").embed();
            assertEquals("🔨 Player Banned", ban.getTitle());
            // The ban embed shows the duration as typed, 1d, not in words.
            assertEquals("1d", field(ban, "⏱️ Duration"));
            TestServer.await("banned and kicked", () -> stored("LogT_Lee").isBanned() && TestServer.get().player("LogT_Lee") == null);
            TestServer.get().console("unban LogT_Lee Forgiven");
            int banCase = history(uuid).stream().filter(e -> e.getPunishmentType().equals("BAN")).findFirst().get().getCaseId();
            // The unban embed must name the ban's case id, which the test looks up from history.
            assertEquals("#" + banCase, field(channels.get("unban_log").embed(), "Original Ban Case"));

            channels.forEach((key, channel) -> assertEquals(1, channel.embeds.size(), key));
        } finally {
            logger.setJda(null);
            Files.write(file, original);
            logger.reloadConfig();
        }
    }
}
