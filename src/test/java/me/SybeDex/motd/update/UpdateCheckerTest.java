/*
 * Checks that UpdateChecker.isNewer compares dotted parts as numbers: 4.10 beats 4.9, 1.0 and 1
 * count as equal, a leading v is ignored, and a dash suffix is dropped, so 2.0-SNAPSHOT is newer
 * than 1.3-hotfix but not than 2.0.
 */
package me.SybeDex.motd.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateCheckerTest {

    @Test
    void isNewerReadsTheNumbers() {
        assertTrue(UpdateChecker.isNewer("4.10", "4.9"));
        assertFalse(UpdateChecker.isNewer("4.9", "4.10"));
        assertFalse(UpdateChecker.isNewer("1.0", "1"));
        assertFalse(UpdateChecker.isNewer("1", "1.0"));
        assertTrue(UpdateChecker.isNewer("v1.2.1", "1.2.0"));
        assertFalse(UpdateChecker.isNewer("v1.2.0", "1.2"));
        assertTrue(UpdateChecker.isNewer("2.0-SNAPSHOT", "1.3-hotfix"));
        assertFalse(UpdateChecker.isNewer("2.0-SNAPSHOT", "2.0"));
    }
}
