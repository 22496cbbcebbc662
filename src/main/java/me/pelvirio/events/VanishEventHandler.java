package me.pelvirio.events;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.vanish.VanishConfig;
import me.pelvirio.modules.vanish.VanishModule;
import me.pelvirio.utils.ZenithLogger;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Applies the vanish.yml protection switches to vanished players: no item pickup, no block
 * interaction or breaking, no damage taken or dealt, and no mob targeting, each by its own flag.
 * Vanished players holding zenith.vanish.bypass are left alone.
 * Hiding, effects and join/quit messages are done by VanishModule and the join/quit handlers.
 */
public class VanishEventHandler implements Listener {

    private final ZenithMod plugin;
    private final ZenithLogger logger;

    public VanishEventHandler(ZenithMod plugin) {
        this.plugin = plugin;
        this.logger = ZenithLogger.getInstance();
    }

    /**
     * The module is looked up on every event, so a reload of its settings is seen at once.
     * Returns null when vanish is absent or disabled, so every handler then does nothing.
     */
    private VanishConfig getActiveConfig() {
        VanishModule vanishModule = plugin.getVanishModule();
        if (vanishModule == null || !vanishModule.isEnabled()) {
            return null;
        }
        return vanishModule.getConfig();
    }

    /**
     * True only for a player entity that is currently vanished and lacks the bypass permission.
     */
    private boolean isVanishedPlayer(Entity entity) {
        return entity instanceof Player player && plugin.getVanishModule().isVanished(player)
                && !player.hasPermission(plugin.getVanishModule().getConfig().getBypassPermission());
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onItemPickup(EntityPickupItemEvent event) {
        VanishConfig config = getActiveConfig();
        if (config == null || !config.isPreventItemPickup()) {
            return;
        }

        if (isVanishedPlayer(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * Every interaction of a vanished player is cancelled, including clicks on air.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        VanishConfig config = getActiveConfig();
        if (config == null || !config.isPreventBlockInteraction()) {
            return;
        }

        if (isVanishedPlayer(event.getPlayer())) {
            event.setCancelled(true);
            logger.debug("Blocked interaction by vanished player " + event.getPlayer().getName());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onBlockBreak(BlockBreakEvent event) {
        VanishConfig config = getActiveConfig();
        if (config == null || !config.isPreventBlockBreaking()) {
            return;
        }

        if (isVanishedPlayer(event.getPlayer())) {
            event.setCancelled(true);
            logger.debug("Blocked block breaking by vanished player " + event.getPlayer().getName());
        }
    }

    /**
     * Damage taken from any cause, attacks included.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageEvent event) {
        VanishConfig config = getActiveConfig();
        if (config == null || !config.isPreventDamage()) {
            return;
        }

        if (isVanishedPlayer(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    /**
     * Only direct hits count as dealt by the player; a projectile's damager is the projectile.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        VanishConfig config = getActiveConfig();
        if (config == null || !config.isPreventDealingDamage()) {
            return;
        }

        if (isVanishedPlayer(event.getDamager())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityTarget(EntityTargetEvent event) {
        VanishConfig config = getActiveConfig();
        if (config == null || !config.isPreventMobTargeting()) {
            return;
        }

        // The target is null when a mob drops its target; instanceof then fails.
        if (isVanishedPlayer(event.getTarget())) {
            event.setCancelled(true);
        }
    }
}
