/*
 * Checks the staff tools god, fly, heal, feed, clear, the game mode shortcuts, tp2p and tphere,
 * run by players and by the console. It covers changes to the player's own state and to others'
 * state, watcher notifications, permission refusals and unknown targets. These assertions run
 * directly after server.command or server.console with no await, so each command's effect must be
 * visible when the call returns. The helpers read chat history and inventories, and each test ends
 * by quitting the players it joined. The last test switches the essentials and game mode modules
 * off through config and reload, then switches them back on in a finally block.
 */
package me.pelvirio.tools;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

import me.pelvirio.TestServer;
import paperstandin.StandInPlayer;
import paperstandin.StandInPlayerInventory;
import paperstandin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StaffToolsTest {

    private final StandInServer server = TestServer.get();

    /**
     * True when any message the player has received contains the text, wherever it is in the
     * history.
     */
    private static boolean has(StandInPlayer player, String text) {
        return player.messages().stream().anyMatch(m -> m.contains(text));
    }

    /**
     * Returns the newest message, or "" when none has arrived, so a following contains check fails
     * rather than throwing on an empty list.
     */
    private static String last(StandInPlayer player) {
        List<String> messages = player.messages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    private void quit(String... names) {
        for (String name : names) {
            server.quit(name);
        }
    }

    @Test
    void godTogglesInvulnerabilityInSurvivalAndRestoresTheGameMode() {
        StandInPlayer staff = TestServer.join("EssT_God", "10.33.0.1", "zenith.god", "zenith.god.others");
        StandInPlayer target = TestServer.join("EssT_GodTarget", "10.33.0.2");
        StandInPlayer watcher = TestServer.join("EssT_GodWatch", "10.33.0.3", "zenith.notifications.god");
        // Starting in creative shows that /god switches to survival and that disabling it brings
        // the earlier creative mode back.
        staff.setGameMode(GameMode.CREATIVE);

        server.command("EssT_God", "/god");
        assertTrue(staff.isInvulnerable());
        assertEquals(GameMode.SURVIVAL, staff.getGameMode());
        assertTrue(has(staff, "God mode ENABLED for yourself!"));
        server.command("EssT_God", "/god");
        assertFalse(staff.isInvulnerable());
        assertEquals(GameMode.CREATIVE, staff.getGameMode());
        assertTrue(has(staff, "God mode DISABLED for yourself!"));
        // Toggling god mode on oneself does not notify the watcher; only acting on another player
        // does.
        assertTrue(watcher.messages().isEmpty());

        // Naming oneself is refused even though the player holds zenith.god.others.
        server.command("EssT_God", "/god EssT_God");
        assertTrue(last(staff).contains("You cannot use god mode on yourself!"));
        server.command("EssT_God", "/god EssT_GodTarget");
        assertTrue(target.isInvulnerable());
        assertTrue(has(target, "God mode ENABLED! You are now invulnerable!"));
        assertTrue(has(staff, "God mode ENABLED for EssT_GodTarget!"));
        assertTrue(has(watcher, "EssT_God enabled god mode for EssT_GodTarget"));
        // The console call turns god mode off because the target has it on, and the watcher sees
        // "Console" as the actor.
        assertTrue(server.console("/god EssT_GodTarget").contains("God mode DISABLED for EssT_GodTarget!"));
        assertFalse(target.isInvulnerable());
        assertTrue(has(watcher, "Console disabled god mode for EssT_GodTarget"));
        quit("EssT_God", "EssT_GodTarget", "EssT_GodWatch");
    }

    @Test
    void flyTogglesFlightInSurvivalForSelfAndOthers() {
        StandInPlayer staff = TestServer.join("EssT_Fly", "10.34.0.1", "zenith.fly", "zenith.fly.others");
        StandInPlayer target = TestServer.join("EssT_FlyTarget", "10.34.0.2");
        StandInPlayer watcher = TestServer.join("EssT_FlyWatch", "10.34.0.3", "zenith.notifications.fly");
        staff.setGameMode(GameMode.CREATIVE);

        server.command("EssT_Fly", "/fly");
        // Enabling fly both allows flight and starts flying, and it switches the player out of
        // creative just as god does.
        assertTrue(staff.getAllowFlight() && staff.isFlying());
        assertEquals(GameMode.SURVIVAL, staff.getGameMode());
        assertTrue(has(staff, "Fly mode ENABLED for yourself!"));
        server.command("EssT_Fly", "/fly");
        assertEquals(GameMode.CREATIVE, staff.getGameMode());
        assertTrue(has(staff, "Fly mode DISABLED for yourself!"));

        server.command("EssT_Fly", "/fly EssT_Fly");
        assertTrue(last(staff).contains("You cannot use fly mode on yourself!"));
        server.command("EssT_Fly", "/fly EssT_FlyTarget");
        assertTrue(target.getAllowFlight() && target.isFlying());
        assertTrue(has(target, "Fly mode ENABLED! You can now fly!"));
        assertTrue(has(staff, "Fly mode ENABLED for EssT_FlyTarget!"));
        assertTrue(has(watcher, "EssT_Fly enabled fly mode for EssT_FlyTarget"));
        assertTrue(server.console("/fly EssT_FlyTarget").contains("Fly mode DISABLED for EssT_FlyTarget!"));
        assertFalse(target.getAllowFlight());
        assertTrue(has(watcher, "Console disabled fly mode for EssT_FlyTarget"));
        quit("EssT_Fly", "EssT_FlyTarget", "EssT_FlyWatch");
    }

    @Test
    void healAndFeedRestoreThePlayerAndNotifyOnlyForOthers() {
        StandInPlayer staff = TestServer.join("EssT_Heal", "10.35.0.1", "zenith.heal", "zenith.heal.others",
                "zenith.feed", "zenith.feed.others");
        StandInPlayer target = TestServer.join("EssT_HealTarget", "10.35.0.2");
        StandInPlayer watcher = TestServer.join("EssT_HealWatch", "10.35.0.3", "zenith.notifications.heal",
                "zenith.notifications.feed");
        // The target is damaged, hungry and burning before the heal, so each value restored below
        // shows part of what /heal does.
        server.runOnMain(() -> {
            target.setHealth(4);
            target.setFoodLevel(3);
            target.setSaturation(0);
            target.setFireTicks(100);
        });
        server.command("EssT_Heal", "/heal EssT_HealTarget");
        // Heal also refills food and saturation to 20 and ends burning, not only health.
        assertEquals(20.0, target.getHealth());
        assertEquals(20, target.getFoodLevel());
        assertEquals(20.0f, target.getSaturation());
        assertEquals(0, target.getFireTicks());
        assertTrue(has(target, "You have been HEALED by EssT_Heal!"));
        assertTrue(has(staff, "Successfully HEALED EssT_HealTarget!"));
        assertTrue(has(watcher, "EssT_Heal healed EssT_HealTarget"));

        target.setFoodLevel(3);
        target.setSaturation(0);
        server.command("EssT_Heal", "/feed EssT_HealTarget");
        assertEquals(20, target.getFoodLevel());
        assertEquals(20.0f, target.getSaturation());
        assertTrue(has(target, "You have been FED by EssT_Heal!"));
        assertTrue(has(staff, "Successfully FED EssT_HealTarget!"));
        assertTrue(has(watcher, "EssT_Heal fed EssT_HealTarget"));

        staff.setHealth(5);
        staff.setFoodLevel(2);
        server.command("EssT_Heal", "/heal");
        assertEquals(20.0, staff.getHealth());
        staff.setFoodLevel(2);
        server.command("EssT_Heal", "/feed");
        assertEquals(20, staff.getFoodLevel());
        assertTrue(has(staff, "You have been HEALED!") && has(staff, "You have been FED!"));
        // The watcher got exactly two messages, one for healing and one for feeding the target;
        // healing or feeding oneself sends none.
        assertEquals(2, watcher.messages().size());
        quit("EssT_Heal", "EssT_HealTarget", "EssT_HealWatch");
    }

    /**
     * Puts one item in a hotbar slot, the helmet, the boots and the off hand, so /clear has to
     * empty the main contents, armour and off hand.
     */
    private static void fill(StandInPlayer player) {
        PlayerInventory inventory = player.getInventory();
        inventory.setItem(0, new ItemStack(Material.BOOK));
        inventory.setHelmet(new ItemStack(Material.BARRIER));
        inventory.setBoots(new ItemStack(Material.ARROW));
        inventory.setItemInOffHand(new ItemStack(Material.PAPER));
    }

    /**
     * Every content slot must be null or air, and the helmet, boots and off hand must be null, for
     * the inventory to count as empty.
     */
    private static boolean empty(StandInPlayer player) {
        StandInPlayerInventory inventory = (StandInPlayerInventory) player.getInventory();
        return Arrays.stream(inventory.getContents()).allMatch(i -> i == null || i.getType().isAir())
                && inventory.getHelmet() == null && inventory.getBoots() == null && inventory.getItemInOffHand() == null;
    }

    @Test
    void clearEmptiesInventoryArmourAndOffHand() {
        StandInPlayer staff = TestServer.join("EssT_Clear", "10.37.0.1", "zenith.clear");
        StandInPlayer target = TestServer.join("EssT_ClearTarget", "10.37.0.2");
        fill(staff);
        fill(target);

        server.command("EssT_Clear", "/clear");
        assertTrue(empty(staff));
        assertTrue(has(staff, "Your inventory has been cleared!"));
        server.command("EssT_Clear", "/clear EssT_ClearTarget");
        // Without zenith.clear.others the command is refused, and the next check confirms the
        // target kept its items.
        assertTrue(last(staff).contains("You don't have permission to clear other players' inventories!"));
        assertFalse(empty(target));
        staff.grant("zenith.clear.others");
        server.command("EssT_Clear", "/clear EssT_ClearTarget");
        assertTrue(empty(target));
        assertTrue(has(staff, "Cleared EssT_ClearTarget's inventory!"));
        assertTrue(has(target, "Your inventory has been cleared by EssT_Clear!"));

        // The console cannot clear itself, so it must name an online player.
        assertTrue(server.console("/clear").contains("You must specify a player when using this command from console!"));
        assertTrue(server.console("/clear EssT_Nobody").contains("Player 'EssT_Nobody' not found or not online!"));
        fill(target);
        assertTrue(server.console("/clear EssT_ClearTarget").contains("Cleared EssT_ClearTarget's inventory!"));
        assertTrue(empty(target));
        quit("EssT_Clear", "EssT_ClearTarget");
    }

    @Test
    void gameModeCommandsSetTheModeForSelfAndOthers() {
        StandInPlayer staff = TestServer.join("EssT_Gm", "10.38.0.1");
        StandInPlayer target = TestServer.join("EssT_GmTarget", "10.38.0.2");
        StandInPlayer watcher = TestServer.join("EssT_GmWatch", "10.38.0.3", "zenith.notifications.gamemode");
        // The grants build up across the loop, and the loop ends in survival, so both players are
        // in SURVIVAL once it finishes.
        for (GameMode mode : List.of(GameMode.CREATIVE, GameMode.SPECTATOR, GameMode.SURVIVAL)) {
            // Picks the shortcut for each mode: CREATIVE gives /gmc, SPECTATOR gives /gmsp,
            // SURVIVAL gives /gms.
            String command = mode == GameMode.CREATIVE ? "/gmc" : mode == GameMode.SPECTATOR ? "/gmsp" : "/gms";
            // For SPECTATOR this gives zenith.gamemode.spectator, and the .others node is added
            // just after it.
            String node = "zenith.gamemode." + mode.name().toLowerCase();
            staff.grant(node);
            staff.grant(node + ".others");
            server.command("EssT_Gm", command);
            assertEquals(mode, staff.getGameMode(), command);
            assertTrue(last(staff).contains("Your gamemode has been changed to " + mode.name() + "!"), command);
            server.command("EssT_Gm", command + " EssT_Gm");
            assertTrue(last(staff).contains("You cannot use gamemode commands on yourself!"), command);
            server.command("EssT_Gm", command + " EssT_GmTarget");
            assertEquals(mode, target.getGameMode(), command);
            assertTrue(last(target).contains("Your gamemode has been changed to " + mode.name() + " by EssT_Gm!"), command);
            assertTrue(last(staff).contains("Successfully changed EssT_GmTarget's gamemode to " + mode.name() + "!"), command);
            assertTrue(last(watcher).contains("EssT_Gm changed EssT_GmTarget's gamemode to " + mode.name()), command);
        }
        // The target was left in survival by the loop, so reaching CREATIVE here comes from the
        // console command.
        server.console("/gmc EssT_GmTarget");
        assertEquals(GameMode.CREATIVE, target.getGameMode());
        assertTrue(last(watcher).contains("Console changed EssT_GmTarget's gamemode to CREATIVE"));
        quit("EssT_Gm", "EssT_GmTarget", "EssT_GmWatch");
    }

    @Test
    void tp2pAndTphereMovePlayersAndNotifyStaff() {
        StandInPlayer staff = TestServer.join("EssT_TpStaff", "10.39.0.1", "zenith.tp2p", "zenith.tphere",
                "zenith.tphere.others");
        StandInPlayer alex = TestServer.join("EssT_TpAlex", "10.39.0.2");
        StandInPlayer ben = TestServer.join("EssT_TpBen", "10.39.0.3");
        StandInPlayer watcher = TestServer.join("EssT_TpWatch", "10.39.0.4", "zenith.notifications.tp2p",
                "zenith.notifications.tphere");
        // The staff member and EssT_TpAlex are moved a different number of times before
        // teleporting, so matching X values afterwards do not come from their starting spots.
        server.move("EssT_TpAlex");
        server.move("EssT_TpStaff");
        server.move("EssT_TpStaff");

        server.command("EssT_TpStaff", "/tp2p EssT_TpAlex");
        assertEquals(alex.getLocation().getX(), staff.getLocation().getX());
        assertTrue(has(staff, "Successfully TELEPORTED to EssT_TpAlex!"));
        assertTrue(has(alex, "EssT_TpStaff has TELEPORTED to you!"));
        // Teleporting oneself to someone sends no watcher notification.
        assertTrue(watcher.messages().isEmpty());

        // The two-name form needs zenith.tp2p.others; it fails without the grant and works after
        // it.
        server.command("EssT_TpStaff", "/tp2p EssT_TpBen EssT_TpAlex");
        assertTrue(last(staff).contains("You don't have permission to teleport other players!"));
        staff.grant("zenith.tp2p.others");
        server.command("EssT_TpStaff", "/tp2p EssT_TpBen EssT_TpAlex");
        assertEquals(alex.getLocation().getX(), ben.getLocation().getX());
        assertTrue(has(ben, "You have been TELEPORTED to EssT_TpAlex by EssT_TpStaff!"));
        assertTrue(has(staff, "Successfully TELEPORTED EssT_TpBen to EssT_TpAlex!"));
        assertTrue(has(watcher, "EssT_TpStaff teleported EssT_TpBen to EssT_TpAlex"));
        // From the console a single name is refused, because the console has no position to move.
        assertTrue(server.console("/tp2p EssT_TpAlex").contains("Console cannot teleport itself!"));
        assertTrue(server.console("/tp2p EssT_TpAlex EssT_Nobody").contains("Target player 'EssT_Nobody' not found or not online!"));

        server.move("EssT_TpStaff");
        server.command("EssT_TpStaff", "/tphere EssT_TpAlex");
        assertEquals(staff.getLocation().getX(), alex.getLocation().getX());
        assertTrue(has(alex, "You have been TELEPORTED to EssT_TpStaff"));
        assertTrue(has(staff, "Successfully TELEPORTED EssT_TpAlex to you!"));
        assertTrue(has(watcher, "EssT_TpStaff teleported EssT_TpAlex to them"));
        assertTrue(server.console("/tphere EssT_TpAlex").contains("Console cannot use /tphere command!"));
        server.command("EssT_TpStaff", "/tphere EssT_TpStaff");
        assertTrue(last(staff).contains("You cannot teleport yourself to yourself!"));
        quit("EssT_TpStaff", "EssT_TpAlex", "EssT_TpBen", "EssT_TpWatch");
    }

    @Test
    void toolsRefuseWithoutPermissionAndNeedAnOnlineTargetFromConsole() {
        StandInPlayer plain = TestServer.join("EssT_Plain", "10.33.1.1");
        StandInPlayer self = TestServer.join("EssT_SelfOnly", "10.33.1.2", "zenith.god", "zenith.fly", "zenith.heal",
                "zenith.feed", "zenith.gamemode.creative", "zenith.gamemode.survival", "zenith.gamemode.spectator",
                "zenith.tphere");
        // Each row holds the command, the console's reply when no name is given, and the reply
        // when a player holding only the self permission names someone else.
        String[][] rows = {
            {"god", "Console cannot use god mode on itself!", "You don't have permission to use god mode on other players!"},
            {"fly", "Console cannot use fly mode on itself!", "You don't have permission to use fly mode on other players!"},
            {"heal", "Console cannot heal itself!", "You don't have permission to heal other players!"},
            {"feed", "Console cannot feed itself!", "You don't have permission to feed other players!"},
            {"gmc", "Console cannot change its own gamemode!", "You don't have permission to change gamemode for other players!"},
            {"gms", "Console cannot change its own gamemode!", "You don't have permission to change gamemode for other players!"},
            {"gmsp", "Console cannot change its own gamemode!", "You don't have permission to change gamemode for other players!"},
            {"tphere", "Usage: /tphere <player>", "You don't have permission to teleport other players!"},
        };
        for (String[] row : rows) {
            server.command("EssT_Plain", "/" + row[0]);
            assertTrue(last(plain).contains("You don't have permission to use this command!"), row[0]);
            assertTrue(server.console("/" + row[0]).contains(row[1]), row[0]);
            server.command("EssT_SelfOnly", "/" + row[0] + " EssT_Plain");
            assertTrue(last(self).contains(row[2]), row[0]);
            if (!row[0].equals("tphere")) {
                assertTrue(server.console("/" + row[0] + " EssT_Nobody").contains("Player 'EssT_Nobody' not found or not online!"), row[0]);
            }
        }
        // The refused commands must have left the plain player in survival, vulnerable and unable
        // to fly.
        assertTrue(Objects.equals(plain.getGameMode(), GameMode.SURVIVAL) && !plain.isInvulnerable() && !plain.getAllowFlight());
        server.command("EssT_Plain", "/clear");
        assertTrue(last(plain).contains("You don't have permission to use this command!"));
        server.command("EssT_Plain", "/tp2p EssT_SelfOnly");
        assertTrue(last(plain).contains("You don't have permission to use this command!"));
        quit("EssT_Plain", "EssT_SelfOnly");
    }

    @Test
    void toolsAnswerThatTheirModuleIsDisabled() {
        TestServer.join("EssT_Off", "10.33.2.1");
        try {
            TestServer.setConfig("modules/essentials.yml", "enabled", false);
            TestServer.setConfig("modules/gamemodes.yml", "enabled", false);
            server.console("/zenith reload");
            // /god reports its own module as disabled, although only essentials.yml and
            // gamemodes.yml were switched off.
            assertTrue(server.console("/god EssT_Off").contains("God module is disabled!"));
            for (String command : List.of("/fly", "/heal", "/feed", "/clear", "/tp2p", "/tphere")) {
                assertTrue(server.console(command + " EssT_Off").contains("Essentials module is disabled!"), command);
            }
            for (String command : List.of("/gmc", "/gms", "/gmsp")) {
                assertTrue(server.console(command + " EssT_Off").contains("GameModes module is disabled!"), command);
            }
        } finally {
            TestServer.setConfig("modules/essentials.yml", "enabled", true);
            TestServer.setConfig("modules/gamemodes.yml", "enabled", true);
            server.console("/zenith reload");
        }
        // After the finally block turns both modules back on, a console heal works again.
        assertTrue(server.console("/heal EssT_Off").contains("Successfully HEALED EssT_Off!"));
        server.quit("EssT_Off");
    }
}
