package me.pelvirio.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the colour codes that messages use ("&#RRGGBB" hex and "&0-9a-fk-or" legacy) into section
 * sign codes, strips them, or turns them into ANSI escapes for the console. Every method accepts
 * null and then returns an empty string.
 */
public class ColorUtils {

    /**
     * "&#FF5555" or "§#FF5555".
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("[&§]#([0-9A-Fa-f]{6})");

    /**
     * The repeated form "§x§f§f§5§5§5§5" that colorize produces, also accepted with "&".
     */
    private static final Pattern REPEATED_HEX_PATTERN = Pattern.compile("[&§][xX]((?:[&§][0-9A-Fa-f]){6})");

    private static final Pattern LEGACY_PATTERN = Pattern.compile("[&§]([0-9a-fk-orA-FK-OR])");

    private static final Pattern AMPERSAND_LEGACY_PATTERN = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    /**
     * One pattern for all three forms, used by toAnsi so codes are converted in text order.
     */
    private static final Pattern ANY_CODE_PATTERN = Pattern.compile(
            HEX_PATTERN.pattern() + "|" + REPEATED_HEX_PATTERN.pattern() + "|" + LEGACY_PATTERN.pattern());

    /**
     * Minecraft's RGB values for the legacy colours 0-9 and a-f, in that order.
     */
    private static final int[] LEGACY_RGB = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private static final String ANSI_RESET = "\u001B[0m";

    /**
     * Example: "&#FF5555Hi &lthere" gives "§x§f§f§5§5§5§5Hi §lthere". Section sign codes and
     * {placeholders} are left as they are, and an "&" that starts no code stays text.
     */
    public static String colorize(String text) {
        if (text == null) {
            return "";
        }

        // The same markers that MuteConfig.getMessage maps, for configs that leave them in.
        String result = replaceMarkers(text);

        Matcher hexMatcher = HEX_PATTERN.matcher(result);
        StringBuilder builder = new StringBuilder();
        while (hexMatcher.find()) {
            hexMatcher.appendReplacement(builder, Matcher.quoteReplacement(sectionHex(hexMatcher.group(1))));
        }
        hexMatcher.appendTail(builder);

        // "&x&f&f&5&5&5&5" is written with section signs as well; text already so is unchanged.
        Matcher repeatedMatcher = REPEATED_HEX_PATTERN.matcher(builder.toString());
        builder = new StringBuilder();
        while (repeatedMatcher.find()) {
            String hex = repeatedMatcher.group(1).replaceAll("[&§]", "");
            repeatedMatcher.appendReplacement(builder, Matcher.quoteReplacement(sectionHex(hex)));
        }
        repeatedMatcher.appendTail(builder);

        Matcher legacyMatcher = AMPERSAND_LEGACY_PATTERN.matcher(builder.toString());
        StringBuilder colored = new StringBuilder();
        while (legacyMatcher.find()) {
            legacyMatcher.appendReplacement(colored, Matcher.quoteReplacement("§" + legacyMatcher.group(1).toLowerCase()));
        }
        legacyMatcher.appendTail(colored);

        return colored.toString();
    }

    /**
     * Removes hex, repeated hex and legacy codes, with "&" or "§", and the %smcaps%/%smreset%
     * markers, so the result can be compared as plain text.
     */
    public static String stripColors(String text) {
        if (text == null) {
            return "";
        }

        String result = text.replace("%smcaps%", "").replace("%smreset%", "");
        result = HEX_PATTERN.matcher(result).replaceAll("");
        result = REPEATED_HEX_PATTERN.matcher(result).replaceAll("");
        result = LEGACY_PATTERN.matcher(result).replaceAll("");
        return result;
    }

    /**
     * Replaces every code with its ANSI escape for the console: colours as 24-bit foreground
     * colours, formats as bold, italic and so on. A colour resets earlier formats first, as it does
     * in game. The caller ends the line with resetAnsi().
     */
    public static String toAnsi(String text) {
        if (text == null) {
            return "";
        }

        Matcher matcher = ANY_CODE_PATTERN.matcher(replaceMarkers(text));
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            String ansi;
            if (matcher.group(1) != null) {
                ansi = ansiColor(Integer.parseInt(matcher.group(1), 16));
            } else if (matcher.group(2) != null) {
                ansi = ansiColor(Integer.parseInt(matcher.group(2).replaceAll("[&§]", ""), 16));
            } else {
                ansi = ansiLegacy(Character.toLowerCase(matcher.group(3).charAt(0)));
            }
            matcher.appendReplacement(builder, Matcher.quoteReplacement(ansi));
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    public static String resetAnsi() {
        return ANSI_RESET;
    }

    private static String replaceMarkers(String text) {
        return text.replace("%smcaps%", "§l").replace("%smreset%", "§r");
    }

    /**
     * "FF5555" gives "§x§f§f§5§5§5§5", the form Bukkit and the legacy serializer read as hex.
     */
    private static String sectionHex(String hex) {
        StringBuilder builder = new StringBuilder("§x");
        for (char c : hex.toLowerCase().toCharArray()) {
            builder.append('§').append(c);
        }
        return builder.toString();
    }

    private static String ansiColor(int rgb) {
        return "\u001B[0;38;2;" + ((rgb >> 16) & 0xFF) + ";" + ((rgb >> 8) & 0xFF) + ";" + (rgb & 0xFF) + "m";
    }

    private static String ansiLegacy(char code) {
        int colorIndex = "0123456789abcdef".indexOf(code);
        if (colorIndex >= 0) {
            return ansiColor(LEGACY_RGB[colorIndex]);
        }
        switch (code) {
            case 'k':
                return "\u001B[5m";
            case 'l':
                return "\u001B[1m";
            case 'm':
                return "\u001B[9m";
            case 'n':
                return "\u001B[4m";
            case 'o':
                return "\u001B[3m";
            default:
                return ANSI_RESET;
        }
    }
}
