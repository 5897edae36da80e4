/*
 * Unit tests for Countdown: parsing unit durations to seconds, parsing date or date-time targets,
 * seconds left until a target, and filling a placeholder pattern from a number of seconds.
 */
package me.SybeDex.motd.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class CountdownTest {

    @Test
    void durations() {
        // 2h30m is 2 × 3600 + 30 × 60 = 9000 seconds.
        assertEquals(9000, Countdown.parseDuration("2h30m"));
        assertEquals(90, Countdown.parseDuration("1m30")); // a trailing number counts as seconds
        // Upper-case units and surrounding spaces are accepted: 1W 1d is 604800 + 86400 = 691200.
        assertEquals(691_200, Countdown.parseDuration(" 1W 1d "));
        // A unit without a number, an unknown unit, an empty string and null all return
        // Long.MIN_VALUE as the invalid marker.
        for (String invalid : new String[] {"h5", "2x", "", null}) {
            assertEquals(Long.MIN_VALUE, Countdown.parseDuration(invalid), invalid);
        }
    }

    @Test
    void targets() {
        assertEquals(LocalDateTime.of(2030, 5, 6, 0, 0), Countdown.parse("2030-05-06"));
        assertEquals(LocalDateTime.of(2030, 5, 6, 7, 8), Countdown.parse("2030-05-06 07:08"));
        assertEquals(LocalDateTime.of(2030, 5, 6, 7, 8, 9), Countdown.parse("2030-05-06T07:08:09"));
        assertNull(Countdown.parse("2030-13-01"));
        assertNull(Countdown.parse("morgen"));
        // A target in the past gives 0 rather than a negative count, while an unparsable target
        // gives Long.MIN_VALUE.
        assertEquals(0, Countdown.secondsLeft("2000-01-01"));
        assertEquals(Long.MIN_VALUE, Countdown.secondsLeft("morgen"));
    }

    @Test
    void format() {
        // 90061 seconds is 1 day (86400) + 1 hour (3600) + 1 minute (60) + 1 second; the "2"
        // variants pad to two digits.
        assertEquals("1 01:01", Countdown.format(90_061, "%tage% %stunden2%:%minuten2%"));
        // units missing from the pattern stay in the next smaller one
        assertEquals("1501m 1s", Countdown.format(90_061, "%minuten%m %sekunden%s"));
        // 700000 is 1 week (604800) plus 95200 seconds, which holds 1 full day, shown padded as
        // "01"; the remaining 8800 seconds have no unit in the pattern and are not shown.
        assertEquals("1w 01d", Countdown.format(700_000, "%wochen%w %tage2%d"));
    }
}
