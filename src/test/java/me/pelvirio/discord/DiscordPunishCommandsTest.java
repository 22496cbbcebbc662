package me.pelvirio.discord;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.discord.FakeDiscord.Reply;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import paperstandin.StandInPlayer;

import static me.pelvirio.discord.DiscordLookupCommandsTest.history;
import static me.pelvirio.discord.DiscordLookupCommandsTest.joined;
import static me.pelvirio.discord.DiscordLookupCommandsTest.stored;
import static me.pelvirio.discord.FakeDiscord.field;
import static me.pelvirio.discord.FakeDiscord.slash;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /kick, /warn, /mute, /unmute, /ban and /unban from Discord. */
class DiscordPunishCommandsTest {

    private static List<ListenerAdapter> listeners;
    private static final Member STAFF = FakeDiscord.member(false);

    @BeforeAll
    static void listeners() {
        listeners = FakeDiscord.listeners(TestServer.plugin());
    }

    /**
     * These commands take no subcommand, so null is passed as its name.
     */
    private static Reply run(String name, String... options) {
        Reply reply = new Reply();
        FakeDiscord.fire(listeners, slash(reply, STAFF, name, null, options));
        return reply;
    }

    private static List<HistoryEntry> cases(UUID uuid, String type) {
        return history(uuid).stream().filter(e -> e.getPunishmentType().equals(type)).toList();
    }

    /**
     * The staff name expected on cases issued from Discord, read from the plugin's config.
     */
    private static String console() {
        return TestServer.plugin().getConfigManager().getConsoleName();
    }

    /** The case's expiry_time is its start plus its duration. */
    private static void assertExpiry(HistoryEntry entry) {
        // The additional data is searched as text. It must hold the member's Discord id and a
        // numeric expiry_time.
        String data = entry.getAdditionalData();
        assertTrue(data.contains("\"discord_user_id\":\"" + FakeDiscord.USER_ID + "\""), data);
        // The regex keeps only the digits after expiry_time. If that key is absent, replaceAll
        // leaves the string whole and parseLong fails the test.
        long expiry = Long.parseLong(data.replaceAll(".*\"expiry_time\":(\\d+).*", "$1"));
        // The timestamp is in milliseconds and the duration in seconds, hence the factor 1000. For
        // a 600 s mute, the expiry must lie within 5 s of timestamp + 600000.
        assertTrue(Math.abs(expiry - (entry.getTimestamp() + entry.getDuration() * 1000)) < 5000, data);
    }

    @Test
    void kickDisconnectsAnOnlinePlayerWithoutBypass() {
        UUID uuid = joined("KickT_Kim", null).getUuid();
        // Holds the kick bypass permission. The test waits for its stored row before using it as a
        // target.
        StandInPlayer boss = TestServer.join("KickT_Boss", null, "zenith.kick.bypass");
        TestServer.await("boss stored", () -> stored("KickT_Boss") != null);

        MessageEmbed embed = run("kick", "player", "KickT_Kim", "reason", "Be nice").embed();
        assertEquals("✅ Player Kicked", embed.getTitle());
        TestServer.await("kicked", () -> TestServer.get().player("KickT_Kim") == null);
        HistoryEntry kick = cases(uuid, "KICK").get(0);
        assertEquals("**#" + kick.getCaseId() + "**", field(embed, "Case ID"));
        assertEquals("Be nice", kick.getReason());
        assertEquals(console(), kick.getStaffName());
        assertTrue(kick.getAdditionalData().contains(FakeDiscord.USER_ID));

        // Kim is offline after the kick, so a second kick is refused. The bypass holder is refused
        // and stays online.
        assertTrue(run("kick", "player", "KickT_Kim").text().contains("is not online"));
        assertTrue(run("kick", "player", "KickT_Boss").text().contains("kick bypass"));
        assertTrue(boss.isOnline());
    }

    @Test
    void warnStoresATemplateWarningAndReportsItsEscalation() {
        UUID uuid = joined("WarnT_Wes", null).getUuid();

        // The first spam warning triggers no auto action, and exactly one warning is stored for
        // that template.
        MessageEmbed first = run("warn", "template", "spam", "player", "WarnT_Wes").embed();
        assertEquals("⚠️ Player Warned", first.getTitle());
        assertEquals("**spam**", field(first, "Template"));
        assertNull(field(first, "🚨 Auto Action Triggered"));
        assertEquals(1, TestServer.plugin().getDatabaseManager().getWarnRepository()
                .getWarningsByPlayerAndTemplate(uuid, "spam").join().size());
        TestServer.awaitMessage(TestServer.get().player("WarnT_Wes"), "warned");

        // Under the test config, the second spam warning reports an automatic KICK. An unknown
        // template is answered with text.
        MessageEmbed second = run("warn", "template", "spam", "player", "WarnT_Wes").embed();
        assertTrue(field(second, "🚨 Auto Action Triggered").startsWith("**KICK**"));
        assertTrue(run("warn", "template", "nope", "player", "WarnT_Wes").text().contains("not found"));
    }

    @Test
    void muteAndUnmuteFromDiscordExpireAndEscalateByUuid() {
        UUID uuid = joined("MuteT_Max", null).getUuid();
        // The player quits and rejoins, so the mute targets an online player under the UUID
        // returned by joined.
        TestServer.get().quit("MuteT_Max");
        TestServer.join("MuteT_Max", null);

        MessageEmbed muted = run("mute", "template", "spam", "player", "MuteT_Max").embed();
        assertEquals("Player Muted", muted.getTitle());
        TestServer.await("muted", () -> stored("MuteT_Max").isMuted());
        HistoryEntry first = cases(uuid, "MUTE").get(0);
        // The spam template mutes for 600 s. A few seconds later less than ten minutes remain,
        // which the blocked-chat message shows as 9 minutes.
        assertEquals(600, first.getDuration());
        assertExpiry(first);
        assertFalse(TestServer.get().chat("MuteT_Max", "hello there"));
        TestServer.awaitMessage(TestServer.get().player("MuteT_Max"), "Remaining: 9 minutes");

        assertEquals("🔊 Player Unmuted", run("unmute", "player", "MuteT_Max").embed().getTitle());
        TestServer.await("unmuted", () -> !stored("MuteT_Max").isMuted());
        assertTrue(TestServer.get().chat("MuteT_Max", "thanks"));
        // A second unmute finds no active mute and answers with text.
        assertTrue(run("unmute", "player", "MuteT_Max").text().contains("is not muted"));

        // A repeat spam mute escalates to one hour, so the longest MUTE case is 3600 s.
        MessageEmbed again = run("mute", "template", "spam", "player", "MuteT_Max").embed();
        assertTrue(field(again, "🚨 Escalation Applied").contains("1h"));
        assertEquals(3600, cases(uuid, "MUTE").stream().mapToLong(HistoryEntry::getDuration).max().getAsLong());
    }

    @Test
    void banAndUnbanFromDiscordExpireAndEscalateByUuid() {
        UUID uuid = joined("BanT_Bea", null).getUuid();
        // Holds the ban bypass permission, and is used at the end to check the refusal.
        TestServer.join("BanT_Imm", null, "zenith.ban.bypass");
        TestServer.await("immune stored", () -> stored("BanT_Imm") != null);

        MessageEmbed banned = run("ban", "template", "toxicity", "player", "BanT_Bea").embed();
        assertEquals("🔨 Player Banned", banned.getTitle());
        assertTrue(banned.getDescription().contains("(online)"));
        TestServer.await("banned and kicked", () -> stored("BanT_Bea").isBanned() && TestServer.get().player("BanT_Bea") == null);
        HistoryEntry first = cases(uuid, "BAN").get(0);
        // The toxicity template bans for 86400 s (one day), and its second application for 604800
        // s (seven days).
        assertEquals(86400, first.getDuration());
        assertEquals(console(), first.getStaffName());
        assertExpiry(first);
        assertNull(TestServer.get().join("BanT_Bea", null));

        MessageEmbed unbanned = run("unban", "player", "BanT_Bea", "reason", "Appeal").embed();
        assertEquals("✅ Player Unbanned", unbanned.getTitle());
        TestServer.await("unbanned", () -> !stored("BanT_Bea").isBanned());
        // Unbanning deactivates the original BAN case instead of deleting it.
        assertFalse(cases(uuid, "BAN").get(0).isActive());
        assertTrue(run("unban", "player", "BanT_Bea").text().contains("is not banned"));

        // Bea must be online again before the second ban. The test waits until the second BAN case
        // is stored before reading durations.
        TestServer.join("BanT_Bea", null);
        assertNotNull(run("ban", "template", "toxicity", "player", "BanT_Bea").embed());
        TestServer.await("second ban", () -> cases(uuid, "BAN").size() == 2);
        assertEquals(604800, cases(uuid, "BAN").stream().mapToLong(HistoryEntry::getDuration).max().getAsLong());
        assertTrue(run("ban", "template", "toxicity", "player", "BanT_Imm").text().contains("bypass"));
    }
}
