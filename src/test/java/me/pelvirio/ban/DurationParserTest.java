/*
 * Checks DurationParser in both directions: parseDuration turns text into seconds, with 0 meaning
 * permanent, and formatDuration turns seconds back into words, after TestServer.get() has set up
 * the plugin.
 */
package me.pelvirio.ban;

import me.pelvirio.TestServer;
import me.pelvirio.utils.DurationParser;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DurationParserTest {

    @BeforeAll
    static void start() {
        TestServer.get();
    }

    @Test
    void parsesUnitsKeywordsAndBareSeconds() {
        assertEquals(45, DurationParser.parseDuration("45s"));
        assertEquals(1800, DurationParser.parseDuration("30m"));
        assertEquals(7200, DurationParser.parseDuration("2h"));
        assertEquals(86400, DurationParser.parseDuration("1d"));
        // Units add up: 1w2d is 7 × 86400 + 2 × 86400 = 777600 seconds, and 1M counts as 30 days,
        // 2592000.
        assertEquals(777600, DurationParser.parseDuration("1w2d"));
        assertEquals(2592000, DurationParser.parseDuration("1M"));
        assertEquals(90, DurationParser.parseDuration("90"));
        for (String permanent : new String[] {"permanent", "perm", "forever", "PERM", "0"}) {
            assertEquals(0, DurationParser.parseDuration(permanent), permanent);
        }
        // A bare 0 is permanent but 0h is rejected, and the permanent words match without regard
        // to case.
        for (String bad : new String[] {"soon", "0h", "", "1x"}) {
            assertThrows(IllegalArgumentException.class, () -> DurationParser.parseDuration(bad), bad);
        }
    }

    @Test
    void formatsWhatIsLeftAfterEachLargerUnit() {
        assertEquals("Permanent", DurationParser.formatDuration(0));
        // 90061 is 1 day, 1 hour, 1 minute and 1 second, yet only the day and hour are shown; 3599
        // likewise drops its 59 seconds.
        assertEquals("1 day, 1 hour", DurationParser.formatDuration(90061));
        assertEquals("59 minutes", DurationParser.formatDuration(3599));
        assertEquals("1 week", DurationParser.formatDuration(604800));
        assertEquals("1 month, 1 day", DurationParser.formatDuration(31 * 86400));
        // 77 days split into 2 months of 30 days, then 2 weeks, then 3 days, each unit taking what
        // the larger ones leave.
        assertEquals("2 months, 2 weeks, 3 days", DurationParser.formatDuration(77 * 86400));
        assertEquals("30 seconds", DurationParser.formatDuration(30));
    }
}
