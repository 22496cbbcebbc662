/*
 * Turns a player's client brand string into a readable label and flags text that contains a known
 * cheat-client name. Raw brands are cached in a static map keyed by player name. detectClient
 * checks the cache first, then getClientBrand, which reads the brand by reflection on the player's
 * server handle and falls back to "client_brand" metadata. Every non-empty brand found is stored
 * through setPlayerBrand. parseClientBrand and detectCheatStatus are both pure case-insensitive
 * substring checks over fixed lists.
 */
package me.pelvirio.utils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public class ClientDetector {

    /**
     * Keyed by player name, not UUID, and nothing in this class removes entries, so a brand stays
     * cached until another one is stored under the same name.
     */
    private static final Map<String, String> playerBrands = new HashMap<>();

    /**
     * Any exception, like a missing brand, yields "Vanilla Minecraft", so callers cannot tell an
     * unknown client from a failed lookup.
     */
    public static String detectClient(Player player) {
        try {
            String storedBrand = playerBrands.get(player.getName());
            if (storedBrand != null && !storedBrand.isEmpty()) {
                return parseClientBrand(storedBrand);
            }

            String clientBrand = getClientBrand(player);
            if (clientBrand != null && !clientBrand.isEmpty()) {
                return parseClientBrand(clientBrand);
            }

            return "Vanilla Minecraft";

        } catch (Exception e) {
            return "Vanilla Minecraft";
        }
    }

    /**
     * Null or empty brands are ignored, so a cached brand can only be replaced, never cleared;
     * storing a second brand under the same name overwrites the first.
     */
    public static void setPlayerBrand(String playerName, String brand) {
        if (brand != null && !brand.isEmpty()) {
            playerBrands.put(playerName, brand);
        }
    }

    /**
     * Returns the raw cached brand, or null, without doing any lookup.
     */
    public static String getPlayerBrand(String playerName) {
        return playerBrands.get(playerName);
    }

    public static String detectCheatStatus(String clientInfo) {
        if (clientInfo == null) {
            return "";
        }

        // Matching is case-insensitive and by substring, so any text containing a listed name is
        // flagged. "Kami Blue" from parseClientBrand matches "kami", for example.
        String lowerClient = clientInfo.toLowerCase();

        String[] cheatClients = {
            "impact",
            "wurst",
            "meteor",
            "konas",
            "aristois",
            "bleach",
            "kami",
            "future",
            "sigma",
            "phobos",
            "rusherhack",
            "salhack",
            "inertia",
            "lambda",
            "seppuku",
            "",
            "gamesense",
            "exodus",
            "novoline",
            "azura",
            "liquidbounce",
            "skidder",
            "weepcraft"
        };

        for (String cheatClient : cheatClients) {
            if (lowerClient.contains(cheatClient)) {
                return "&#FF5555[⚠ CHEAT CLIENT]";
            }
        }

        return "";
    }

    private static String getClientBrand(Player player) {
        try {
            // Walks getHandle(), then the public "connection" field, then getClientBrand() by
            // reflection. If any step is missing or fails, control jumps to the metadata fallback.
            Object handle = player.getClass().getMethod("getHandle").invoke(player);

            Object connection = handle.getClass().getField("connection").get(handle);

            Method getClientBrandMethod = connection.getClass().getMethod("getClientBrand");
            String brand = (String) getClientBrandMethod.invoke(connection);

            // An empty brand from reflection returns null straight away; the metadata fallback
            // runs only when reflection throws.
            if (brand == null || brand.isEmpty()) {
                return null;
            }
            setPlayerBrand(player.getName(), brand);
            return brand;
        } catch (Exception e) {
            // Reflection failed, fall back to metadata
            try {
                // get(0) throws when no "client_brand" metadata is set, and the inner catch turns
                // that into the final null.
                String brand = player.getMetadata("client_brand").get(0).asString();
                if (brand != null && !brand.isEmpty()) {
                    setPlayerBrand(player.getName(), brand);
                    return brand;
                }
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    private static String parseClientBrand(String brand) {
        if (brand == null) {
            return "Unknown Client";
        }

        String lowerBrand = brand.toLowerCase();

        // Order matters here. "fabric" is tested first with nested mod checks, so "fabric sodium"
        // becomes "Sodium (Fabric)". A brand containing both "forge" and "optifine" becomes "Forge
        // Client", because the first match returns.
        if (lowerBrand.contains("fabric")) {
            if (lowerBrand.contains("feather")) {
                return "Feather Client (Fabric)";
            }
            if (lowerBrand.contains("iris")) {
                return "Iris Shaders (Fabric)";
            }
            if (lowerBrand.contains("sodium")) {
                return "Sodium (Fabric)";
            }
            if (lowerBrand.contains("lithium")) {
                return "Lithium (Fabric)";
            }
            if (lowerBrand.contains("phosphor")) {
                return "Phosphor (Fabric)";
            }
            return "Fabric Client";
        }

        if (lowerBrand.contains("forge")) {
            return "Forge Client";
        }

        if (lowerBrand.contains("quilt")) {
            return "Quilt Client";
        }

        if (lowerBrand.contains("optifine")) {
            return "OptiFine";
        }

        if (lowerBrand.contains("lunar")) {
            return "Lunar Client";
        }

        if (lowerBrand.contains("badlion")) {
            return "Badlion Client";
        }

        if (lowerBrand.contains("labymod")) {
            return "LabyMod";
        }

        if (lowerBrand.contains("impact")) {
            return "Impact Client";
        }

        if (lowerBrand.contains("wurst")) {
            return "Wurst Client";
        }

        if (lowerBrand.contains("meteor")) {
            return "Meteor Client";
        }

        if (lowerBrand.contains("konas")) {
            return "Konas Client";
        }

        if (lowerBrand.contains("aristois")) {
            return "Aristois Client";
        }

        if (lowerBrand.contains("bleach")) {
            return "BleachHack";
        }

        if (lowerBrand.contains("kami")) {
            return "Kami Blue";
        }

        if (lowerBrand.contains("future")) {
            return "Future Client";
        }

        // Only an exact "vanilla" or "minecraft" counts; "vanilla-x" falls through to the custom
        // label.
        if (lowerBrand.equals("vanilla") || lowerBrand.equals("minecraft")) {
            return "Vanilla Minecraft";
        }

        // Keeps the brand's original casing inside the label.
        return "Custom Client (" + brand + ")";
    }

    /**
     * Checks the "mod_" metadata keys in a fixed order, and the first hit wins. Any exception
     * yields "Unknown Client" rather than the vanilla label.
     */
    private static String detectClientFallback(Player player) {
        try {
            if (hasMod(player, "fabric")) {
                return "Fabric Client";
            }
            if (hasMod(player, "forge")) {
                return "Forge Client";
            }
            if (hasMod(player, "quilt")) {
                return "Quilt Client";
            }
            if (hasMod(player, "optifine")) {
                return "OptiFine";
            }

            return "Vanilla Minecraft";

        } catch (Exception e) {
            return "Unknown Client";
        }
    }

    private static boolean hasMod(Player player, String modName) {
        try {
            // True when at least one metadata value is set under the key; any exception reads as
            // the mod being absent.
            return player.getMetadata("mod_" + modName).size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getFormattedClientInfo(Player player) {
        String client = detectClient(player);
        return "" + player.getName() + "" + client;
    }
}
