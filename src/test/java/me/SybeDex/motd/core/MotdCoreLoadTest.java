/*
 * Unit tests for MotdCore.load on a TestPlatform rooted in a fresh temporary folder: loading the
 * bundled settings when no settings.yml exists, keeping the previous configuration when a file
 * fails to parse, the warnings produced by the setting checks, and the language fallback order.
 * The platform is rebuilt before each test, so its recorded info and warning lines always start
 * empty.
 */
package me.SybeDex.motd.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.SybeDex.motd.TestPlatform;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MotdCore.load: the bundled settings, a broken file, the checks, the language files. */
class MotdCoreLoadTest {

    @TempDir
    Path tmp;
    TestPlatform platform;

    @BeforeEach
    void platform() {
        platform = new TestPlatform(tmp);
    }

    @Test
    void bundledSettingsLoadWithoutWarningAndPing() {
        // No settings.yml is written here, so load has to copy the bundled one and both language
        // files from the classpath.
        MotdCore core = new MotdCore(platform);
        core.load();
        assertTrue(Files.exists(platform.data.resolve("settings.yml")));
        assertTrue(Files.exists(platform.data.resolve("lang/de_DE.yml")));
        assertTrue(Files.exists(platform.data.resolve("lang/en_US.yml")));
        assertEquals(List.of(), platform.warns);
        assertTrue(platform.logged("MOTD geladen: 2 Zeile(n), 1 Sprite(s)"));

        // The bundled MOTD holds a sprite that is sent at protocol 773 and replaced at 772.
        List<Section> up = core.ping(3, 20, 773).description();
        assertTrue(up.stream().anyMatch(Section::isSprite));
        List<Section> below = core.ping(3, 20, 772).description();
        assertFalse(below.stream().anyMatch(Section::isSprite));
        // as the client shows it: counts and the sprite's fallback in, no placeholder left
        String shown = below.stream().map(Section::text).reduce("", String::concat).replaceAll("&[0-9a-fA-Fk-orxK-ORX]", "");
        assertTrue(shown.contains("3/20") && !shown.contains("%"), shown);
    }

    @Test
    void brokenSettingsKeepTheLastWorkingOne() throws Exception {
        // The first load succeeds; the file is then overwritten with an unclosed flow list and
        // loaded again on the same core.
        MotdCore core = platform.core("motd: Eins\n");
        platform.write("motd: [kaputt\n");
        core.load();
        assertTrue(platform.warned("settings.yml konnte nicht gelesen werden - die zuletzt funktionierende"
            + " Konfiguration bleibt vollst\u00e4ndig aktiv. Grund: "));
        // The first section still carries the text from the first, working load.
        assertEquals("Eins", core.ping(0, 20, 773).description().get(0).text());
    }

    @Test
    void checksWarn() throws Exception {
        // A plugin version of 1.4 instead of the default 1.3-hotfix is what triggers the version
        // mismatch warning below.
        platform.version = "1.4";
        // Three MOTD lines, one about 48 characters wide, an undefined placeholder, an unclosed
        // gradient tag and four sprites each broken in a different way.
        platform.core("""
            motd: "Eins <gradient:red:blue>bunt\\nZwei %fehlt%\\nDrei 0123456789012345678901234567890123456789012"
            sprites:
              ohnebild: {fallback: x}
              ohnetext: {sprite: a/b}
              einzahl: {atlas: sign, sprite: a/b, fallback: x}
              fremd: {atlas: "minecraft:foo", sprite: a/b, fallback: x}
            """);
        for (String warning : List.of(
                "Die MOTD hat 3 Zeilen",
                "Die MOTD, Zeile 3 ist etwa 48 Zeichen breit",
                "%fehlt% steht in Die MOTD, ist aber unter 'sprites' nicht definiert",
                "Der Tag <gradient> in Die MOTD wird nie geschlossen",
                "Beim Sprite 'ohnebild' fehlt der Schl\u00fcssel 'sprite'",
                "Beim Sprite 'ohnetext' fehlt 'fallback'",
                "Das Atlas 'sign' beim Sprite 'einzahl' gibt es nicht, gemeint ist 'minecraft:signs'",
                "Das Atlas 'minecraft:foo' beim Sprite 'fremd' kennt Minecraft so nicht",
                "Versionen laufen auseinander: der Plugin-Deskriptor sagt 1.4")) {
            assertTrue(platform.warned(warning), warning);
        }
        // The count pins the warnings to exactly the nine listed, so any extra check that fires
        // fails the test.
        assertEquals(9, platform.warns.size(), platform.warns.toString());
    }

    @Test
    void languageChosenThenEnglishThenCallersDefault() throws Exception {
        // Language files written before load are expected to be kept, since the lookups below read
        // their contents.
        Path lang = Files.createDirectories(platform.data.resolve("lang"));
        Files.writeString(lang.resolve("de_DE.yml"), "a: Hallo\n");
        Files.writeString(lang.resolve("en_US.yml"), "a: Hello\nb: Nur englisch\n");
        MotdCore core = platform.core("sprache: de_DE\nmotd: x\n");
        Language language = core.language();
        assertEquals("de_DE", language.code());
        assertEquals("Hallo", language.text("a", "?"));
        // "b" is missing in de_DE and comes from en_US; "c" is in neither file, so the caller's
        // default is returned.
        assertEquals("Nur englisch", language.text("b", "?"));
        assertEquals("Vorgabe", language.text("c", "Vorgabe"));

        platform.write("sprache: fr_FR\nmotd: x\n");
        core.load();
        assertTrue(platform.warned("fr_FR.yml gibt es nicht. Es wird en_US benutzt. Vorhanden: de_DE, en_US"));
        // The Language object taken before the reload now reports en_US, so load updates that same
        // object rather than handing out a new one.
        assertEquals("en_US", language.code());
        assertEquals("Hello", language.text("a", "?"));
    }
}
