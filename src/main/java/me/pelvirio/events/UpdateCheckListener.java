/*
 * On each join by a player with the update-notify permission, runs the update checker. If the
 * checker reports a remote version newer than the plugin's own, it sends that player a clickable
 * notice. The check is asynchronous: its callback hops back to the main thread through the
 * scheduler before messaging, and a null remote version is treated as no update.
 */
package me.pelvirio.events;

import me.pelvirio.ZenithMod;
import me.pelvirio.utils.UpdateChecker;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class UpdateCheckListener implements Listener {
    
    private final ZenithMod plugin;
    private final UpdateChecker updateChecker;
    
    public UpdateCheckListener(ZenithMod plugin, UpdateChecker updateChecker) {
        this.plugin = plugin;
        this.updateChecker = updateChecker;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!event.getPlayer().hasPermission("zenith.update.notify")) return;
        
        // The current version comes from the plugin's metadata and is compared through
        // isNewerVersion, so the ordering rules belong to the checker.
        String currentVersion = plugin.getPluginMeta().getVersion();
        updateChecker.checkForUpdate().thenAccept(remoteVersion -> {
            if (remoteVersion != null && updateChecker.isNewerVersion(remoteVersion, currentVersion)) {
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    sendUpdateNotification(event.getPlayer());
                });
            }
        });
    }
    
    private void sendUpdateNotification(Player player) {
        // The notice is a single component whose bold green word opens the project's versions page
        // when clicked.
        Component message = Component.text()
            .append(Component.text("\u26a0 ", NamedTextColor.YELLOW))
            .append(Component.text("A new version of ", NamedTextColor.GRAY))
            .append(Component.text("Zenith-Mod ", NamedTextColor.AQUA))
            .append(Component.text("is available! ", NamedTextColor.GRAY))
            .append(Component.text("Download on ", NamedTextColor.GRAY))
            .append(Component.text("Modrinth", NamedTextColor.GREEN).decoration(TextDecoration.BOLD, true)
                .clickEvent(ClickEvent.clickEvent(ClickEvent.Action.OPEN_URL, "https://modrinth.com/plugin/z-mod/versions")))
            .build();
            
        player.sendMessage(message);
    }
}
