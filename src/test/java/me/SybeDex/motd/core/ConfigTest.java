/*
 * Unit tests for Config.load reading YAML text: dotted path lookup, listing keys, number and flag
 * conversion with defaults, text lists, and rejection of a key that appears twice.
 */
package me.SybeDex.motd.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigTest {

    @Test
    void pathsFlagsNumbersLists() {
        Config config = Config.load(new StringReader("""
            a: {b: {c: wert}}
            zahl: " 12 "
            dezimal: 1.5
            wort: abc
            gross: "TRUE"
            liste: [eins, 2, null]
            """));
        // A path that runs past a scalar ("a.b.c.d") or into a missing key ("a.x") yields the
        // caller's default.
        assertEquals("wert", config.text("a.b.c", "?"));
        assertEquals("?", config.text("a.b.c.d", "?"));
        assertEquals("?", config.text("a.x", "?"));
        assertEquals(List.of("b"), config.keys("a"));
        // " 12 " is trimmed to 12, 1.5 is cut to 1, and the non-number "abc" falls back to the
        // default 7.
        assertEquals(12, config.number("zahl", 0));
        assertEquals(1, config.number("dezimal", 0));
        assertEquals(7, config.number("wort", 7));
        // "TRUE" counts as true regardless of case, an unreadable value like "abc" reads as false
        // rather than the default, and only a missing key gives the default.
        assertTrue(config.flag("gross", false));
        assertFalse(config.flag("wort", true));
        assertTrue(config.flag("fehlt", true));
        // The null entry is dropped, the number 2 becomes "2", and a single scalar becomes a
        // one-element list.
        assertEquals(List.of("eins", "2"), config.textList("liste"));
        assertEquals(List.of("abc"), config.textList("wort"));
    }

    @Test
    void duplicateKeysRejected() {
        assertThrows(RuntimeException.class, () -> Config.load(new StringReader("a: 1\na: 2\n")));
    }
}
