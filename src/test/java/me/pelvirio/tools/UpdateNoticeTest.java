package me.pelvirio.tools;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import paperstandin.StandInPlayer;
import paperstandin.StandInServer;
import paperstandin.VersionListStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateNoticeTest {

    private static final String NOTICE = "A new version of Zenith-Mod is available! Download on Modrinth";

    private final StandInServer server = TestServer.get();
    private final String published = VersionListStandIn.versions().get(0);
    private int address;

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
        StandInPlayer player = TestServer.join(name, "10.64.0." + ++address, "zenith.update.notify");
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
        StandInPlayer staff = TestServer.join("UpdT_Staff", "10.64.1.2", "zenith.update.notify");
        TestServer.awaitMessage(staff, NOTICE);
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
        assertTrue(server.consoleLines().subList(lines, server.consoleLines().size()).stream()
                .noneMatch(l -> l.contains("[ERROR]") || l.contains("Exception")));
    }
}
