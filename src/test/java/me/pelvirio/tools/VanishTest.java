/*
 * Exercises the vanish module through its commands, its on-disk list and its event listeners. It
 * checks who can see a vanished player, the messages, the player state that vanish changes, and
 * the file vanished_players.txt in the plugin's data folder, which stores one UUID per line. One
 * test rebuilds the module from that file to simulate a restart. Another fires a fixed set of
 * Bukkit events on the main thread to check which ones the module cancels as its config flags
 * change. Tests that change config restore it in finally blocks and reload with /zenith reload,
 * and each test makes its players quit before it ends.
 */
package me.pelvirio.tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import me.pelvirio.modules.vanish.VanishModule;
import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VanishTest {

    private final StandInServer server = TestServer.get();
    private final VanishModule vanish = TestServer.plugin().getVanishModule();
    private final File stored = new File(TestServer.dataFolder(), "vanished_players.txt");

    private static boolean has(StandInPlayer player, String text) {
        return player.messages().stream().anyMatch(m -> m.contains(text));
    }

    @Test
    void vanishHidesFromPlayersWithoutSeePermissionUntilUnvanished() throws Exception {
        StandInPlayer staff = TestServer.join("VanT_Staff", "10.32.0.1", "zenith.vanish");
        StandInPlayer viewer = TestServer.join("VanT_Viewer", "10.32.0.2");
        // This player holds both zenith.vanish.see, so they can still see the vanished player, and
        // zenith.vanish.notify, so they get the staff announcement.
        StandInPlayer seer = TestServer.join("VanT_Seer", "10.32.0.3", "zenith.vanish.see", "zenith.vanish.notify");
        String id = staff.getUniqueId().toString();

        server.command("VanT_Staff", "/vanish");
        assertTrue(vanish.isVanished(staff));
        assertFalse(viewer.canSee(staff));
        assertTrue(seer.canSee(staff));
        assertTrue(has(staff, "You are now vanished!"));
        // The vanishing player gets both the personal line and the staff announcement.
        assertTrue(has(staff, "VanT_Staff is now vanished!"));
        assertTrue(has(seer, "VanT_Staff is now vanished"));
        assertFalse(has(viewer, "vanished"));
        assertTrue(staff.isInvulnerable() && !staff.getCanPickupItems() && staff.isFlying());
        // While vanished, the player-list name renders as an empty string once its formatting is
        // stripped.
        assertEquals("", StandInServer.plain(staff.playerListName()));
        // The UUID is written to the file as soon as the player vanishes.
        assertTrue(Files.readAllLines(stored.toPath()).contains(id));
        // The action bar is polled with await rather than checked at once, because it is not
        // expected to be there right after the command returns.
        TestServer.await("vanish action bar", () -> staff.actionBars().stream().anyMatch(a -> a.contains("VANISH: ON")));
        StandInPlayer late = TestServer.join("VanT_Late", "10.32.0.4");
        // A player who joins after the vanish must also lose sight of the vanished player, so
        // hiding applies to newcomers as well as to those already online.
        TestServer.await("newcomer to lose sight of the vanished player", () -> !late.canSee(staff));

        // /v is an alias of the same toggle, so running it a second time unvanishes the player.
        server.command("VanT_Staff", "/v");
        assertFalse(vanish.isVanished(staff));
        assertTrue(viewer.canSee(staff) && late.canSee(staff));
        assertTrue(has(staff, "You are no longer vanished!"));
        assertTrue(has(seer, "VanT_Staff is no longer vanished"));
        // Unvanishing turns off allow-flight as well as invulnerability and restores item pickup.
        assertTrue(!staff.isInvulnerable() && staff.getCanPickupItems() && !staff.getAllowFlight());
        assertEquals("VanT_Staff", StandInServer.plain(staff.playerListName()));
        assertFalse(Files.readAllLines(stored.toPath()).contains(id));
        assertTrue(staff.actionBars().stream().anyMatch(a -> a.contains("VANISH: OFF")));
        // The players are removed so they do not stay online into later tests on the shared
        // server.
        for (String name : List.of("VanT_Staff", "VanT_Viewer", "VanT_Seer", "VanT_Late")) {
            server.quit(name);
        }
    }

    @Test
    void vanishChecksPermissionsTargetsAndModuleState() {
        StandInPlayer staff = TestServer.join("VanT_Mod", "10.32.1.1", "zenith.vanish");
        StandInPlayer target = TestServer.join("VanT_Target", "10.32.1.2");
        StandInPlayer plain = TestServer.join("VanT_NoPerm", "10.32.1.3");

        server.command("VanT_NoPerm", "/vanish");
        assertTrue(has(plain, "You don't have permission to use this command!"));
        assertFalse(vanish.isVanished(plain));
        // Vanishing someone else needs the separate zenith.vanish.others permission; without it
        // the target stays visible.
        server.command("VanT_Mod", "/vanish VanT_Target");
        assertTrue(has(staff, "You don't have permission to vanish other players!"));
        assertFalse(vanish.isVanished(target));
        staff.grant("zenith.vanish.others");
        server.command("VanT_Mod", "/vanish VanT_Target");
        assertTrue(vanish.isVanished(target));
        assertTrue(has(target, "You are now vanished!"));
        assertTrue(has(staff, "VanT_Target is now vanished!"));

        // The console cannot vanish itself, but it can name a target; because VanT_Target is
        // already vanished, the same command switches them back.
        assertTrue(server.console("/vanish").contains("Only players can use this command!"));
        assertTrue(server.console("/vanish VanT_Nobody").contains("Player 'VanT_Nobody' not found!"));
        assertTrue(server.console("/vanish VanT_Target").contains("VanT_Target is no longer vanished!"));
        assertFalse(vanish.isVanished(target));
        try {
            // While the module is disabled, the command only reports that and leaves the target's
            // state unchanged; the finally block re-enables the module whatever the outcome.
            TestServer.setConfig("modules/vanish.yml", "enabled", false);
            server.console("/zenith reload");
            assertTrue(server.console("/vanish VanT_Target").contains("Vanish module is disabled!"));
            assertFalse(vanish.isVanished(target));
        } finally {
            TestServer.setConfig("modules/vanish.yml", "enabled", true);
            server.console("/zenith reload");
        }
        for (String name : List.of("VanT_Mod", "VanT_Target", "VanT_NoPerm")) {
            server.quit(name);
        }
    }

    @Test
    void vanishIsKeptAcrossRestartsWithConfiguredQuitAndJoinLines() throws Exception {
        StandInPlayer ghost = TestServer.join("VanT_Ghost", "10.32.2.1", "zenith.vanish");
        StandInPlayer watcher = TestServer.join("VanT_Watcher", "10.32.2.2");
        server.command("VanT_Ghost", "/vanish");
        server.quit("VanT_Ghost");
        // A vanished player quitting still produces the configured leave line for others to see.
        assertTrue(has(watcher, "VanT_Ghost left the game"));

        // A line that is not a UUID is appended, and a fresh module built from the same file must
        // still load the valid entry when it initializes, so one bad line does not spoil the list.
        Files.writeString(stored.toPath(), "not-a-uuid\n", StandardOpenOption.APPEND);
        VanishModule restarted = new VanishModule(TestServer.plugin());
        restarted.initialize();
        assertTrue(restarted.isVanished(ghost.getUniqueId()));

        StandInPlayer back = TestServer.join("VanT_Ghost", "10.32.2.1", "zenith.vanish");
        // Rejoining while listed as vanished sends the player a reminder, shows others the normal
        // join line, and hides the player again with invulnerability and flight.
        TestServer.awaitMessage(back, "You joined while vanished!");
        TestServer.awaitMessage(watcher, "VanT_Ghost joined the game");
        TestServer.await("returning vanished player to be hidden", () -> !watcher.canSee(back));
        assertTrue(back.isInvulnerable() && back.isFlying());

        server.command("VanT_Ghost", "/vanish");
        assertFalse(vanish.isVanished(back));
        server.quit("VanT_Ghost");
        server.quit("VanT_Watcher");
    }

    /**
     * Builds seven events in a fixed order: item pickup, interact, block break, plain damage to
     * the actor, damage the actor deals, damage the actor takes from the other player, and the
     * other player targeting the actor. It fires each one on the main thread and returns their
     * cancelled flags in that same order.
     */
    private List<Boolean> cancelled(StandInPlayer actor, StandInPlayer other) {
        List<Event> events = List.of(new EntityPickupItemEvent(actor), new PlayerInteractEvent(actor),
                new BlockBreakEvent(actor), new EntityDamageEvent(actor), new EntityDamageByEntityEvent(actor, other),
                new EntityDamageByEntityEvent(other, actor), new EntityTargetEvent(other, actor));
        return server.callOnMain(() -> events.stream().map(e -> {
            server.getPluginManager().callEvent(e);
            return ((Cancellable) e).isCancelled();
        }).toList());
    }

    @Test
    void vanishProtectionsFollowTheirFlagsAndBypass() {
        StandInPlayer ghost = TestServer.join("VanT_Prot", "10.32.3.1", "zenith.vanish");
        StandInPlayer mob = TestServer.join("VanT_Mob", "10.32.3.2");
        List<Boolean> none = List.of(false, false, false, false, false, false, false);
        server.command("VanT_Prot", "/vanish");
        int lines = server.consoleLines().size();
        try {
            assertEquals(List.of(true, true, true, true, true, true, true), cancelled(ghost, mob));
            // The events are only cancelled when the vanished player is involved; with the other
            // player as both parties, nothing is cancelled.
            assertEquals(none, cancelled(mob, mob));
            // A target event with a null target must pass through uncancelled and without an error
            // from the listener.
            EntityTargetEvent dropped = new EntityTargetEvent(mob, null);
            server.runOnMain(() -> server.getPluginManager().callEvent(dropped));
            assertFalse(dropped.isCancelled());

            TestServer.setConfig("modules/vanish.yml", "vanish.effects.prevent_block_breaking", false,
                    "vanish.effects.prevent_dealing_damage", false, "vanish.effects.prevent_item_pickup", false);
            server.console("/zenith reload");
            // Turning off the three flags clears the positions they control, pickup (0), block
            // break (2) and damage dealt (4), giving false,true,false,true,false,true,true;
            // interact, damage taken and being targeted are still cancelled.
            assertEquals(List.of(false, true, false, true, false, true, true), cancelled(ghost, mob));

            ghost.grant("zenith.vanish.bypass");
            // With the bypass permission, nothing is cancelled even though the player is still
            // vanished.
            assertEquals(none, cancelled(ghost, mob));
            ghost.revoke("zenith.vanish.bypass");

            TestServer.setConfig("modules/vanish.yml", "enabled", false);
            server.console("/zenith reload");
            assertEquals(none, cancelled(ghost, mob));
            // "Could not pass event" would mean a listener threw while handling an event, so none
            // of the calls above may have caused one.
            assertFalse(server.consoleLines().subList(lines, server.consoleLines().size()).stream()
                    .anyMatch(l -> l.contains("Could not pass event")));
        } finally {
            TestServer.setConfig("modules/vanish.yml", "enabled", true, "vanish.effects.prevent_block_breaking", true,
                    "vanish.effects.prevent_dealing_damage", true, "vanish.effects.prevent_item_pickup", true);
            server.console("/zenith reload");
        }
        server.command("VanT_Prot", "/vanish");
        assertFalse(vanish.isVanished(ghost));
        server.quit("VanT_Prot");
        server.quit("VanT_Mob");
    }
}
