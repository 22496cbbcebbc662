/*
 * Starts the shared server with the plug-in and checks what startup set up: a bound executor for
 * every listed command, the banlist and zenith:automod entries in the command map, the zenith:ban
 * outgoing channel, a connected database, and the ban and automod modules.
 */
package me.pelvirio;

import java.util.List;

import org.junit.jupiter.api.Test;

import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupTest {

    @Test
    void enablesWithEveryCommandModuleAndChannel() {
        StandInServer server = TestServer.get();
        ZenithMod plugin = TestServer.plugin();
        assertTrue(plugin.isEnabled());
        for (String name : List.of("zenith", "freeze", "unfreeze", "kick", "god", "fly", "heal", "feed", "warn",
                "clear", "gmc", "gms", "gmsp", "vanish", "history", "check", "tp2p", "tphere", "notes", "altlimit",
                "chatfreeze", "ban", "unban", "ipban", "mute", "ipmute", "unmute", "token", "dcbot")) {
            // getCommand looks the name up in the plug-in's own plugin.yml; the name doubles as
            // the assertion message, so a failure says which command has no executor.
            assertNotNull(plugin.getCommand(name).getExecutor(), name);
        }
        assertNotNull(server.getCommandMap().getCommand("banlist"));
        assertNotNull(server.getCommandMap().getCommand("zenith:automod"));
        assertTrue(server.getMessenger().isOutgoingChannelRegistered(plugin, "zenith:ban"));
        assertTrue(plugin.getDatabaseManager().isConnected());
        assertNotNull(plugin.getBanModule());
        assertNotNull(plugin.getAutoModModule());
        // The console is copied only once this line has appeared, and the slice ends just before
        // the first line containing "Done!"; orElseThrow fails the test if no such line was
        // printed, and any "[ERROR]" line in the slice fails it, except lines about the startup
        // banner.
        TestServer.awaitConsole("License validation failed - some features may be disabled");
        List<String> lines = List.copyOf(server.consoleLines());
        List<String> startup = lines.subList(0, lines.indexOf(lines.stream().filter(l -> l.contains("Done!"))
                .findFirst().orElseThrow()));
        assertEquals(List.of(), startup.stream().filter(l -> l.contains("[ERROR]")
                && !l.contains("startup banner")).toList());
    }
}
