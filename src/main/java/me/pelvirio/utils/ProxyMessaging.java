/*
 * Tells a proxy to ban or kick a player by sending a plugin message on the "zenith:ban" channel.
 * Plugin messages travel over a player's connection, so each method uses the target player as the
 * carrier if online, or else any online player. When no one is online, the message is dropped with
 * a debug log. Bans are sent only when the ban module's network-wide setting is on, while kicks
 * are sent without that check.
 */
package me.pelvirio.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

import me.pelvirio.ZenithMod;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ProxyMessaging {
    
    /**
     * Each payload starts with one of these subchannel names, so the receiving side can tell ban,
     * IP ban and kick messages apart on the shared channel.
     */
    private static final String CHANNEL = "zenith:ban";
    private static final String SUBCHANNEL_BAN = "BanPlayer";
    private static final String SUBCHANNEL_IP_BAN = "BanIP";
    private static final String SUBCHANNEL_KICK = "KickPlayer";
    /**
     * Payload is three writeUTF strings: subchannel (BanIP when isIpBan, else BanPlayer), UUID
     * text, then name. Each writeUTF is a 2-byte length followed by modified UTF-8 bytes.
     */
    public static void sendBanMessage(ZenithMod plugin, UUID playerUuid, String playerName, boolean isIpBan) {
        // A missing module or config means nothing is sent, not an error.
        if (plugin.getBanModule() == null || plugin.getBanModule().getConfig() == null) {
            return;
        }
        
        if (!plugin.getBanModule().getConfig().isNetworkWideEnabled()) {
            return;
        }
        
        Player player = null;
        
        Player bannedPlayer = Bukkit.getPlayer(playerUuid);
        if (bannedPlayer != null && bannedPlayer.isOnline()) {
            player = bannedPlayer;
        } else {
            // Takes only the first player the collection yields; which player that is depends on
            // the collection's iteration order.
            for (Player p : Bukkit.getOnlinePlayers()) {
                player = p;
                break;
            }
        }
        
        if (player == null) {
            ZenithLogger.getInstance().debug("No players online to send ban message to proxy for: " + playerName);
            return;
        }
        
        // A string whose encoded form exceeds 65535 bytes makes writeUTF throw
        // UTFDataFormatException, an IOException, so the message is logged as failed and not sent.
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            
            if (isIpBan) {
                out.writeUTF(SUBCHANNEL_IP_BAN);
            } else {
                out.writeUTF(SUBCHANNEL_BAN);
            }
            out.writeUTF(playerUuid.toString());
            out.writeUTF(playerName);
            
            player.sendPluginMessage(plugin, CHANNEL, byteOut.toByteArray());
            ZenithLogger.getInstance().info("Sent ban message to proxy for player: " + playerName + 
                " (UUID: " + playerUuid + ", IP Ban: " + isIpBan + ", Messenger: " + player.getName() + ")");
        } catch (IOException e) {
            ZenithLogger.getInstance().error("Failed to send ban message to proxy", e);
        }
    }
    
    /**
     * Payload is KickPlayer, UUID text, name, reason and staff name as writeUTF strings, then
     * caseId as a 4-byte big-endian int; the receiver has to read the fields in this order.
     */
    public static void sendKickMessage(ZenithMod plugin, UUID playerUuid, String playerName, String reason, String staffName, int caseId) {
        Player player = null;
        
        Player kickedPlayer = Bukkit.getPlayer(playerUuid);
        if (kickedPlayer != null && kickedPlayer.isOnline()) {
            player = kickedPlayer;
        } else {
            for (Player p : Bukkit.getOnlinePlayers()) {
                player = p;
                break;
            }
        }
        
        if (player == null) {
            ZenithLogger.getInstance().debug("No players online to send kick message to proxy for: " + playerName);
            return;
        }
        
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            
            out.writeUTF(SUBCHANNEL_KICK);
            out.writeUTF(playerUuid.toString());
            out.writeUTF(playerName);
            // Nulls are replaced because writeUTF cannot encode a null string and would throw.
            out.writeUTF(reason != null ? reason : "No reason provided");
            out.writeUTF(staffName != null ? staffName : "Console");
            out.writeInt(caseId);
            
            player.sendPluginMessage(plugin, CHANNEL, byteOut.toByteArray());
            ZenithLogger.getInstance().info("Sent kick message to proxy for player: " + playerName + 
                " (UUID: " + playerUuid + ", Messenger: " + player.getName() + ")");
        } catch (IOException e) {
            ZenithLogger.getInstance().error("Failed to send kick message to proxy", e);
        }
    }
}
