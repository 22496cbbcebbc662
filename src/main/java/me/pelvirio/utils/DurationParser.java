/*
 * Turns a text duration into a count of seconds and back into a readable phrase, with 0 seconds
 * marking a permanent duration in both directions. parseDuration accepts the words permanent, perm
 * or forever, a bare number of seconds, or number-unit pairs. formatDuration reverses this using
 * months of 30 days. isValidDuration reports whether parseDuration would accept a string.
 */
package me.pelvirio.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationParser {

    /**
     * Runs when the class is first loaded and calls getInstance, which throws before
     * ZenithLogger.initialize, so nothing may touch this class until the logger is set up.
     */
    private static final ZenithLogger logger = ZenithLogger.getInstance();
    /**
     * Each match is one run of digits followed by one unit letter; find() skips any text between
     * matches, so "1h junk" still counts as 3600 seconds.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d+)([Mwdhms])");

    /**
     * Returns seconds, with 0 meaning permanent; pairs add up, so "1d12h" gives 86400 + 43200 =
     * 129600.
     */
    public static long parseDuration(String durationString) {
        if (durationString == null || durationString.trim().isEmpty()) {
            throw new IllegalArgumentException("Duration string cannot be null or empty");
        }

        String duration = durationString.trim().toLowerCase();
        
        if (duration.equals("permanent") || duration.equals("perm") || duration.equals("forever")) {
            return 0;
        }

        // A bare number is taken as seconds as it stands, so "0" yields 0, the permanent marker,
        // instead of the exception that "0s" gets below.
        if (duration.matches("\\d+")) {
            long value = Long.parseLong(duration);
            return value == 0 ? 0 : value;
        }

        long totalSeconds = 0;
        // Units are case-sensitive ("M" = months, "m" = minutes), so match against the original casing
        Matcher matcher = DURATION_PATTERN.matcher(durationString.trim());

        while (matcher.find()) {
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2);

            switch (unit) {
                case "s":
                    totalSeconds += value;
                    break;
                case "m":
                    totalSeconds += value * 60;
                    break;
                case "h":
                    totalSeconds += value * 3600;
                    break;
                case "d":
                    totalSeconds += value * 86400;
                    break;
                case "w":
                    totalSeconds += value * 604800;
                    break;
                case "M":
                    // A month is fixed at 30 days (30 × 86400).
                    totalSeconds += value * 2592000;
                    break;
                // Unreachable in practice, because the pattern only captures the six unit letters
                // above.
                default:
                    break;
            }
        }

        // Zero here means no pair matched or every pair had value 0, as with "0s" or "abc".
        if (totalSeconds == 0) {
            throw new IllegalArgumentException("Invalid duration format: " + durationString);
        }

        return totalSeconds;
    }

    /**
     * Seconds are shown only under a minute, and minutes only when the day count is 0. For example,
     * 90061 gives "1 day, 1 hour", and 30 gives "30 seconds".
     */
    public static String formatDuration(long seconds) {
        if (seconds == 0) {
            return "Permanent";
        }

        // Months and weeks use the 30-day and 7-day sizes; both are whole days, so hours and
        // minutes can come straight from seconds modulo 86400 and 3600. For 1814400 this gives 0
        // months and 3 weeks, shown as "3 weeks".
        long months = seconds / 2592000;
        long weeks = (seconds % 2592000) / 604800;
        long days = (seconds % 2592000 % 604800) / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;

        StringBuilder result = new StringBuilder();
        
        if (months > 0) {
            result.append(months).append(" month").append(months != 1 ? "s" : "");
        }
        if (weeks > 0) {
            if (result.length() > 0) result.append(", ");
            result.append(weeks).append(" week").append(weeks != 1 ? "s" : "");
        }
        if (days > 0) {
            if (result.length() > 0) result.append(", ");
            result.append(days).append(" day").append(days != 1 ? "s" : "");
        }
        if (hours > 0) {
            if (result.length() > 0) result.append(", ");
            result.append(hours).append(" hour").append(hours != 1 ? "s" : "");
        }
        if (minutes > 0 && days == 0) {
            if (result.length() > 0) result.append(", ");
            result.append(minutes).append(" minute").append(minutes != 1 ? "s" : "");
        }
        // Under a minute: the seconds, when nothing larger is left
        if (result.length() == 0) {
            // Negative input never passes the > 0 checks above, so it lands here as a raw count:
            // -90000 gives "-90000 seconds".
            result.append(seconds).append(" second").append(seconds != 1 ? "s" : "");
        }

        return result.toString();
    }

    /**
     * A digit run too long for a long makes Long.parseLong throw NumberFormatException, which
     * extends IllegalArgumentException, so it is reported as false here too.
     */
    public static boolean isValidDuration(String durationString) {
        try {
            parseDuration(durationString);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
