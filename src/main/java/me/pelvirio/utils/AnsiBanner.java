/*
 * Writes text to the Bukkit server console, one sendMessage call per line, with a prefix string
 * before each line or character and RESET appended at the end. The startup path begins in
 * printZenithModStartupBanner. It reads the version and authors from the plugin metadata and
 * builds the Java, OS and server-engine strings with the get…Info helpers. It reads license
 * details only when the plugin reports a valid license, then passes everything to the ten-argument
 * printZenithModBanner. Every member is static and no mutable state exists, so the methods can be
 * called in any order.
 */
package me.pelvirio.utils;

import java.util.List;

import me.pelvirio.ZenithMod;
import me.pelvirio.license.LicenseManager;
import me.pelvirio.license.LicenseResponse;

import org.bukkit.Bukkit;

public class AnsiBanner {
    
    private static final String RESET = "";
    private static final String RED = "";
    private static final String GREEN = "";
    private static final String YELLOW = "";
    private static final String BLUE = "";
    private static final String PURPLE = "";
    private static final String CYAN = "";
    private static final String WHITE = "";
    private static final String BRIGHT_RED = "";
    private static final String BRIGHT_GREEN = "";
    private static final String BRIGHT_YELLOW = "";
    private static final String BRIGHT_BLUE = "";
    private static final String BRIGHT_PURPLE = "";
    private static final String BRIGHT_CYAN = "";
    private static final String BRIGHT_WHITE = "";
    
    /**
     * Splits on "\n" only, so "\r\n" input leaves a trailing '\r' on each line. String.split also
     * drops trailing empty pieces, so "a\n\n" prints just one line, "a".
     */
    public static void printBanner(String banner, String color) {
        String[] lines = banner.split("\n");
        for (String line : lines) {
            Bukkit.getConsoleSender().sendMessage(color + line + RESET);
        }
    }
    
    public static void printRainbowBanner(String banner) {
        String[] lines = banner.split("\n");
        // Six prefixes are cycled through in order; colorIndex % colors.length wraps the seventh
        // non-space character back to colors[0].
        String[] colors = {"", "", "", "", "", ""};
        
        for (String line : lines) {
            StringBuilder coloredLine = new StringBuilder();
            // The index restarts on every line, so each line begins with colors[0] whatever the
            // previous line ended on.
            int colorIndex = 0;
            
            
            for (char c : line.toCharArray()) {
                // Spaces are copied bare and do not advance colorIndex, so "ab c" gives
                // a→colors[0], b→colors[1], c→colors[2].
                if (c == ' ') {
                    coloredLine.append(' ');
                } else {
                    coloredLine.append(colors[colorIndex % colors.length]).append(c);
                    colorIndex++;
                }
            }
            
            Bukkit.getConsoleSender().sendMessage(coloredLine.toString() + RESET);
        }
    }
    
    /**
     * Despite the name, this is a two-way split, not a blend: characters before the midpoint get
     * startColor and the rest get endColor, with the prefix repeated before every non-space
     * character.
     */
    public static void printGradientBanner(String banner, String startColor, String endColor) {
        String[] lines = banner.split("\n");
        
        for (String line : lines) {
            StringBuilder coloredLine = new StringBuilder();
            int length = line.length();
            
            for (int i = 0; i < length; i++) {
                char c = line.charAt(i);
                if (c == ' ') {
                    coloredLine.append(' ');
                } else {
                    
                    // The midpoint uses integer division and counts spaces as positions. For
                    // "abcde", length/2 is 2, so indices 0–1 take startColor and 2–4 take
                    // endColor.
                    if (i < length / 2) {
                        coloredLine.append(startColor).append(c);
                    } else {
                        coloredLine.append(endColor).append(c);
                    }
                }
            }
            
            Bukkit.getConsoleSender().sendMessage(coloredLine.toString() + RESET);
        }
    }
    
    public static void printTextBanner(String text, String color) {
        // The border is the border unit repeated text.length() + 4 times, so "Hi" gives six
        // repetitions. The text line itself is printed unpadded between the two borders.
        int length = text.length() + 4;
        String border = "".repeat(length);
        
        Bukkit.getConsoleSender().sendMessage(color + "" + border + RESET);
        Bukkit.getConsoleSender().sendMessage(color + "" + text + RESET);
        Bukkit.getConsoleSender().sendMessage(color + "" + border + RESET);
    }
    
    public static void printCenteredBanner(String text, String color, int width) {
        // Integer division rounds the left padding down: width 40 with an 11-character text gives
        // (40-11)/2 = 14 spaces. Only the left side is padded.
        int padding = (width - text.length()) / 2;
        // Math.max stops a negative count from reaching String.repeat, which would throw. A text
        // wider than width (50 in 40 gives -5) prints with no padding and is not truncated.
        String paddedText = " ".repeat(Math.max(0, padding)) + text;
        
        Bukkit.getConsoleSender().sendMessage(color + paddedText + RESET);
    }
    
    public static void printSeparator(String color, int length) {
        // String.repeat throws IllegalArgumentException for a negative length; a length of 0
        // prints only the prefix and RESET.
        String separator = "".repeat(length);
        Bukkit.getConsoleSender().sendMessage(color + separator + RESET);
    }
    
    public static void printBox(String text, String color) {
        String[] lines = text.split("\n");
        
        
        // The first pass finds the widest line so the second pass can right-pad every line to that
        // width. Because maxLength is the maximum, maxLength - line.length() below is never
        // negative.
        int maxLength = 0;
        for (String line : lines) {
            maxLength = Math.max(maxLength, line.length());
        }
        
        
        // Both borders repeat their unit maxLength + 2 times. For lines "ab" and "abcd", maxLength
        // is 4, the borders get 6 units and "ab" is padded with 2 spaces.
        String topBorder = "" + "".repeat(maxLength + 2) + "";
        String bottomBorder = "" + "".repeat(maxLength + 2) + "";
        
        Bukkit.getConsoleSender().sendMessage(color + topBorder + RESET);
        
        for (String line : lines) {
            String paddedLine = line + " ".repeat(maxLength - line.length());
            Bukkit.getConsoleSender().sendMessage(color + "" + paddedLine + RESET);
        }
        
        Bukkit.getConsoleSender().sendMessage(color + bottomBorder + RESET);
    }
    
    public static void printZenithModBanner(String version, String author, boolean isActive, 
                                          String javaInfo, String osInfo, String serverEngine) {
        
        // Passes null for license, Discord user, maintainer and donator, so every optional line in
        // the full banner is skipped.
        printZenithModBanner(version, author, isActive, javaInfo, osInfo, serverEngine, null, null, null, null);
    }
    
    public static void printZenithModBanner(String version, String author, boolean isActive, 
                                          String javaInfo, String osInfo, String serverEngine,
                                          String maskedLicense, String discordUser, String maintainer, String donator) {
        
        // Prints a fixed block first; version appears twice, on the fourth line and again after
        // serverEngine. isActive only chooses between two literals on the status line.
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("" + version + "");
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("" + 
                                            (isActive ? "" : "") + "");
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("" + javaInfo + "");
        Bukkit.getConsoleSender().sendMessage("" + osInfo + "");
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("" + serverEngine + "");
        Bukkit.getConsoleSender().sendMessage("" + version + "");
        Bukkit.getConsoleSender().sendMessage("");
        
        // The null checks differ: author prints when non-null even if empty, while maintainer and
        // donator also need to be non-empty.
        if (author != null) {
            Bukkit.getConsoleSender().sendMessage("" + author + "");
        }
        if (maintainer != null && !maintainer.isEmpty()) {
            Bukkit.getConsoleSender().sendMessage("" + maintainer + "");
        }
        if (donator != null && !donator.isEmpty()) {
            Bukkit.getConsoleSender().sendMessage("" + donator + "");
        }
        if (maskedLicense != null) {
            Bukkit.getConsoleSender().sendMessage("" + maskedLicense + "");
            // The Discord user line is nested under the license check, so it never prints without
            // a masked license, even if discordUser is set.
            if (discordUser != null) {
                Bukkit.getConsoleSender().sendMessage("" + discordUser + "");
            }
        }
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("");
    }
    
    public static String getServerEngineInfo() {
        // Returns the server name, a space, then the part of Bukkit.getVersion() that starts four
        // characters past the first marker and ends at the next end marker. When the first marker
        // is absent, the version part stays "" and the result ends with a bare space.
        String serverName = Bukkit.getName();
        String serverVersion = Bukkit.getVersion();
        
        String version = "";
        if (serverVersion.contains("")) {
            version = serverVersion.substring(serverVersion.indexOf("") + 4);
            version = version.substring(0, version.indexOf(""));
        }
        
        return serverName + " " + version;
    }
    
    public static String getJavaInfo() {
        // Joins two JVM system properties with literal separators; System.getProperty returns null
        // for an unset key, which concatenation renders as the text "null".
        return System.getProperty("") + "" +
               System.getProperty("") + "";
    }
    
    public static String getOSInfo() {
        // Joins three system properties the same way, with a space after the first and literal
        // separators around the others.
        return System.getProperty("") + " " +
               System.getProperty("") + "" +
               System.getProperty("") + "";
    }
    
    public static void printZenithModStartupBanner(ZenithMod plugin) {
        String version = plugin.getPluginMeta().getVersion();
        List<String> authors = plugin.getPluginMeta().getAuthors();
        // The first listed author is shown, or a literal when the list is empty; a second author,
        // if present, is reused as the maintainer line.
        String author = authors.isEmpty() ? "" : authors.get(0);
        
        String maintainer = authors.size() > 1 ? authors.get(1) : null;
        String donator = ""; 
        String javaInfo = getJavaInfo();
        String osInfo = getOSInfo();
        String serverEngine = getServerEngineInfo();
        
        String maskedLicense = null;
        String discordUser = null;
        // License data is read only for a valid license. Any exception from the lookup is
        // swallowed and leaves maskedLicense and discordUser null, so the banner still prints
        // without those lines.
        if (plugin.isLicenseValid()) {
            try {
                LicenseManager licenseManager = plugin.getLicenseManager();
                if (licenseManager != null) {
                    maskedLicense = licenseManager.getMaskedLicenseKey();
                    LicenseResponse licenseResponse = licenseManager.getLicenseResponse();
                    if (licenseResponse != null) {
                        discordUser = licenseResponse.getDiscordUsername();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        // isActive is always passed as true here, whatever the license result was.
        printZenithModBanner(version, author, true, javaInfo, osInfo, serverEngine, 
                           maskedLicense, discordUser, maintainer, donator);
    }
}
