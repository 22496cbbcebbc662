/*
 * Registers a "banlist" command that opens the shared ban list GUI for a player holding the list
 * permission, and sends a plain refusal to any sender that is not a player.
 */
package me.pelvirio.modules.ban.commands;

import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.modules.ban.gui.BanlistGUI;
import me.pelvirio.utils.ColorUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BanlistCommand extends Command {

    private final ZenithMod plugin;
    private final BanlistGUI gui;

    public BanlistCommand(ZenithMod plugin, BanlistGUI gui) {
        super("banlist");
        this.plugin = plugin;
        this.gui = gui;
        setDescription("Öffnet die Bannliste als GUI");
        setPermission("zenith.ban.list");
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Dieser Befehl kann nur von einem Spieler ausgeführt werden.");
            return true;
        }

        // The permission is checked here as well, so a player without it gets a colored message
        // instead of the GUI.
        if (!player.hasPermission("zenith.ban.list")) {
            player.sendMessage(color("&#FF5555Du hast keine Berechtigung für diesen Befehl!"));
            return true;
        }

        gui.open(player);
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // execute ignores its arguments, so no completions are offered for any position.
        return List.of();
    }

    /**
     * Runs the text through ColorUtils.colorize, then parses the result as legacy section-coded
     * text into an Adventure component.
     */
    private Component color(String text) {
        return LegacyComponentSerializer.legacySection()
                .deserialize(ColorUtils.colorize(text));
    }
}
