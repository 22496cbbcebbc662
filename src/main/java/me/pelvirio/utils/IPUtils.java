/*
 * Resolves the address string for a player. When the proxy.enabled config flag is set, it first
 * reads the remote address from the server's internal network connection by reflection. Otherwise,
 * or if that fails, it falls back to Bukkit's player address and logs warnings when that address
 * looks like a local or container gateway. Failures give null inside the reflective helper and
 * "unknown" from the public methods.
 */
package me.pelvirio.utils;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import me.pelvirio.ZenithMod;

import org.bukkit.entity.Player;

public class IPUtils {
    
    /**
     * Gets the real IP address of a player, accounting for Velocity proxy forwarding
     */
    public static String getPlayerIp(ZenithMod plugin, Player player) {
        if (player == null) {
            return "unknown";
        }
        
        boolean proxyEnabled = plugin.getConfig().getBoolean("proxy.enabled", false);

        // The reflective result is used only when it is non-null and not "unknown"; getVelocityIp
        // returns null on any failure, so control drops through to player.getAddress().
        if (proxyEnabled) {
            String velocityIp = getVelocityIp(plugin, player);
            if (velocityIp != null && !velocityIp.equals("unknown")) {
                plugin.getLogger().warning("[IPUtils] Got Velocity IP: " + velocityIp + " for player: " + player.getName());
                return velocityIp;
            }
        }

        try {
            InetSocketAddress address = player.getAddress();
            if (address == null) {
                return "unknown";
            }

            // For an unresolved socket address getAddress() returns null and this call throws; the
            // catch below turns that into "unknown".
            String ip = address.getAddress().getHostAddress();
            String hostString = address.getHostString();
            
            // Any address starting with "172." triggers these warnings, which covers the listed
            // gateway as well; they are logs only, and the address is still returned below.
            if (proxyEnabled && (ip.equals("127.0.0.1") || ip.equals("172.18.0.1") || ip.equals("::1") || ip.startsWith("172."))) {
                plugin.getLogger().warning("[IPUtils] ⚠️ PROXY WARNING: Got Docker/Proxy IP instead of real client IP!");
                plugin.getLogger().warning("[IPUtils] IP: " + ip + " for player: " + player.getName());
                plugin.getLogger().warning("[IPUtils] This means Velocity forwarding is NOT working properly!");
                plugin.getLogger().warning("[IPUtils] Check paper-global.yml velocity section!");
            }

            // A host string containing ":" is an IPv6 literal, so the numeric form is kept; a host
            // string that differs from the numeric address and has no ":" is returned in its
            // place.
            if (hostString.equals(ip) || hostString.contains(":")) {
                return ip;
            } else {
                plugin.getLogger().warning("[IPUtils] Using HostString as real client IP: " + hostString);
                return hostString;
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to get IP for player " + player.getName() + ": " + e.getMessage());
            e.printStackTrace();
            return "unknown";
        }
    }

    /**
     * Walks handle, then public field "connection", then declared field "connection", then
     * getRemoteAddress(). getDeclaredMethod finds only methods declared on the runtime class
     * itself, and any missing member, access failure or non-InetSocketAddress result lands in the
     * catch and gives null.
     */
    private static String getVelocityIp(ZenithMod plugin, Player player) {
        try {
            Object handle = player.getClass().getDeclaredMethod("getHandle").invoke(player);
            Object playerConnection = handle.getClass().getField("connection").get(handle);
            Object networkManager = playerConnection.getClass().getDeclaredField("connection").get(playerConnection);
            
            Method getAddress = networkManager.getClass().getMethod("getRemoteAddress");
            InetSocketAddress socketAddress = (InetSocketAddress) getAddress.invoke(networkManager);
            
            if (socketAddress == null) {
                return null;
            }
            
            String realIp = socketAddress.getAddress().getHostAddress();
            plugin.getLogger().info("[IPUtils] Successfully got real IP from Velocity: " + realIp);
            return realIp;
        } catch (Exception e) {
            plugin.getLogger().info("[IPUtils] Could not get Velocity IP (this is normal if Velocity is not properly integrated)");
            return null;
        }
    }

    /**
     * Returns exactly what getPlayerIp returns for the same arguments.
     */
    public static String getPlayerIpFromJoin(ZenithMod plugin, Player player) {
        return getPlayerIp(plugin, player);
    }
}
