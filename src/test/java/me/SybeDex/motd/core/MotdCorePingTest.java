/*
 * Builds a MotdCore from settings text through TestPlatform.core and checks the PingData that
 * ping(online, max, protocol) returns: the description sections, the online and max counts, the
 * hover sample and the version line. Each test gets its own TestPlatform in a fresh temporary
 * folder through the BeforeEach method, so settings written by one test never reach another. A few
 * tests also set platform.players or read back the platform's warnings. The helper only returns
 * after asserting a single section, so a test that uses it also checks that the text was not split
 * around a sprite.
 */
package me.SybeDex.motd.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Random;

import me.SybeDex.motd.TestPlatform;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MotdCore.ping on settings written by the test. */
class MotdCorePingTest {

    /**
     * JUnit injects a new temporary directory for each test before the BeforeEach method runs,
     * which needs it to build the platform.
     */
    @TempDir
    Path tmp;
    TestPlatform platform;

    @BeforeEach
    void platform() {
        platform = new TestPlatform(tmp);
    }

    /** The one section of a ping with 3 of 20 players on protocol 773. */
    private static Section only(MotdCore core) {
        List<Section> parts = core.ping(3, 20, 773).description();
        // Fails if the description was split into several sections, so callers can compare the
        // whole text at once.
        assertEquals(1, parts.size());
        return parts.get(0);
    }

    @Test
    void spriteFromConfiguredProtocolUpFallbackTextBelow() throws Exception {
        MotdCore core = platform.core("""
            motd: "A %herz% B"
            sprite-min-protokoll: 770
            sprites:
              herz: {atlas: item, sprite: item/apple, farbe: red, fallback: "&c<3"}
            """);
        // Protocol 770 equals sprite-min-protokoll, so the sprite is sent and the text splits into
        // three sections around %herz%.
        List<Section> up = core.ping(0, 20, 770).description();
        assertEquals(3, up.size());
        assertEquals("A ", up.get(0).text());
        assertTrue(up.get(1).isSprite());
        // the singular atlas goes out corrected to the plural
        assertEquals("{\"atlas\":\"minecraft:items\",\"sprite\":\"item/apple\",\"color\":\"red\"}", up.get(1).sprite().toJson());
        assertEquals(" B", up.get(2).text());

        // 769 is one below the minimum, so the fallback text takes the sprite's place and the
        // pieces join into one plain section.
        List<Section> below = core.ping(0, 20, 769).description();
        assertEquals(1, below.size());
        assertFalse(below.get(0).isSprite());
        assertEquals("A &c<3 B", below.get(0).text());
    }

    @Test
    void tagTextGivesFormattedSectionWhoseJsonAndLegacyAgree() throws Exception {
        // Tags in auto format produce a JSON section, and the legacy text must carry the same
        // styling, with <red> written as the hex &x form of #ff5555.
        Section part = only(platform.core("motd: \"<red>Rot <bold>fett</bold></red> normal\"\n"));
        assertTrue(part.isJson());
        assertEquals("{\"text\":\"\",\"extra\":[{\"text\":\"Rot \",\"color\":\"#ff5555\"},"
            + "{\"text\":\"fett\",\"color\":\"#ff5555\",\"bold\":true},{\"text\":\" normal\"}]}", part.json());
        // Each run starts with &r and then restates its colour and bold, so the legacy string
        // resets style at every run boundary, as the JSON runs do.
        assertEquals("&r&x&F&F&5&5&5&5Rot &r&x&F&F&5&5&5&5&lfett&r normal", part.text());
    }

    @Test
    void formatLegacyMinimessageAuto() throws Exception {
        // format: legacy leaves tag-like text untouched, so <bold> stays literal.
        Section legacy = only(platform.core("format: legacy\nmotd: \"&aHallo <bold>Welt</bold>\"\n"));
        assertFalse(legacy.isJson());
        assertEquals("&aHallo <bold>Welt</bold>", legacy.text());

        // format: minimessage also converts the & code, so &a becomes the colour #55ff55 in the
        // JSON.
        Section mini = only(platform.core("format: minimessage\nmotd: \"&aHallo\"\n"));
        assertEquals("{\"text\":\"\",\"extra\":[{\"text\":\"Hallo\",\"color\":\"#55ff55\"}]}", mini.json());

        // auto: without tags plain text (with tags see above)
        Section auto = only(platform.core("motd: \"&aHallo\"\n"));
        assertFalse(auto.isJson());
        assertEquals("&aHallo", auto.text());
    }

    @Test
    void playerCountModes() throws Exception {
        PingData fixed = platform.core("""
            motd: x
            spieler: {online-modus: FEST, online-wert: 7, max-modus: ONLINE_PLUS, max-wert: 1}
            """).ping(3, 20, 773);
        // FEST sets online to online-wert 7 whatever count is passed in (here 3); ONLINE_PLUS on
        // max adds max-wert to that result, so 7 + 1 = 8.
        assertEquals(7, fixed.online());
        assertEquals(8, fixed.max()); // on top of the computed online count

        PingData plus = platform.core("""
            motd: x
            spieler: {online-modus: ONLINE_PLUS, online-wert: 2, max-modus: ECHT, max-wert: 1}
            """).ping(3, 20, 773);
        // ONLINE_PLUS adds online-wert to the real count, so 3 + 2 = 5, while ECHT keeps the real
        // max of 20.
        assertEquals(5, plus.online());
        assertEquals(20, plus.max());
    }

    @Test
    void rotationInOrderAndRandom() throws Exception {
        List<String> all = List.of("M0", "M1", "M2");
        // The expected entries are M0, M1 and M2, so the base motd counts as entry 0 and the blank
        // entry " " must drop out of the rotation.
        String settings = "motd: M0\nmotd-wechsel: {aktiv: true, abstand: 3600, modus: MODUS, liste: [M1, \" \", M2]}\n";

        MotdCore order = platform.core(settings.replace("MODUS", "REIHE"));
        long slot;
        String shown;
        // The hour slot is read before and after the ping, and the loop repeats if an hour
        // boundary fell between the two reads, so the expected value comes from the same slot the
        // core used.
        do {
            slot = System.currentTimeMillis() / 1000 / 3600;
            shown = only(order).text();
        } while (slot != System.currentTimeMillis() / 1000 / 3600);
        // REIHE takes the slot modulo the three entries, so slot 480000 gives index 0 and shows
        // M0.
        assertEquals(all.get((int) (slot % 3)), shown);

        // The expected entry is computed with java.util.Random seeded by the slot and bound 3, so
        // this test ties ZUFALL to exactly that generator.
        MotdCore random = platform.core(settings.replace("MODUS", "ZUFALL"));
        do {
            slot = System.currentTimeMillis() / 1000 / 3600;
            shown = only(random).text();
        } while (slot != System.currentTimeMillis() / 1000 / 3600);
        // the time slot seeds the pick, so it stays fixed within the slot
        assertEquals(all.get(new Random(slot).nextInt(3)), shown);

        // a blank 'motd' with a single rotation entry shows that entry
        assertEquals("M1", only(platform.core("motd: \"\"\nmotd-wechsel: {aktiv: true, liste: [M1]}\n")).text());
    }

    @Test
    void timersByTargetAndDuration() throws Exception {
        // The target lies 2 days, 3 hours, 4 minutes and 30 seconds ahead with nanos dropped; the
        // few milliseconds that pass before the ping still leave the minute at 04, so the text is
        // 2T 03:04.
        String target = LocalDateTime.now().withNano(0).plusDays(2).plusHours(3).plusMinutes(4).plusSeconds(30).toString();
        MotdCore core = platform.core("""
            motd: "%timer_ziel%|%timer_dauer%|%timer_vorbei%|%timer_fehler%|%timer_x%"
            timer:
              aktiv: true
              liste:
                ziel: {ziel: "TARGET", format: "%tage%T %stunden2%:%minuten2%"}
                dauer: {dauer: 1h30m30s, format: "%minuten%m"}
                vorbei: {ziel: "2000-01-01 10:00", vorbei: Los}
                fehler: {dauer: bald, fehler: "?!"}
            """.replace("TARGET", target));
        // 1h30m30s shows as 90m, so %minuten% counts total minutes and drops the seconds. A past
        // target shows its vorbei text, an unparsable dauer shows its fehler text, and an unknown
        // timer name stays as typed.
        assertEquals("2T 03:04|90m|Los|?!|%timer_x%", only(core).text());
    }

    @Test
    void playerNamesLimitedOrNobody() throws Exception {
        MotdCore core = platform.core("""
            motd: "%spieler%"
            hover: {spieler-max: 2, spieler-trenner: ", ", spieler-mehr: " +%rest%", niemand: keiner}
            """);
        // No players are online yet, so the niemand text replaces %spieler%.
        assertEquals("keiner", only(core).text());
        platform.players = List.of("Anna", "Ben", "Cem");
        // Three names with spieler-max 2: the first two are joined by the separator, and %rest%
        // becomes 3 - 2 = 1.
        assertEquals("Anna, Ben +1", only(core).text());
    }

    @Test
    void hoverLinesWithSpritesAsFallback() throws Exception {
        PingData ping = platform.core("""
            motd: x
            hover: {aktiv: true, zeilen: ["%herz% %online%/%max%", "<red>rot</red>"]}
            sprites: {herz: {sprite: item/apple, fallback: "&c<3"}}
            """).ping(3, 20, 773);
        // The hover line gets the fallback for %herz% even on protocol 773, and its tag text is
        // flattened to the legacy form.
        assertEquals(List.of("&c<3 3/20", "&r&x&F&F&5&5&5&5rot"), ping.sample());
    }

    @Test
    void versionLineWithIconTextPadding() throws Exception {
        PingData ping = platform.core("""
            motd: x
            version-anzeige:
              aktiv: true
              text: "&a%online%/%max%"
              protokoll: 999
              vor-icon: {aktiv: true, text: "<gold>Neu</gold>"}
            """).ping(5, 20, 773);
        assertTrue(ping.versionEnabled());
        // protokoll 999 is sent as the version protocol instead of the client's 773.
        assertEquals(999, ping.versionProtocol());
        // "5/20" is 24 pixels wide: (288 + 4 - 24) / 4 = 67 spaces
        assertEquals("&r&x&F&F&A&A&0&0Neu" + " ".repeat(67) + "&a5/20", ping.versionText());
    }

    @Test
    void emptyMotdGivesNoDescription() throws Exception {
        // An empty motd leaves the ping without a description and logs a warning, rather than
        // sending empty text.
        PingData ping = platform.core("motd: \"\"\n").ping(3, 20, 773);
        assertFalse(ping.hasDescription());
        assertTrue(platform.warned("Die MOTD w\u00e4re leer"));
    }
}
