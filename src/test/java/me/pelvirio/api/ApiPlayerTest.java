/*
 * Drives the freeze, chat freeze, essentials and vanish parts of ZenithAPI against the shared
 * server, and checks each call's effect on joined players: refused moves and chat,
 * invulnerability, flight, health, food, inventory, position and visibility. Each test uses its
 * own name prefix and fixed addresses in 10.72.x.x, so tests sharing one server and database do
 * not see each other's players as alts. Api.join is overloaded: given a future it waits up to ten
 * seconds for the result, and given a name it joins the player and waits until the plug-in has
 * recorded them. State that outlives a test, such as chat freeze and vanish, is undone in finally
 * blocks.
 */
package me.pelvirio.api;

import java.util.UUID;

import me.pelvirio.TestServer;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import paperstandin.StandInPlayer;
import paperstandin.StandInServer;

import static me.pelvirio.api.Api.join;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApiPlayerTest {

    @Test
    void frozenPlayerCannotMoveUntilUnfrozen() {
        StandInServer server = TestServer.get();
        ZenithAPI api = Api.get();
        StandInPlayer staff = join("ApiF_Staff", "10.72.1.1", "zenith.freeze.notifications");
        UUID id = join("ApiF_Target", "10.72.1.2").getUniqueId();

        assertTrue(join(api.getFreezeAPI().freeze("ApiF_Target", "ApiF_Staff", "Api screenshare")));
        // server.move answers false while the player is frozen; the same call answers true once
        // the player is unfrozen.
        assertFalse(server.move("ApiF_Target"));
        assertTrue(join(api.getFreezeAPI().isFrozen(id)));
        assertTrue(join(api.getFreezeAPI().getFrozenPlayers()).contains(id));
        // The staff member holds zenith.freeze.notifications, so a notification naming the target
        // is expected.
        TestServer.awaitMessage(staff, "ApiF_Target");

        // Unfreeze takes a UUID here and isFrozen takes a name below, so both overloads are
        // covered; a null staff argument is accepted.
        assertTrue(join(api.getFreezeAPI().unfreeze(id, null, "Done")));
        assertTrue(server.move("ApiF_Target"));
        assertFalse(join(api.getFreezeAPI().isFrozen("ApiF_Target")));
        // Freezing a name that never joined answers false rather than failing the future.
        assertFalse(join(api.getFreezeAPI().freeze("ApiF_Nobody", null, "x")));
    }

    @Test
    void frozenChatBlocksPlayersWithoutBypassAndIsRecorded() {
        StandInServer server = TestServer.get();
        ZenithAPI api = Api.get();
        StandInPlayer talker = join("ApiC_Talker", "10.72.2.1");
        join("ApiC_Staff", "10.72.2.2", "zenith.chatfreeze.bypass");
        try {
            assertTrue(join(api.getChatFreezeAPI().freezeChat("ApiC_Staff", "Api raid")));
            assertTrue(join(api.getChatFreezeAPI().isChatFrozen()));
            // A second freeze while chat is already frozen answers false.
            assertFalse(join(api.getChatFreezeAPI().freezeChat((String) null, "again")));
            assertFalse(server.chat("ApiC_Talker", "hello"));
            // The staff player holds zenith.chatfreeze.bypass, so their line is let through.
            assertTrue(server.chat("ApiC_Staff", "hello"));
            assertTrue(join(api.getHistoryAPI().getRecentHistory(20)).stream()
                    .anyMatch(e -> e.getPunishmentType().equals("CHAT_FREEZE") && e.getStaffName().equals("ApiC_Staff")));
        } finally {
            // Lifting the chat freeze in finally keeps a failed assertion from leaving chat frozen
            // for later tests on the same server.
            join(api.getChatFreezeAPI().unfreezeChat((String) null, "Api calm"));
        }
        assertFalse(join(api.getChatFreezeAPI().isChatFrozen()));
        assertTrue(server.chat("ApiC_Talker", "hello again"));
        // The talker's own copy of the line shows it was delivered, not only allowed.
        assertTrue(talker.messages().stream().anyMatch(m -> m.contains("hello again")));
    }

    @Test
    void staffUtilitiesChangeThePlayer() {
        StandInServer server = TestServer.get();
        ZenithAPI api = Api.get();
        var essentials = api.getEssentialsAPI();
        StandInPlayer staff = join("ApiE_Staff", "10.72.3.1", "zenith.notifications.god");
        StandInPlayer target = join("ApiE_Target", "10.72.3.2");
        UUID id = target.getUniqueId();

        assertTrue(join(essentials.setGodMode(id, null, true)));
        assertTrue(target.isInvulnerable());
        assertTrue(join(essentials.isGodMode("ApiE_Target")));
        TestServer.awaitMessage(staff, "ApiE_Target");
        assertTrue(join(essentials.setGodMode(id, null, false)));
        // Both the player's flag and the API's view must be off after god mode is turned off.
        assertFalse(target.isInvulnerable() || join(essentials.isGodMode(id)));

        assertTrue(join(essentials.setFlyMode("ApiE_Target", null, true)));
        assertTrue(target.getAllowFlight());
        assertTrue(join(essentials.isFlying(id)));
        assertTrue(join(essentials.setFlyMode(id, null, false)));
        assertFalse(target.getAllowFlight());

        // Health, food and the item in slot 3 are changed on the main thread first, so heal, feed
        // and clear each have something to undo; each effect is then polled with TestServer.await,
        // not read once.
        server.runOnMain(() -> {
            target.setHealth(3);
            target.setFoodLevel(2);
            target.getInventory().setItem(3, new ItemStack(Material.BOOK));
        });
        assertTrue(join(essentials.heal(id, null)));
        // Full health is compared with the MAX_HEALTH attribute rather than a fixed 20, and food
        // is expected back at 20.
        TestServer.await("the heal", () -> target.getHealth() == target.getAttribute(Attribute.MAX_HEALTH).getValue());
        server.runOnMain(() -> target.setFoodLevel(2));
        assertTrue(join(essentials.feed("ApiE_Target", null)));
        TestServer.await("the feed", () -> target.getFoodLevel() == 20);
        assertTrue(join(essentials.clearInventory(id, staff.getUniqueId())));
        TestServer.await("the clear", () -> target.getInventory().getItem(3) == null);

        // The players are moved before each teleport, so that only the teleport itself can make
        // the two X coordinates equal.
        server.move("ApiE_Staff");
        assertTrue(join(essentials.teleport(id, staff.getUniqueId(), null)));
        TestServer.await("the teleport", () -> target.getLocation().getX() == staff.getLocation().getX());
        server.move("ApiE_Target");
        server.move("ApiE_Target");
        assertTrue(join(essentials.teleportHere("ApiE_Target", "ApiE_Staff")));
        TestServer.await("the teleport here", () -> target.getLocation().getX() == staff.getLocation().getX());
        // Teleporting a player to themselves answers false.
        assertFalse(join(essentials.teleport(id, id, null)));
    }

    @Test
    void vanishedPlayerIsHiddenFromOthersUntilUnvanished() {
        ZenithAPI api = Api.get();
        StandInPlayer viewer = join("ApiV_Viewer", "10.72.4.1");
        StandInPlayer ghost = join("ApiV_Ghost", "10.72.4.2");
        UUID id = ghost.getUniqueId();
        try {
            assertTrue(join(api.getVanishAPI().vanish("ApiV_Ghost")));
            TestServer.await("the ghost hidden", () -> !viewer.canSee(ghost));
            assertTrue(join(api.getVanishAPI().isVanished(id)));
            assertTrue(join(api.getVanishAPI().getVanishedPlayers()).contains(id));
        } finally {
            // Unvanishing in finally keeps the ghost visible for later tests even when an
            // assertion fails.
            join(api.getVanishAPI().unvanish(id));
        }
        TestServer.await("the ghost shown", () -> viewer.canSee(ghost));
        assertFalse(join(api.getVanishAPI().isVanished("ApiV_Ghost")));
        assertTrue(join(api.getVanishAPI().toggleVanish(id)));
        assertTrue(join(api.getVanishAPI().isVanished(id)));
        // The second toggle undoes the first, so the player ends the test visible; a name that
        // never joined cannot be vanished.
        join(api.getVanishAPI().toggleVanish(id));
        assertFalse(join(api.getVanishAPI().vanish("ApiV_Nobody")));
    }
}
