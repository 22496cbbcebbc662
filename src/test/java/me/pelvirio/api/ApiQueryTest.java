/*
 * Checks the public query facade against the running test server: players are joined through
 * Api.join, warns, kicks, mutes, bans and notes are written through the facade, and its read
 * methods are then checked against what was just written. Each test uses its own name prefix and
 * its own 10.73.x address block, because the database is shared with the other tests and exact
 * counts depend on seeing only these rows. Global totals are read before acting and compared as
 * deltas for the same reason. The last test builds a second facade around a Mockito mock of the
 * plugin and expects every sub-API it reaches to fail with APIUnavailableException.
 */
package me.pelvirio.api;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import me.pelvirio.TestServer;
import me.pelvirio.ZenithMod;
import me.pelvirio.api.exceptions.APIUnavailableException;
import me.pelvirio.api.history.HistoryEntry;
import me.pelvirio.api.models.UserInfo;
import me.pelvirio.api.notes.Note;

import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;

import static me.pelvirio.api.Api.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class ApiQueryTest {

    /**
     * The two accounts join from the same address, so ApiU_Alt is recorded as an alt of ApiU_Main;
     * both name and UUID overloads of the queries are exercised.
     */
    @Test
    void userRecordsAltsAndAltLimits() {
        ZenithAPI api = Api.get();
        var users = api.getUserInfoAPI();
        var limits = api.getAltLimitAPI();
        UUID main = join("ApiU_Main", "10.73.1.1").getUniqueId();
        UUID alt = join("ApiU_Alt", "10.73.1.1").getUniqueId();
        // Only the alt quits, so isOnline must be true for the main account and false for the alt.
        TestServer.get().quit("ApiU_Alt");

        UserInfo user = join(users.getUser("ApiU_Main"));
        assertEquals(main, user.getUuid());
        assertEquals("10.73.1.1", user.getLatestIp());
        assertTrue(user.getIpArray().contains("10.73.1.1"));
        assertTrue(user.getFirstSeen() > 0 && user.getFirstSeen() <= user.getLastSeen());
        assertEquals(main, join(users.getUuid("ApiU_Main")));
        assertEquals("ApiU_Alt", join(users.getPlayerName(alt)));
        assertEquals("10.73.1.1", join(users.getLatestIp(alt)));
        // The alt list of the main account holds exactly the other account on its address, never
        // the main account itself.
        assertEquals(List.of("ApiU_Alt"), join(users.getAlts(main)).stream().map(AltInfo::getPlayerName).toList());
        // The main account has joined from only one address, so its IP count is 1.
        assertEquals(1, join(users.getIpCount(main)));
        assertFalse(join(users.hasActiveCase(main)));
        assertTrue(join(users.isOnline(main)));
        assertFalse(join(users.isOnline(alt)));
        assertFalse(join(users.exists("ApiU_Nobody")));
        // A UUID that never joined yields a null user rather than a failed future.
        assertNull(join(users.getUser(UUID.randomUUID())));

        // The configured default is read first because, with no per-player limit, the effective
        // limit falls back to it.
        int fallback = limits.getDefaultAltLimit();
        assertNull(join(limits.getAltLimit(main)));
        assertEquals(fallback, join(limits.getEffectiveAltLimit("ApiU_Main")));
        // The count is 1: only ApiU_Alt shares the address.
        assertEquals(1, join(limits.getCurrentAltCount(main)));
        assertTrue(join(limits.setAltLimit("ApiU_Main", 0)));
        assertEquals(0, join(limits.getAltLimit("ApiU_Main")));
        // Remaining slots are limit minus current alts: 0 - 1 = -1, which is also why the limit
        // counts as exceeded.
        assertEquals(-1, join(limits.getRemainingAltSlots(main)));
        assertTrue(join(limits.isLimitExceeded(main)));
        // A limit of -1 means unlimited, and remaining slots are then reported as
        // Integer.MAX_VALUE instead of -1 - 1.
        assertTrue(join(limits.setAltLimit(main, "ApiU_Main", -1)));
        assertTrue(join(limits.isUnlimited(main)));
        assertEquals(Integer.MAX_VALUE, join(limits.getRemainingAltSlots("ApiU_Main")));
        // Removing the per-player limit makes the effective limit the default again.
        assertTrue(join(limits.removeAltLimit(main)));
        assertEquals(fallback, join(limits.getEffectiveAltLimit(main)));
    }

    @Test
    void historyQueriesAndStatisticsCountWhatStaffGave() {
        ZenithAPI api = Api.get();
        var global = api.getStatisticsAPI().getGlobalStatistics();
        // The start time is taken before any punishment, so the range [start, now] covers all four
        // entries and [0, start - 1] covers none.
        long start = System.currentTimeMillis();
        UUID staff = join("ApiH_Staff", "10.73.2.1").getUniqueId();
        StandInPlayer player = join("ApiH_Target", "10.73.2.2");
        UUID target = player.getUniqueId();
        // Totals are snapshotted in the order bans, mutes, warns, kicks to compare after one of
        // each is given.
        List<Integer> totals = List.of(join(global.getTotalBans()), join(global.getTotalMutes()),
                join(global.getTotalWarns()), join(global.getTotalKicks()));

        // The warn has a null staff UUID, so it is not attributed to ApiH_Staff; that is why staff
        // history holds three types and staff statistics count 3.
        assertTrue(join(api.getWarnAPI().warn(target, null, "ApiH one")));
        assertTrue(join(api.getKickAPI().kick(target, staff, "ApiH two")) > 0);
        // The kick reaches the player asynchronously, so the test waits for the kick message
        // before going on.
        TestServer.await("the kick", () -> player.kickMessage() != null);
        // One-day and two-day durations keep both the mute and the ban active, so both appear in
        // the active history.
        int muteCase = join(api.getMuteAPI().muteOffline(target, staff, "ApiH three", "1d"));
        int banCase = join(api.getBanAPI().banOffline(target, staff, "ApiH four", "2d"));
        assertTrue(muteCase > 0 && banCase > 0);

        var history = api.getHistoryAPI();
        // The types helper collapses entries to a set, so the order the history is returned in
        // does not matter.
        assertEquals(Set.of("WARN", "KICK", "MUTE", "BAN"), types(join(history.getHistory("ApiH_Target"))));
        assertEquals(4, join(history.getHistoryCount(target)));
        assertTrue(types(join(history.getActiveHistory(target))).containsAll(Set.of("MUTE", "BAN")));
        // Only one mute exists for this target, so the first MUTE entry is the mute's case.
        assertEquals(muteCase, join(history.getHistoryByType(target, "MUTE")).get(0).getCaseId());
        assertEquals(Set.of("KICK", "MUTE", "BAN"), types(join(history.getHistoryByStaff("ApiH_Staff"))));
        assertEquals(4, join(history.getHistoryByDateRange(target, start, System.currentTimeMillis())).size());
        assertEquals(0, join(history.getHistoryByDateRange(target, 0, start - 1)).size());
        // The reason search matches the substring "four", which only the ban's reason contains.
        assertEquals(banCase, join(history.getHistoryByReason(target, "four")).get(0).getCaseId());
        assertEquals(4, join(history.getHistorySinceDays("ApiH_Target", 1)).size());
        assertTrue(join(history.getRecentHistory(5)).stream().anyMatch(e -> e.getCaseId() == banCase));
        // An unknown name gives an empty list rather than null.
        assertEquals(List.of(), join(history.getHistory("ApiH_Nobody")));

        // Each total must have grown by exactly one, since one ban, mute, warn and kick were
        // given.
        assertEquals(totals.stream().map(n -> n + 1).toList(), List.of(join(global.getTotalBans()),
                join(global.getTotalMutes()), join(global.getTotalWarns()), join(global.getTotalKicks())));
        assertEquals(TestServer.get().getOnlinePlayers().size(), join(global.getOnlineCount()));
        // The banned flag is set asynchronously; waiting for it makes the banned count include
        // this target.
        TestServer.await("the ban flag", () -> join(api.getPunishmentStatusAPI().isBanned(target)));
        // Lower bounds only, because other tests add banned players and users to the same
        // database; at least the staff and the target exist.
        assertTrue(join(global.getBannedCount()) >= 1 && join(global.getTotalUsers()) >= 2);
        var user = api.getStatisticsAPI().getUserStatistics();
        // Four entries in total, one of each type.
        assertEquals(List.of(4, 1, 1, 1, 1), List.of(join(user.getPunishmentCount(target)), join(user.getBanCount(target)),
                join(user.getMuteCount(target)), join(user.getWarnCount(target)), join(user.getKickCount(target))));
        var given = api.getStatisticsAPI().getStaffStatistics();
        // Three given, not four, because the warn carried no staff UUID.
        assertEquals(List.of(3, 1, 1, 1), List.of(join(given.getPunishmentsGiven(staff)), join(given.getBansGiven(staff)),
                join(given.getMutesGiven(staff)), join(given.getKicksGiven("ApiH_Staff"))));
    }

    /**
     * Reduces entries to their punishment type names for order-free comparison.
     */
    private static Set<String> types(List<HistoryEntry> entries) {
        return entries.stream().map(HistoryEntry::getPunishmentType).collect(Collectors.toSet());
    }

    @Test
    void notesAreAddedFoundRemovedAndCleared() {
        ZenithAPI api = Api.get();
        var notes = api.getNotesAPI();
        UUID target = join("ApiN_Target", "10.73.3.1").getUniqueId();
        UUID staff = join("ApiN_Staff", "10.73.3.2").getUniqueId();
        // Note total snapshot, compared as a delta after two notes are added.
        int total = join(api.getStatisticsAPI().getGlobalStatistics().getTotalNotes());

        assertTrue(join(notes.addNote(target, "ApiN first remark", "ApiN_Staff")));
        assertTrue(join(notes.addNote("ApiN_Target", "ApiN second remark", "ApiN_Staff")));
        // Adding a note for a name that never joined returns false instead of creating a note.
        assertFalse(join(notes.addNote("ApiN_Nobody", "x", "ApiN_Staff")));
        List<Note> found = join(notes.getNotes(target));
        // Sorted before comparing because the order getNotes returns is not asserted.
        assertEquals(List.of("ApiN first remark", "ApiN second remark"), found.stream().map(Note::getNote).sorted().toList());
        Note first = found.stream().filter(n -> n.getNote().startsWith("ApiN first")).findFirst().orElseThrow();
        assertEquals("ApiN_Target", first.getPlayerName());
        assertEquals(target, first.getPlayerUuid());
        assertEquals("ApiN_Staff", join(notes.getNoteById(first.getId())).getStaffName());
        // The content search for the prefix matches exactly these two notes; reusing the prefix
        // elsewhere would change the count.
        assertEquals(2, join(notes.searchNotesByContent("ApiN")).size());
        assertEquals(2, join(notes.getNotesByStaff("ApiN_Staff")).size());
        assertTrue(join(notes.getNotesSinceDays(1)).stream().anyMatch(n -> n.getId() == first.getId()));
        assertEquals(total + 2, join(api.getStatisticsAPI().getGlobalStatistics().getTotalNotes()));
        assertEquals(2, join(api.getStatisticsAPI().getUserStatistics().getNoteCount(target)));
        assertEquals(2, join(api.getStatisticsAPI().getStaffStatistics().getNotesGiven(staff)));

        // After removing one note by id and clearing the rest by name, the player has no notes
        // left.
        assertTrue(join(notes.removeNote(first.getId())));
        assertNull(join(notes.getNoteById(first.getId())));
        assertTrue(join(notes.clearNotes("ApiN_Target")));
        assertEquals(List.of(), join(notes.getNotes("ApiN_Target")));
    }

    /**
     * The facade from Api.get is the singleton, available and tied to the live plugin; a second
     * facade built around a mock is not available.
     */
    @Test
    void facadeIsAvailableOnceEnabledAndEveryPartFailsWhenItsPluginIsNot() throws Exception {
        ZenithAPI api = Api.get();
        assertSame(api, ZenithAPI.getInstance());
        assertTrue(api.isAvailable());
        assertSame(TestServer.plugin(), api.getPlugin());
        assertEquals(TestServer.plugin().getPluginMeta().getVersion(), api.getVersion());

        // Only getDatabaseManager is stubbed, returning the live plugin's manager; every other
        // method returns Mockito's defaults.
        ZenithMod disabled = mock(ZenithMod.class);
        when(disabled.getDatabaseManager()).thenReturn(TestServer.plugin().getDatabaseManager());
        // The constructor taking the plugin is reached through reflection and made accessible
        // before use.
        Constructor<ZenithAPI> constructor = ZenithAPI.class.getDeclaredConstructor(ZenithMod.class);
        constructor.setAccessible(true);
        ZenithAPI off = constructor.newInstance(disabled);
        assertFalse(off.isAvailable());
        UUID id = UUID.randomUUID();
        // Suppliers keep each call lazy, so it runs inside assertThrows; the rule checked is that
        // the failure arrives through the future, and a call that threw synchronously would fail
        // the assertion.
        List<Supplier<CompletableFuture<?>>> calls = List.of(
                () -> off.getBanAPI().ban(id, null, "r", "1h"),
                () -> off.getBanAPI().getActiveBanInfo("ApiX"),
                () -> off.getMuteAPI().unmute("ApiX", null, "r"),
                () -> off.getKickAPI().kick(id, "r"),
                () -> off.getWarnAPI().getWarningCount(id),
                () -> off.getFreezeAPI().isFrozen(id),
                () -> off.getChatFreezeAPI().isChatFrozen(),
                () -> off.getEssentialsAPI().heal(id, null),
                () -> off.getVanishAPI().getVanishedPlayers(),
                () -> off.getUserInfoAPI().getUser(id),
                () -> off.getIPAPI().isIpBanned("10.73.9.9"),
                () -> off.getHistoryAPI().getRecentHistory(1),
                () -> off.getPunishmentStatusAPI().getPunishmentStatus(id),
                () -> off.getStatisticsAPI().getGlobalStatistics().getTotalBans(),
                () -> off.getStatisticsAPI().getUserStatistics().getBanCount(id),
                () -> off.getStatisticsAPI().getStaffStatistics().getBansGiven(id),
                () -> off.getNotesAPI().getNotes(id),
                () -> off.getAltLimitAPI().getAltLimit(id),
                () -> off.getBanTemplateAPI().getOffenseLevel(id, "toxicity"),
                () -> off.getMuteTemplateAPI().getTemplateNames(),
                () -> off.getWarnTemplateAPI().getAutoActions("spam"));
        for (Supplier<CompletableFuture<?>> call : calls) {
            // The five-second timeout makes a future that never completes fail with a
            // TimeoutException instead of hanging; the cause must be APIUnavailableException.
            ExecutionException failure = assertThrows(ExecutionException.class, () -> call.get().get(5, TimeUnit.SECONDS));
            assertInstanceOf(APIUnavailableException.class, failure.getCause());
        }
        // getDefaultAltLimit returns a plain value, so it throws directly instead of through a
        // future.
        assertThrows(APIUnavailableException.class, () -> off.getAltLimitAPI().getDefaultAltLimit());
    }
}
