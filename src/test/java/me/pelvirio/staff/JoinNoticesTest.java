/*
 * Tests what happens when players join: client-brand notices to staff, alt detection notices,
 * kicks for going over alt and IP limits, and a join while the test holds ten database
 * connections. A setup action put into BEFORE_JOIN under a player name is run by the ClientSide
 * listener at the lowest join priority and then removed, so it applies only to that name's next
 * join. The listener is registered once before all tests. Accounts that must already exist are
 * created with joinAndLeave.
 */
package me.pelvirio.staff;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.pelvirio.TestServer;
import me.pelvirio.data.repositories.PlayerRepository;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A joining player's client brand and permissions are set at the lowest join priority, before the
 * plug-in's own join handling, as the client and a permissions plug-in would have set them.
 */
class JoinNoticesTest {

    /**
     * Keyed by player name; each entry is consumed by the first join of that name.
     */
    private static final Map<String, Consumer<StandInPlayer>> BEFORE_JOIN = new ConcurrentHashMap<>();
    private final StandInServer server = TestServer.get();
    private final PlayerRepository players = TestServer.plugin().getDatabaseManager().getPlayerRepository();

    public static class ClientSide implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void onJoin(PlayerJoinEvent event) {
            Consumer<StandInPlayer> setup = BEFORE_JOIN.remove(event.getPlayer().getName());
            if (setup != null) {
                setup.accept((StandInPlayer) event.getPlayer());
            }
        }
    }

    @BeforeAll
    static void registerClientSide() {
        // Registered on the main thread under the plugin.
        TestServer.get().runOnMain(() -> TestServer.get().getPluginManager().registerEvents(new ClientSide(), TestServer.plugin()));
    }

    private void joinAndLeave(String name, String ip) {
        TestServer.join(name, ip);
        server.quit(name);
    }

    @Test
    void clientBrandIsToldToStaffWithTheNotifyPermission() {
        StandInPlayer staff = TestServer.join("JoinT_Staff1", "10.164.1.1", "zenith.join.client.notify");
        StandInPlayer bystander = TestServer.join("JoinT_Bystander1", "10.164.1.2");
        // The brand is set in the lowest-priority handler, before the plugin's join handling reads
        // it.
        BEFORE_JOIN.put("JoinT_Fabric1", p -> p.setClientBrand("fabric"));
        TestServer.join("JoinT_Fabric1", "10.164.1.3");
        TestServer.awaitMessage(staff, "JoinT_Fabric1 joined using Fabric Client");
        // A player with no brand set is reported as vanilla.
        TestServer.join("JoinT_Plain1", "10.164.1.4");
        TestServer.awaitMessage(staff, "JoinT_Plain1 joined using Vanilla Minecraft");
        // The bypass permission, granted before join, suppresses the client notice.
        BEFORE_JOIN.put("JoinT_Hidden1", p -> p.grant("zenith.join.client.bypass"));
        TestServer.join("JoinT_Hidden1", "10.164.1.5");
        assertTrue(staff.messages().stream().noneMatch(m -> m.contains("JoinT_Hidden1 joined using")));
        assertTrue(bystander.messages().stream().noneMatch(m -> m.contains("joined using")));
    }

    @Test
    void olderAccountJoiningIsReportedWithItsNewerAltsUnlessBypassed() {
        StandInPlayer staff = TestServer.join("JoinT_Staff2", "10.164.2.1", "zenith.limiter.alts");
        StandInPlayer bystander = TestServer.join("JoinT_Bystander2", "10.164.2.2");
        // Each pair shares an IP, and the Main account joins first, so it is the older account of
        // its pair.
        joinAndLeave("JoinT_Main2", "10.164.2.10");
        joinAndLeave("JoinT_Alt2", "10.164.2.10");
        joinAndLeave("JoinT_Main3", "10.164.3.10");
        joinAndLeave("JoinT_Alt3", "10.164.3.10");

        // Main3 is granted bypass before it rejoins and Main2 is not, so only Main2 is reported,
        // listing its newer alt.
        BEFORE_JOIN.put("JoinT_Main3", p -> p.grant("zenith.limiter.bypass"));
        TestServer.join("JoinT_Main3", "10.164.3.10");
        TestServer.join("JoinT_Main2", "10.164.2.10");
        TestServer.awaitMessage(staff, "[Alt Detection] JoinT_Main2 may be an alt of: JoinT_Alt2");
        // Waiting for the notice sound and five more ticks gives any Main3 notice time to arrive
        // before the negative check.
        TestServer.await("notice sound", () -> !staff.sounds().isEmpty());
        server.waitTicks(5);
        assertTrue(staff.messages().stream().noneMatch(m -> m.contains("JoinT_Main3 may be an alt")));
        assertTrue(bystander.messages().stream().noneMatch(m -> m.contains("[Alt Detection]")));
    }

    @Test
    void newAccountsOnOneIpAreReportedAndTheOneOverTheDefaultLimitIsKicked() {
        StandInPlayer staff = TestServer.join("JoinT_Staff7", "10.164.7.1", "zenith.limiter.alts");
        // Four accounts on one IP, then a fifth: it is reported and kicked with four current alts;
        // the expected text ends at the shared name prefix, so any earlier account may be listed
        // first.
        for (int i = 1; i <= 4; i++) {
            joinAndLeave("JoinT_New7_" + i, "10.164.7.10");
        }
        StandInPlayer fifth = TestServer.join("JoinT_New7_5", "10.164.7.10");
        TestServer.awaitMessage(staff, "[Alt Detection] JoinT_New7_5 may be an alt of: JoinT_New7_");
        TestServer.await("JoinT_New7_5 kicked", () -> fifth.kickMessage() != null);
        assertTrue(fifth.kickMessage().contains("Current alts: 4"), fifth.kickMessage());
    }

    @Test
    void olderAccountOverItsStoredOrDefaultAltLimitIsKicked() {
        joinAndLeave("JoinT_Main4", "10.164.4.10");
        joinAndLeave("JoinT_Alt4", "10.164.4.10");
        try {
            // A stored limit of 0 means the one existing alt already exceeds it, so the older
            // account is kicked; the limit is removed in finally so it does not carry over.
            server.console("altlimit set JoinT_Main4 0");
            TestServer.awaitConsole("Set alt limit for JoinT_Main4 to 0");
            StandInPlayer main = TestServer.join("JoinT_Main4", "10.164.4.10");
            TestServer.await("JoinT_Main4 kicked", () -> main.kickMessage() != null);
            assertTrue(main.kickMessage().contains("ALT ACCOUNT LIMIT EXCEEDED"), main.kickMessage());
            assertTrue(main.kickMessage().contains("Current alts: 1"), main.kickMessage());
            assertTrue(main.kickMessage().contains("Maximum allowed: 0"), main.kickMessage());
        } finally {
            server.console("altlimit remove JoinT_Main4");
        }

        joinAndLeave("JoinT_Main5", "10.164.5.10");
        joinAndLeave("JoinT_Alt5", "10.164.5.10");
        try {
            // The same kick comes from a default of 0 set in the limiter config and reloaded; the
            // default goes back to 3 and is reloaded in finally.
            TestServer.setConfig("modules/limiter.yml", "alt_limits.default_max_alts", 0);
            server.console("zenith reload");
            StandInPlayer main = TestServer.join("JoinT_Main5", "10.164.5.10");
            TestServer.await("JoinT_Main5 kicked", () -> main.kickMessage() != null);
            assertTrue(main.kickMessage().contains("Maximum allowed: 0"), main.kickMessage());
        } finally {
            TestServer.setConfig("modules/limiter.yml", "alt_limits.default_max_alts", 3);
            server.console("zenith reload");
        }
    }

    @Test
    void joinWaitsForABusyDatabaseAFewSecondsAtMostAndSavesThePlayerLater() throws Exception {
        List<Connection> held = new ArrayList<>();
        // Takes ten connections inside the lowest-priority join handler, so the database is busy
        // while the plugin handles the join; they are closed in finally even if the join fails.
        BEFORE_JOIN.put("JoinT_Slow8", p -> {
            try {
                for (int i = 0; i < 10; i++) {
                    held.add(TestServer.plugin().getDatabaseManager().getConnection());
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        long start = System.nanoTime();
        try {
            TestServer.join("JoinT_Slow8", "10.164.8.1");
        } finally {
            for (Connection connection : held) {
                connection.close();
            }
        }
        // Whole seconds, truncated, so a join taking 14.9 s counts as 14 and passes.
        long seconds = (System.nanoTime() - start) / 1_000_000_000L;
        assertTrue(seconds < 15, "the join took " + seconds + " s");
        // Once the connections are released, the player record must still end up saved.
        TestServer.await("JoinT_Slow8 saved", () -> players.getPlayerByName("JoinT_Slow8").join() != null);
    }

    @Test
    void playerOverTheIpLimitIsKickedOnceAltsShareTheIp() {
        // Joining from four IPs in turn and waiting for each to be stored builds the IP list in
        // join order.
        for (int i = 1; i <= 4; i++) {
            int count = i;
            joinAndLeave("JoinT_Roamer6", "10.164.6." + i);
            TestServer.await("IP " + i + " stored", () -> players.getPlayerByName("JoinT_Roamer6").join().getIpArray().size() == count);
        }
        assertEquals(List.of("10.164.6.1", "10.164.6.2", "10.164.6.3", "10.164.6.4"),
                players.getPlayerByName("JoinT_Roamer6").join().getIpArray());
        // An alt joining on the last IP sets up the roamer's next join, which is kicked with four
        // IPs against a maximum of 3, all listed in stored order.
        joinAndLeave("JoinT_Alt6", "10.164.6.4");

        StandInPlayer roamer = TestServer.join("JoinT_Roamer6", "10.164.6.4");
        TestServer.await("JoinT_Roamer6 kicked", () -> roamer.kickMessage() != null);
        assertTrue(roamer.kickMessage().contains("IP LIMIT EXCEEDED"), roamer.kickMessage());
        assertTrue(roamer.kickMessage().contains("Current IPs: 4"), roamer.kickMessage());
        assertTrue(roamer.kickMessage().contains("Maximum allowed: 3"), roamer.kickMessage());
        assertTrue(roamer.kickMessage().contains("Used IPs: 10.164.6.1, 10.164.6.2, 10.164.6.3, 10.164.6.4"), roamer.kickMessage());
    }
}
