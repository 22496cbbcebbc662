package me.pelvirio.tools;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import paperstandin.StandInPlayer;
import paperstandin.StandInServer;
import paperstandin.VersionListStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class UpdateNoticeTest {

    /**
     * The text is matched as a substring, so any prefix or colour around the notice line does not
     * matter.
     */
    private static final String NOTICE = "A new version of Zenith-Mod is available! Download on Modrinth";

    /**
     * The listener is a static nested class and is registered only once, so the names it acts on
     * live in this shared, thread-safe set rather than in a test instance.
     */
    private static final Set<String> NOTIFIED = ConcurrentHashMap.newKeySet();

    /** TestServer.join grants nodes after PlayerJoinEvent; the notice needs zenith.update.notify during it. */
    public static final class GrantOnJoin implements Listener {
        /**
         * LOWEST priority makes this handler run before normal-priority handlers for the same join
         * event, so the permission is already in place when the plugin decides whether to send the
         * notice.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onJoin(PlayerJoinEvent event) {
            if (NOTIFIED.contains(event.getPlayer().getName())) {
                ((StandInPlayer) event.getPlayer()).grant("zenith.update.notify");
            }
        }
    }

    static {
        // Runs once, when the test class is loaded, so the listener is not registered again for
        // each test instance.
        TestServer.get().getPluginManager().registerEvents(new GrantOnJoin(), TestServer.plugin());
    }

    private final StandInServer server = TestServer.get();
    private final String published = VersionListStandIn.versions().get(0);
    private int address;

    @BeforeEach
    void needsThisServersVersionList() {
        assumeTrue(server.consoleLines().stream().noneMatch(l -> l.contains("Could not start the licence/version-list stand-ins")),
                "port 8782 is held by another test JVM");
    }

    @AfterEach
    void restorePublishedVersion() {
        VersionListStandIn.publish(published);
    }

    private static boolean noticed(StandInPlayer player) {
        return player.messages().stream().anyMatch(m -> m.contains(NOTICE));
    }

    /** Joins a zenith.update.notify holder while the version is published; true if told of an update. */
    private boolean joinWith(String name, String version, boolean expected) {
        VersionListStandIn.publish(version);
        NOTIFIED.add(name);
        StandInPlayer player = TestServer.join(name, "10.64.0." + ++address);
        // A notice that should arrive is awaited, while a notice that should not arrive can only
        // be ruled out by waiting 20 ticks and then checking.
        if (expected) {
            TestServer.awaitMessage(player, NOTICE);
        } else {
            server.waitTicks(20);
        }
        boolean told = noticed(player);
        server.quit(name);
        return told;
    }

    @Test
    void notifyHoldersAreToldOfANewerPublishedVersionOnly() {
        VersionListStandIn.publish("1.0.1");
        StandInPlayer plain = TestServer.join("UpdT_Plain", "10.64.1.1");
        NOTIFIED.add("UpdT_Staff");
        StandInPlayer staff = TestServer.join("UpdT_Staff", "10.64.1.2");
        TestServer.awaitMessage(staff, NOTICE);
        // The extra five ticks give a wrongly sent notice time to reach the player without the
        // permission before the check.
        server.waitTicks(5);
        assertFalse(noticed(plain));
        server.quit("UpdT_Plain");
        server.quit("UpdT_Staff");

        String current = TestServer.plugin().getPluginMeta().getVersion();
        assertEquals("1.0.0", current);
        assertFalse(joinWith("UpdT_Same", current, false));
        assertFalse(joinWith("UpdT_Short", "1.0", false));
        assertFalse(joinWith("UpdT_Older", "0.9.12", false));
        assertTrue(joinWith("UpdT_Prefixed", "v1.0.0.1", true));
        assertTrue(joinWith("UpdT_Minor", "1.10.0", true));
    }

    @Test
    void noNoticeWhenTheVersionListCannotBeRead() {
        String url = TestServer.plugin().getConfig().getString("update_checker.url");
        int lines = server.consoleLines().size();
        try {
            // Pointing the URL at another project path makes the request fail as not found, and
            // the later localhost:1 URL makes the connection fail outright; in both cases the
            // player must get no notice.
            TestServer.setConfig("config.yml", "update_checker.url", url.replace("/z-mod/", "/no-such-project/"));
            server.console("/zenith reload");
            assertFalse(joinWith("UpdT_NotFound", "9.0.0", false));
            TestServer.setConfig("config.yml", "update_checker.url", "http://localhost:1/v2/project/z-mod/version");
            server.console("/zenith reload");
            assertFalse(joinWith("UpdT_Refused", "9.0.0", false));
        } finally {
            TestServer.setConfig("config.yml", "update_checker.url", url);
            server.console("/zenith reload");
        }
        // Only console lines written after the test began are checked, and none of them may report
        // an error or an exception, even though both lookups failed.
        assertTrue(server.consoleLines().subList(lines, server.consoleLines().size()).stream()
                .noneMatch(l -> l.contains("[ERROR]") || l.contains("Exception")));
    }
}
