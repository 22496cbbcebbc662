/*
 * Runs the ban, IP ban, mute, kick, warn and template parts of ZenithAPI end to end on the shared
 * server. Each call is checked for its visible effect (kick message, refused join, blocked chat,
 * staff notification), the case stored in the history, the active ban or mute info, the status
 * flags and the event published on ZenithEventBus. listen subscribes a collecting handler and puts
 * the matching unsubscribe into an undo list, which each test runs in finally. Players use
 * per-test name prefixes and addresses in 10.71.x.x, and flags and events are polled with
 * TestServer.await rather than read once.
 */
package me.pelvirio.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import me.pelvirio.TestServer;
import me.pelvirio.api.ban.ActiveBanInfo;
import me.pelvirio.api.events.ZenithEvent;
import me.pelvirio.api.events.ZenithEventBus;
import me.pelvirio.api.events.ban.PlayerBanEvent;
import me.pelvirio.api.events.ban.PlayerUnbanEvent;
import me.pelvirio.api.events.kick.PlayerKickEvent;
import me.pelvirio.api.events.mute.PlayerMuteEvent;
import me.pelvirio.api.events.mute.PlayerUnmuteEvent;
import me.pelvirio.api.events.warn.PlayerWarnEvent;
import me.pelvirio.api.history.HistoryEntry;
import me.pelvirio.api.mute.ActiveMuteInfo;
import me.pelvirio.api.status.PunishmentStatus;

import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static me.pelvirio.api.Api.join;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiPunishmentTest {

    /**
     * The CopyOnWriteArrayList lets the test read the list while handlers add to it, and the undo
     * entry holds the same handler instance that was subscribed.
     */
    private static <T extends ZenithEvent> List<T> listen(Class<T> type, List<Runnable> undo) {
        List<T> seen = new CopyOnWriteArrayList<>();
        Consumer<T> handler = seen::add;
        ZenithEventBus.getInstance().subscribe(type, handler);
        undo.add(() -> ZenithEventBus.getInstance().unsubscribe(type, handler));
        return seen;
    }

    @Test
    void banKicksRefusesJoinRecordsCaseAndPublishesUntilUnban() {
        StandInServer server = TestServer.get();
        ZenithAPI api = Api.get();
        List<Runnable> undo = new CopyOnWriteArrayList<>();
        List<PlayerBanEvent> bans = listen(PlayerBanEvent.class, undo);
        List<PlayerUnbanEvent> unbans = listen(PlayerUnbanEvent.class, undo);
        try {
            StandInPlayer staff = join("ApiB_Staff", "10.71.1.1", "zenith.ban.notifications");
            StandInPlayer target = join("ApiB_Target", "10.71.1.2");
            // Read after both listeners are subscribed, so the count includes the ban listener
            // that is removed near the end of the test.
            int before = ZenithEventBus.getInstance().getHandlerCount(PlayerBanEvent.class);

            // "1h" is expected to become 3600 seconds in both the case and the event, and an
            // expiry of timestamp plus 3,600,000 ms.
            int caseId = join(api.getBanAPI().ban("ApiB_Target", "ApiB_Staff", "Api griefing", "1h"));
            assertTrue(caseId > 0);
            TestServer.await("the kick", () -> target.kickMessage() != null);
            TestServer.await("the ban flag", () -> join(api.getPunishmentStatusAPI().isBanned("ApiB_Target")));
            // server.join gives null when the login is refused, and refusal gives the refusal
            // text, which must carry the ban reason.
            assertNull(server.join("ApiB_Target", "10.71.1.2"));
            assertTrue(server.refusal("ApiB_Target").contains("Api griefing"), server.refusal("ApiB_Target"));
            TestServer.awaitMessage(staff, "ApiB_Target");

            HistoryEntry entry = join(api.getHistoryAPI().getCaseById(caseId));
            assertEquals("BAN", entry.getPunishmentType());
            assertEquals("ApiB_Staff", entry.getStaffName());
            assertEquals(3600, entry.getDuration());
            ActiveBanInfo info = join(api.getBanAPI().getActiveBanInfo(target.getUniqueId()));
            assertEquals(caseId, info.getCaseId());
            assertFalse(info.isPermanent());
            assertEquals(info.getTimestamp() + 3_600_000L, info.getExpiresAt());
            // Allows a minute of slack between when the ban was stored and now.
            assertTrue(Math.abs(info.getExpiresAt() - System.currentTimeMillis() - 3_600_000L) < 60_000);

            TestServer.await("the ban event", () -> !bans.isEmpty());
            PlayerBanEvent event = bans.get(0);
            assertEquals(caseId, event.getCaseId());
            assertEquals(target.getUniqueId(), event.getPlayerUuid());
            assertEquals("ApiB_Staff", event.getStaffName());
            assertEquals(3600, event.getDurationSeconds());
            assertFalse(event.isIpBan() || event.isPermanent());

            // The null staff argument unbans with no staff member named; the case closing and the
            // flag clearing are then each awaited.
            assertTrue(join(api.getBanAPI().unban("ApiB_Target", null, "Appeal accepted")));
            TestServer.await("the ban case closed", () -> join(api.getBanAPI().getActiveBanInfo("ApiB_Target")) == null);
            TestServer.await("the ban flag cleared", () -> !join(api.getPunishmentStatusAPI().isBanned("ApiB_Target")));
            // The same player and address can log in again once the ban is lifted.
            assertNotNull(server.join("ApiB_Target", "10.71.1.2"), server.refusal("ApiB_Target"));
            TestServer.await("the unban event", () -> !unbans.isEmpty());
            assertEquals("Appeal accepted", unbans.get(0).getReason());

            // The ban listener's unsubscribe was added to undo first, so remove(0) takes it out
            // and runs it; the count must fall by exactly one, and finally then runs only the
            // unban one.
            undo.remove(0).run();
            assertEquals(before - 1, ZenithEventBus.getInstance().getHandlerCount(PlayerBanEvent.class));
        } finally {
            undo.forEach(Runnable::run);
        }
    }

    @Test
    void offlineIpBanRefusesEveryAccountOfTheIpAndShowsInIpQueries() {
        StandInServer server = TestServer.get();
        ZenithAPI api = Api.get();
        UUID target = join("ApiI_Target", "10.71.2.1").getUniqueId();
        join("ApiI_Alt", "10.71.2.1");
        server.quit("ApiI_Target");
        server.quit("ApiI_Alt");

        List<Runnable> undo = new CopyOnWriteArrayList<>();
        List<PlayerBanEvent> bans = listen(PlayerBanEvent.class, undo);
        // Declared outside the try but assigned only once, so the lambdas can still capture it.
        int caseId;
        try {
            // "permanent" gives a permanent ban, which the active ban info reports with an expiry
            // of -1.
            caseId = join(api.getBanAPI().ipBanOffline("ApiI_Target", null, "Api ban evasion", "permanent"));
            TestServer.await("the ban event", () -> bans.stream().anyMatch(e -> e.getCaseId() == caseId));
        } finally {
            undo.forEach(Runnable::run);
        }
        // Only events with this case id are checked, since the list may also hold bans from other
        // tests.
        assertTrue(bans.stream().filter(e -> e.getCaseId() == caseId).allMatch(e -> e.isIpBan() && e.isPermanent()));
        TestServer.await("the IP ban flag", () -> join(api.getIPAPI().isIpBanned("10.71.2.1")));
        assertNull(server.join("ApiI_Alt", "10.71.2.1"));
        // A name the address has never carried is refused too, so the ban applies to the address
        // itself and not only to its known accounts.
        assertNull(server.join("ApiI_Fresh", "10.71.2.1"));

        // A different address in the same range must not count as banned.
        assertFalse(join(api.getIPAPI().isIpBanned("10.71.2.9")));
        assertTrue(join(api.getIPAPI().hasBannedAccounts("10.71.2.1")));
        // The count of 2 and the sorted names are the two accounts that joined from this address
        // above.
        assertEquals(2, join(api.getIPAPI().getPlayerCountForIp("10.71.2.1")));
        assertEquals(List.of("ApiI_Alt", "ApiI_Target"), join(api.getIPAPI().getPlayersForIp("10.71.2.1")).stream()
                .map(AltInfo::getPlayerName).sorted().toList());
        assertTrue(join(api.getIPAPI().getFirstSeenForIp("10.71.2.1")) <= join(api.getIPAPI().getLastSeenForIp("10.71.2.1")));
        assertTrue(join(api.getPunishmentStatusAPI().isIpBanned(target)));
        ActiveBanInfo info = join(api.getBanAPI().getActiveBanInfo(target));
        assertTrue(info.isIpBan() && info.isPermanent());
        assertEquals(-1, info.getExpiresAt());
    }

    @Test
    void muteBlocksChatUntilUnmuteAndShowsInStatus() {
        StandInServer server = TestServer.get();
        ZenithAPI api = Api.get();
        List<Runnable> undo = new CopyOnWriteArrayList<>();
        List<PlayerMuteEvent> mutes = listen(PlayerMuteEvent.class, undo);
        List<PlayerUnmuteEvent> unmutes = listen(PlayerUnmuteEvent.class, undo);
        try {
            // The player joins, quits and joins again, so the mute is issued to a rejoined session
            // rather than the first one.
            join("ApiM_Target", "10.71.3.1");
            server.quit("ApiM_Target");
            StandInPlayer target = join("ApiM_Target", "10.71.3.1");
            UUID id = target.getUniqueId();

            // "30m" is expected to become 1800 seconds and an expiry of timestamp plus 1,800,000
            // ms.
            int caseId = join(api.getMuteAPI().mute(id, null, "Api spam", "30m"));
            assertTrue(caseId > 0);
            TestServer.await("the mute flag", () -> join(api.getPunishmentStatusAPI().isMuted(id)));
            // The muted player's chat is refused, and the player is sent a message carrying the
            // mute reason.
            assertFalse(server.chat("ApiM_Target", "hello"));
            TestServer.awaitMessage(target, "Api spam");

            ActiveMuteInfo info = join(api.getMuteAPI().getActiveMuteInfo("ApiM_Target"));
            assertEquals(caseId, info.getCaseId());
            assertFalse(info.isIpMute() || info.isPermanent());
            assertEquals(info.getTimestamp() + 1_800_000L, info.getExpiresAt());
            assertTrue(Math.abs(info.getExpiresAt() - System.currentTimeMillis() - 1_800_000L) < 60_000);
            PunishmentStatus status = join(api.getPunishmentStatusAPI().getPunishmentStatus(id));
            // The status must show the mute without a ban and name this case as the active mute.
            assertTrue(status.isMuted() && !status.isBanned());
            assertEquals(caseId, status.getActiveMuteCase());
            assertEquals("MUTE", join(api.getPunishmentStatusAPI().getActivePunishment(id, "MUTE")).getPunishmentType());
            TestServer.await("the mute event", () -> !mutes.isEmpty());
            assertEquals(1800, mutes.get(0).getDurationSeconds());
            assertEquals(caseId, mutes.get(0).getCaseId());

            assertTrue(join(api.getMuteAPI().unmute(id, null, "Served")));
            // Chat is retried inside await until it goes through, rather than tried once right
            // after the unmute.
            TestServer.await("chat allowed again", () -> server.chat("ApiM_Target", "hello again"));
            assertNull(join(api.getMuteAPI().getActiveMuteInfo(id)));
            assertFalse(join(api.getPunishmentStatusAPI().hasActivePunishment(id)));

            // The second mute is lifted by the console command instead of the API; the list holds
            // every unmute event since subscribing, and its first entry must name this player.
            assertTrue(join(api.getMuteAPI().mute("ApiM_Target", null, "Api spam again", "1h")) > 0);
            server.console("unmute ApiM_Target");
            TestServer.await("the unmute event", () -> !unmutes.isEmpty());
            assertEquals(id, unmutes.get(0).getPlayerUuid());
        } finally {
            undo.forEach(Runnable::run);
        }
    }

    @Test
    void kickDisconnectsAndNotifiesButSparesBypass() {
        ZenithAPI api = Api.get();
        List<Runnable> undo = new CopyOnWriteArrayList<>();
        List<PlayerKickEvent> kicks = listen(PlayerKickEvent.class, undo);
        try {
            StandInPlayer staff = join("ApiK_Staff", "10.71.4.1", "zenith.notifications.kick");
            StandInPlayer target = join("ApiK_Target", "10.71.4.2");
            StandInPlayer immune = join("ApiK_Immune", "10.71.4.3", "zenith.kick.bypass");

            // The kick answers with its case id, which the history must record as KICK.
            int caseId = join(api.getKickAPI().kick("ApiK_Target", "Api afk"));
            assertTrue(caseId > 0);
            TestServer.await("the kick", () -> target.kickMessage() != null);
            assertTrue(target.kickMessage().contains("Api afk"), target.kickMessage());
            TestServer.awaitMessage(staff, "ApiK_Target");
            assertEquals("KICK", join(api.getHistoryAPI().getHistoryByCaseId(caseId)).getPunishmentType());
            TestServer.await("the kick event", () -> !kicks.isEmpty());
            assertEquals(caseId, kicks.get(0).getCaseId());

            // -1 means no kick took place: the player with zenith.kick.bypass stays online, and a
            // name that never joined cannot be kicked.
            assertEquals(-1, join(api.getKickAPI().kick(immune.getUniqueId(), "Api afk")));
            assertTrue(immune.isOnline());
            assertEquals(-1, join(api.getKickAPI().kick("ApiK_Nobody", "Api afk")));
        } finally {
            undo.forEach(Runnable::run);
        }
    }

    @Test
    void warnsAreCountedPerPlayerAndTemplateAndPublished() {
        ZenithAPI api = Api.get();
        List<Runnable> undo = new CopyOnWriteArrayList<>();
        List<PlayerWarnEvent> warns = listen(PlayerWarnEvent.class, undo);
        try {
            StandInPlayer target = join("ApiW_Target", "10.71.5.1");
            UUID id = target.getUniqueId();

            // The null staff argument is accepted; the target is sent a message carrying the
            // reason.
            assertTrue(join(api.getWarnAPI().warn("ApiW_Target", null, "Api caps")));
            TestServer.awaitMessage(target, "Api caps");
            // The "language" template gives the reason "Inappropriate language", as the sorted
            // reasons show, so the player has two warnings, one of them by template.
            assertTrue(join(api.getWarnAPI().warnWithTemplate(id, null, "language")));
            assertEquals(2, join(api.getWarnAPI().getWarningCount(id)));
            assertEquals(1, join(api.getWarnAPI().getWarningCountByTemplate("ApiW_Target", "language")));
            assertEquals(List.of("Api caps", "Inappropriate language"), join(api.getWarnAPI().getWarnings(id)).stream()
                    .map(w -> w.getReason()).sorted().toList());
            assertEquals("language", join(api.getWarnAPI().getWarningsByTemplate(id, "language")).get(0).getTemplateName());
            // An unknown template key answers false and records no warning.
            assertFalse(join(api.getWarnAPI().warnWithTemplate(id, null, "nosuchtemplate")));
            // Exactly two warn events are awaited, and only the template one has isTemplateWarning
            // set, with key "language".
            TestServer.await("two warn events", () -> warns.size() == 2);
            assertEquals(List.of("language"), warns.stream().filter(PlayerWarnEvent::isTemplateWarning)
                    .map(PlayerWarnEvent::getTemplateKey).toList());
        } finally {
            undo.forEach(Runnable::run);
        }
    }

    @Test
    void templateBanEscalatesFromTheHistoryAndTemplateViewsAgree() {
        StandInServer server = TestServer.get();
        ZenithAPI api = Api.get();
        UUID id = join("ApiT_Target", "10.71.6.1").getUniqueId();
        var templates = api.getBanTemplateAPI();
        assertTrue(join(templates.isTemplatesEnabled()));
        assertTrue(join(templates.getTemplateNames()).containsAll(List.of("cheating", "toxicity")));
        assertEquals("Toxicity", join(templates.getTemplate("toxicity")).getName());
        assertNull(join(templates.getTemplate("nosuch")));
        assertFalse(join(templates.isAutoIpBanEnabled("toxicity")));
        // With no earlier ban under the template the offense level is 1, and the first result is
        // 86,400 seconds, one day.
        assertEquals(1, join(templates.getOffenseLevel(id, "toxicity")));
        var first = join(templates.getTemplateResult(id, "toxicity", null));
        assertEquals(86_400, first.getDurationSeconds());
        assertEquals(1, first.getOffenseLevel());

        // Null staff and a null last argument let the template alone decide the reason and
        // duration.
        int caseId = join(api.getBanAPI().banWithTemplate(id, null, "toxicity", null));
        assertTrue(caseId > 0);
        TestServer.await("the ban flag", () -> join(api.getPunishmentStatusAPI().isBanned(id)));
        assertNull(server.join("ApiT_Target", "10.71.6.1"));
        assertEquals(86_400, join(api.getHistoryAPI().getCaseById(caseId)).getDuration());
        // After one template ban the level is 2, and the next result escalates to 7 × 86,400 =
        // 604,800 seconds, with "(2nd offense)" added to the template's name.
        assertEquals(2, join(templates.getOffenseLevel("ApiT_Target", "toxicity")));
        var next = join(templates.getTemplateResult(id, "toxicity", null));
        assertEquals(7 * 86_400, next.getDurationSeconds());
        assertEquals("Toxicity (2nd offense)", next.getReason());
        assertEquals(2, next.getOffenseLevel());
    }

    @Test
    void templateMuteEscalatesAndMuteAndWarnTemplateViewsAnswer() {
        StandInServer server = TestServer.get();
        ZenithAPI api = Api.get();
        UUID id = join("ApiT_Muted", "10.71.6.2").getUniqueId();
        var templates = api.getMuteTemplateAPI();
        assertTrue(join(templates.isTemplatesEnabled()));
        assertEquals("Spam", join(templates.getTemplate("spam")).getName());
        assertFalse(join(templates.templateExists("nosuch")));
        assertFalse(join(templates.isAutoIpMuteEnabled("spam")));
        // The first spam mute lasts 600 seconds; after it is stored the level is 2 and the next
        // result grows to 3600 seconds.
        assertEquals(1, join(templates.getOffenseLevel(id, "spam")));
        assertEquals(600, join(templates.getTemplateResult("ApiT_Muted", "spam", null)).getDurationSeconds());

        int caseId = join(api.getMuteAPI().muteWithTemplate("ApiT_Muted", null, "spam", null));
        assertTrue(caseId > 0);
        TestServer.await("the mute flag", () -> join(api.getPunishmentStatusAPI().isMuted(id)));
        assertFalse(server.chat("ApiT_Muted", "hello"));
        HistoryEntry entry = join(api.getHistoryAPI().getCaseById(caseId));
        assertEquals(600, entry.getDuration());
        // The stored reason is the template's display name "Spam", not its key.
        assertEquals("Spam", entry.getReason());
        assertEquals(2, join(templates.getOffenseLevel("ApiT_Muted", "spam")));
        assertEquals(3600, join(templates.getTemplateResult(id, "spam", null)).getDurationSeconds());

        var warnTemplates = api.getWarnTemplateAPI();
        assertTrue(join(warnTemplates.isTemplatesEnabled()));
        assertTrue(join(warnTemplates.getTemplateNames()).containsAll(List.of("spam", "language")));
        assertEquals("Inappropriate language", join(warnTemplates.getTemplateReason("language")));
        // The spam template defines auto actions at 2, 3 and 5 warnings, sorted here because their
        // order is not fixed; the language template's action at 3 warnings is "mute".
        assertEquals(List.of(2, 3, 5), join(warnTemplates.getAutoActions("spam")).stream()
                .map(level -> level.getWarningCount()).sorted().toList());
        assertEquals("mute", join(warnTemplates.getAutoActions("language")).stream()
                .filter(level -> level.getWarningCount() == 3).findFirst().orElseThrow().getAction());
        assertNull(join(warnTemplates.getTemplate("nosuch")));
    }
}
