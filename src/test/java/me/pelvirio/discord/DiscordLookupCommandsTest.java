/*
 * Drives the Discord lookup commands through the plugin's own listeners. Each event is built with
 * a fresh Reply that records what the bot sends back, and the test reads embeds, text and
 * component rows from it. Players are set up on the test server with console commands, and the
 * tests poll the database until each step is stored before firing the next Discord event. The
 * static helpers stored, joined and history are also used by DiscordChannelLogTest.
 */
package me.pelvirio.discord;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.ZenithMod;
import me.pelvirio.data.models.HistoryEntry;
import me.pelvirio.data.models.PlayerData;
import me.pelvirio.discord.FakeDiscord.Reply;

import net.dv8tion.jda.api.components.buttons.Button;
import net.dv8tion.jda.api.components.selections.SelectOption;
import net.dv8tion.jda.api.components.selections.StringSelectMenu;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.events.GenericEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import static me.pelvirio.discord.FakeDiscord.button;
import static me.pelvirio.discord.FakeDiscord.field;
import static me.pelvirio.discord.FakeDiscord.select;
import static me.pelvirio.discord.FakeDiscord.slash;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /getinfo with its history button and menu, /alts, /altlimit and /case. */
class DiscordLookupCommandsTest {

    /**
     * Loaded once before the tests and reused by every fire call.
     */
    private static List<ListenerAdapter> listeners;
    /**
     * The same member invokes every slash command in this class.
     */
    private static final Member STAFF = FakeDiscord.member(false);

    @BeforeAll
    static void listeners() {
        listeners = FakeDiscord.listeners(TestServer.plugin());
    }

    /**
     * Builds the event around a new Reply, hands it to all listeners and returns that Reply so the
     * caller can read the response; each call gets its own Reply, so responses never mix.
     */
    private static Reply fire(java.util.function.Function<Reply, GenericEvent> event) {
        Reply reply = new Reply();
        FakeDiscord.fire(listeners, event.apply(reply));
        return reply;
    }

    /**
     * options are name and value pairs, such as "player", "GiT_Ann"; sub is the subcommand, or
     * null for commands without one.
     */
    private static Reply slashCommand(String name, String sub, String... options) {
        return fire(r -> slash(r, STAFF, name, sub, options));
    }

    /**
     * Reads the player row by name and blocks on the future; it is null until the join has been
     * stored.
     */
    static PlayerData stored(String name) {
        return TestServer.plugin().getDatabaseManager().getPlayerRepository().getPlayerByName(name).join();
    }

    /**
     * The stored row may lag the join, so this polls until the row exists before returning it.
     */
    static PlayerData joined(String name, String ip) {
        TestServer.join(name, ip);
        TestServer.await(name + " stored", () -> stored(name) != null);
        return stored(name);
    }

    static List<HistoryEntry> history(UUID uuid) {
        return TestServer.plugin().getDatabaseManager().getHistoryRepository().getPlayerHistory(uuid).join();
    }

    /**
     * Returns the first history entry of the given type, or null if there is none; the tests poll
     * on that null to wait for an entry.
     */
    static HistoryEntry only(UUID uuid, String type) {
        return history(uuid).stream().filter(e -> e.getPunishmentType().equals(type)).findFirst().orElse(null);
    }

    @Test
    void getInfoShowsThePlayerAndItsHistoryButtonAndMenuOpenACase() {
        UUID uuid = joined("GiT_Ann", "10.61.0.1").getUuid();
        TestServer.get().console("warn GiT_Ann spam");
        TestServer.await("warn stored", () -> only(uuid, "WARN") != null);
        TestServer.get().console("ban GiT_Ann 7d Griefing");
        // A ban kicks the online player, so the wait covers both the stored flag and the player
        // leaving.
        TestServer.await("banned and kicked", () -> stored("GiT_Ann").isBanned() && TestServer.get().player("GiT_Ann") == null);
        assertEquals("🔴 Banned", field(slashCommand("getinfo", null, "player", "GiT_Ann").embed(), "Ban Status"));
        TestServer.get().console("unban GiT_Ann Appealed");
        TestServer.await("unbanned", () -> !stored("GiT_Ann").isBanned() && only(uuid, "UNBAN") != null);
        int banCase = only(uuid, "BAN").getCaseId();

        // After the unban the player is offline and not banned, and the UNBAN entry does not add
        // to Total Bans, which stays at 1.
        Reply info = slashCommand("getinfo", null, "player", "GiT_Ann");
        MessageEmbed embed = info.embed();
        assertEquals("🔍 Player Information", embed.getTitle());
        assertEquals("GiT_Ann", field(embed, "Player"));
        assertEquals("🔴 Offline", field(embed, "Status"));
        assertEquals("🟢 Not Banned", field(embed, "Ban Status"));
        assertEquals("1", field(embed, "Total Warns"));
        assertEquals("1", field(embed, "Total Bans"));
        // The history button's custom id carries the UUID, which the click below sends back.
        assertEquals("get_history_" + uuid, ((Button) info.row().getComponents().get(0)).getCustomId());
        assertTrue(slashCommand("getinfo", null, "player", "GiT_Nobody").text().contains("Player not found"));

        Reply menu = fire(r -> button(r, "get_history_" + uuid));
        assertTrue(menu.text().contains("Select a history entry"));
        StringSelectMenu selectMenu = (StringSelectMenu) menu.row().getComponents().get(0);
        assertEquals("history_select_" + uuid, selectMenu.getCustomId());
        Set<String> values = selectMenu.getOptions().stream().map(SelectOption::getValue).collect(Collectors.toSet());
        // The menu offers the ban and the warn by case id, but not the UNBAN entry.
        assertEquals(Set.of(String.valueOf(banCase), String.valueOf(only(uuid, "WARN").getCaseId())), values);

        MessageEmbed entry = fire(r -> select(r, "history_select_" + uuid, String.valueOf(banCase))).embed();
        assertEquals("📜 History Entry #" + banCase, entry.getTitle());
        // The chosen ban case shows its 7 day length, Removed status, and the unban's staff and
        // reason.
        assertEquals("7 days", field(entry, "⏱️ Duration"));
        assertEquals("🔴 Removed", field(entry, "🟢 Status"));
        assertNotNull(field(entry, "Expiring in"));
        assertNotNull(field(entry, "🔓 Unbanned by"));
        assertEquals("Appealed", field(entry, "🔓 Unbanned Reason"));
    }

    @Test
    void altsPagesThroughTheAccountsSharingAnIp() {
        UUID main = joined("AltT_Main", "10.166.0.1").getUuid();
        joined("AltT_Two", "10.166.0.1");
        joined("AltT_Three", "10.166.0.1");

        Reply first = slashCommand("alts", null, "player", "AltT_Main");
        assertEquals("🔍 Alt Account #1 of 2", first.embed().getTitle());
        // On the first page the button at index 1 is disabled, and the next button at index 3
        // carries the main UUID and the current page index 0.
        List<Button> buttons = first.row().getButtons();
        assertTrue(buttons.get(1).isDisabled());
        assertEquals("alts_next_" + main + "_0", buttons.get(3).getCustomId());
        assertFalse(buttons.get(3).isDisabled());

        MessageEmbed second = fire(r -> button(r, "alts_next_" + main + "_0")).embed();
        assertEquals("🔍 Alt Account #2 of 2", second.getTitle());
        // alts_first_ pressed from page index 1 returns to the first page.
        MessageEmbed back = fire(r -> button(r, "alts_first_" + main + "_1")).embed();
        assertEquals("🔍 Alt Account #1 of 2", back.getTitle());
        // The test does not fix which alt comes first, so the two Player fields are compared as a
        // set.
        assertEquals(Set.of("**AltT_Two**", "**AltT_Three**"), Set.of(field(first.embed(), "Player"), field(second, "Player")));
        // The IP is wrapped in Discord spoiler bars.
        assertEquals("||10.166.0.1||", field(second, "Latest IP"));
    }

    @Test
    void altLimitChecksSetsAndRemovesACustomLimit() {
        UUID uuid = joined("AlT_Lim", "10.63.0.1").getUuid();
        ZenithMod plugin = TestServer.plugin();

        // With no custom limit, the check says the config default is in use.
        assertTrue(field(slashCommand("altlimit", "check", "player", "AlT_Lim").embed(), "Alt Limit").contains("(Using default from config)"));
        assertEquals("✅ Alt Limit Set", slashCommand("altlimit", "set", "player", "AlT_Lim", "max_alts", "2").embed().getTitle());
        assertEquals(2, plugin.getLimiterModule().getAltLimitRepository().getAltLimit(uuid).join());
        MessageEmbed check = slashCommand("altlimit", "check", "player", "AlT_Lim").embed();
        assertEquals("**2** alt accounts allowed", field(check, "Alt Limit"));
        assertEquals("✅ Within limit", field(check, "Status"));
        // A limit of -5 is refused with text that mentions -1.
        assertTrue(slashCommand("altlimit", "set", "player", "AlT_Lim", "max_alts", "-5").text().contains("must be -1"));

        assertEquals("✅ Alt Limit Removed", slashCommand("altlimit", "remove", "player", "AlT_Lim").embed().getTitle());
        // After removal the repository returns -2 for this player, and a second remove reports
        // that no custom limit exists.
        assertEquals(-2, plugin.getLimiterModule().getAltLimitRepository().getAltLimit(uuid).join());
        assertEquals("No Custom Limit Found", slashCommand("altlimit", "remove", "player", "AlT_Lim").embed().getTitle());
    }

    @Test
    void caseShowsACaseWithItsUnmute() {
        UUID uuid = joined("CaseT_Bob", "10.64.0.1").getUuid();
        TestServer.get().console("mute CaseT_Bob 2h Spamming");
        // Polls until the mute is stored before sending the unmute.
        TestServer.await("muted", () -> stored("CaseT_Bob").isMuted());
        TestServer.get().console("unmute CaseT_Bob Calmed down");
        TestServer.await("unmuted", () -> only(uuid, "UNMUTE") != null);
        int mute = only(uuid, "MUTE").getCaseId();
        // The unmute ran from the console, so the case should name the configured console name as
        // the unmuter.
        String console = TestServer.plugin().getConfigManager().getConsoleName();

        // The case id is passed with a leading #, which the command accepts.
        MessageEmbed embed = slashCommand("case", null, "caseid", "#" + mute).embed();
        assertEquals("📜 Case #" + mute, embed.getTitle());
        assertEquals("**Mute**", field(embed, "Action"));
        assertEquals("**2 hours**", field(embed, "⏱️ Duration"));
        // The 2 hour mute has not run out, so the embed has Expiring In and no Expired At.
        assertNotNull(field(embed, "Expiring In"));
        assertNull(field(embed, "Expired At"));
        assertEquals("**" + console + "**", field(embed, "🔊 Unmuted"));
        assertEquals("**Calmed down**", field(embed, "Unmuted Reason"));

        // A non-numeric id and an unknown number get different text replies.
        assertTrue(slashCommand("case", null, "caseid", "abc").text().contains("Invalid case ID"));
        assertTrue(slashCommand("case", null, "caseid", "987654").text().contains("not found"));
    }
}
