/*
 * Loads settings.yml into a fixed View snapshot and answers server-list pings from it, reaching
 * the server only through ServerPlatform. load() copies the bundled file if it is missing, parses
 * it and builds a new View, then swaps it into the volatile field. Only after the swap does it
 * load the language file and run the log checks. ping() reads the current View once and passes the
 * chosen MOTD through placeholder replacement (counts, player names, timers). split() then cuts
 * the result into sprite and text sections, and writeText picks plain or tag-parsed sections. The
 * version line and hover lines get the same replacement, but their sprites become fallbacks and
 * they are flattened to code text.
 */
package me.SybeDex.motd.core;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Der Kern des Plugins: Konfiguration laden und pruefen, die MOTD zusammen-
 * bauen, Antworten auf die Serverliste liefern und die Sprachdatei pflegen.
 *
 * <p>Der Zugriff auf den Server laeuft ausschliesslich ueber das
 * {@link ServerPlatform}.
 *
 * <p>Schlaegt das Neuladen fehl, bevor die neuen Werte uebernommen sind, bleibt
 * die zuletzt funktionierende Konfiguration aktiv. Fehler danach (Sprachdatei,
 * Pruefung) werden gemeldet, machen die Uebernahme aber nicht rueckgaengig.
 */
public final class MotdCore {

    /** Erlaubte Atlas-Namen, mit Prefix. */
    private static final String[] ATLASES = {
        "minecraft:blocks", "minecraft:items", "minecraft:gui", "minecraft:particles",
        "minecraft:paintings", "minecraft:armor_trims", "minecraft:chests",
        "minecraft:decorated_pot", "minecraft:shield_patterns", "minecraft:banner_patterns",
        "minecraft:beds", "minecraft:shulker_boxes", "minecraft:signs",
        "minecraft:map_decorations", "minecraft:celestials"
    };

    /**
     * The same name is used for the file in the data folder and for the bundled resource that
     * load() copies when the file is missing.
     */
    private static final String FILE = "settings.yml";

    /**
     * Group 1 is the name between the percent signs; every caller lower-cases it, so sprites are
     * looked up under the lower-case key.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-zA-Z0-9_-]+)%");

    /** Sichtbare Zeichen pro Zeile, ab denen die Pruefung warnt. */
    private static final int WIDTH = 45;

    /** Mindestabstand zwischen zwei Warnungen ueber eine leere MOTD. */
    private static final long WARN_PAUSE = 60_000;

    /** Die Version, mit der der Plugin-Deskriptor verglichen wird. */
    private static final String NOMINAL_VERSION = "1.3-hotfix";


    /**
     * Only pixelWidth accepts this sign as a code prefix next to '&'; visibleLength recognises '&'
     * alone.
     */
    private static final char SECTION = '\u00A7';

    /** Pixelbreite eines Leerzeichens. */
    private static final int SPACE_WIDTH = 4;

    /** Pixelposition, an der der Versions-Text hinter der Vorzeile rechts enden soll. */
    private static final int VERSION_RIGHT_EDGE = 288;

    /** Hoechstzahl der Leerzeichen zwischen Vorzeile und Versions-Text. */
    private static final int MAX_PAD = 250;


    /** Ein fester Stand der Konfiguration; wird im Betrieb nur als Ganzes ausgetauscht. */
    private static final class View {

        /**
         * The parsed settings this snapshot was built from; all later lookups in ping and the
         * checks read from it, not from the file.
         */
        private final Config settings;

        /** Die MOTD aus dem Schluessel 'motd'. */
        private final String motd;

        /** Jede benutzte MOTD - die erste und die Eintraege der Wechselliste. */
        private final List<String> motds;

        /** Alle in den settings.yml definierten Sprites, vorgebaut. */
        private final Map<String, Sprite> spriteMap;

        /**
         * Master switch from 'sprites-aktiviert'; ping only sends sprite sections when this is on
         * and the client protocol reaches minProtocol.
         */
        private final boolean sprites;

        /**
         * Lowest client protocol that gets sprite sections; lower protocols get the fallback text
         * instead.
         */
        private final int minProtocol;

        /**
         * Turns on the extra info lines in check, checkSprites, ping and the invalid-timer
         * warning.
         */
        private final boolean debug;

        private View(Config settings, String motd, List<String> motds, boolean sprites, int minProtocol,
                     boolean debug) {
            this.settings = settings;
            this.motd = motd;
            // The list is copied and wrapped, so the snapshot cannot change even if the caller
            // later edits the list it passed in.
            this.motds = Collections.unmodifiableList(new ArrayList<>(motds));
            this.sprites = sprites;
            this.minProtocol = minProtocol;
            this.debug = debug;
            // A LinkedHashMap keeps the sprites in the order the config returns their keys, which
            // is also the order the checks report them.
            Map<String, Sprite> made = new LinkedHashMap<>();
            for (String name : settings.keys("sprites")) {
                made.put(name, build(settings, name));
            }
            this.spriteMap = Collections.unmodifiableMap(made);
        }

        /**
         * Builds one sprite from its keys; a missing 'sprite' or 'fallback' becomes an empty
         * string, and a missing colour becomes "white". The atlas is normalised by atlasOf.
         */
        private static Sprite build(Config settings, String name) {
            return new Sprite(
                name,
                atlasOf(settings, name),
                settings.text("sprites." + name + ".sprite", ""),
                settings.text("sprites." + name + ".farbe", "white"),
                settings.text("sprites." + name + ".fallback", "")
            );
        }
    }

    /**
     * All file, log, player and version access goes through this object.
     */
    private final ServerPlatform platform;

    /**
     * Holds the loaded language file; load() fills it only after the new View is in place.
     */
    private final Language language;

    /** Die aktuelle Konfiguration. Nur {@link #load()} darf sie ersetzen. */
    private volatile View view;

    /**
     * Client protocols that have already had a debug line in ping; cleared on every successful
     * swap so each protocol is reported once per configuration.
     */
    private final Set<Integer> reported = ConcurrentHashMap.newKeySet();

    /**
     * Start point for 'dauer' timers; it is set when the core is created, so reloading does not
     * restart a running countdown.
     */
    private final long startedAt = System.currentTimeMillis();

    /**
     * Time of the last empty-MOTD warning, used by warnEmpty to space the warnings out.
     */
    private volatile long lastWarning;

    public MotdCore(ServerPlatform platform) {
        this.platform = platform;
        this.language = new Language(platform);
        // Starts with an empty config and no MOTD, so a ping before the first load yields no
        // sections and only triggers warnEmpty. 773 matches the default used in load().
        this.view = new View(Config.empty(), "", Collections.emptyList(), true, 773, false);
    }

    /** Die aktuelle Konfiguration. Wer sie zweimal liest, kann dabei zwei Staende sehen. */
    public Config settings() {
        // Each call reads the volatile field anew, so two calls around a reload can return
        // different configs.
        return view.settings;
    }

    public Language language() {
        return language;
    }

    /**
     * Laedt die settings.yml neu. Faellt dabei etwas aus, bevor die neuen Werte
     * uebernommen sind, bleibt die bisherige Konfiguration aktiv.
     */
    public void load() {
        // The old snapshot is kept only to word the failure message; the field itself is never
        // written back.
        View previous = view;
        boolean applied = false;

        try {
            Path folder = platform.dataFolder();
            // Creates the folder on first start so the copy and the read below have a place to
            // work.
            Files.createDirectories(folder);
            Path file = folder.resolve(FILE);

            // Only a missing file is replaced from the jar; an existing file is never overwritten.
            if (!Files.exists(file)) {
                try (InputStream in = platform.bundledResource(FILE)) {
                    if (in == null) {
                        platform.warn("settings.yml liegt nicht in der Jar - die MOTD bleibt unver\u00e4ndert.", null);
                        // Leaves without touching the view or logging a read error, so the
                        // previous configuration stays active.
                        return;
                    }
                    Files.copy(in, file);
                    platform.info("settings.yml wurde angelegt: " + file);
                }
            }

            Config settings;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // A parse error ends here and reaches the catch with applied still false, so the
                // old view is kept.
                settings = Config.load(reader);
            }
            String motd = settings.text("motd", "");

            // Building the View also builds every sprite, so a failure in a sprite definition
            // still keeps the old view.
            View fresh = new View(
                settings,
                motd,
                buildMotdList(settings, motd),
                settings.flag("sprites-aktiviert", true),
                settings.number("sprite-min-protokoll", 773),
                settings.flag("debug", false)
            );

            String wanted = settings.text("sprache", "en_US");

            // From this point pings see the new values; nothing below can undo the swap.
            view = fresh;
            // Forget which protocols were logged, so the debug line in ping shows again for the
            // new configuration.
            reported.clear();
            // Marks the point after which errors are reported as late errors instead of read
            // errors.
            applied = true;

            // Runs after the swap, so a broken language file leaves the new MOTD active.
            language.load(wanted);

            // Checks and version compare only log; they run on the snapshot just built, not on
            // whatever view holds by then.
            check(fresh, file);
            checkVersion();
        } catch (Throwable error) {
            // Catches Throwable, so even errors thrown while building the View end in one of the
            // two log lines.
            if (applied) {
                platform.warn("Die settings.yml ist \u00FCbernommen, aber danach ist etwas schiefgegangen (Sprachdatei oder Pr\u00FCfung). Die MOTD arbeitet mit den neuen Werten. Grund: " + shortText(error), error);
            } else {
                // The wording depends on whether the kept snapshot has a MOTD; with an empty one,
                // pings keep producing no sections.
                platform.warn("settings.yml konnte nicht gelesen werden - " + (previous.motds.isEmpty() ? "es wird KEINE MOTD gesetzt, der Server zeigt seine eigene." : "die zuletzt funktionierende Konfiguration bleibt vollst\u00E4ndig aktiv.") + " Grund: " + shortText(error), error);
            }
        }
    }

    /**
     * Meldet, wenn die Version im Plugin-Deskriptor von der hier hinterlegten
     * abweicht.
     */
    private void checkVersion() {
        String descriptor = platform.pluginVersion();
        // A missing or empty descriptor version is not treated as a mismatch.
        if (descriptor == null || descriptor.isEmpty() || descriptor.equals(NOMINAL_VERSION)) {
            return;
        }
        platform.warn("Versionen laufen auseinander: der Plugin-Deskriptor sagt " + descriptor
            + ", PluginInfo.VERSION sagt " + NOMINAL_VERSION + ". Beim Release beide hochziehen,"
            + " sonst meldet der Update-Checker falsch.", null);
    }

    /** Prueft die frisch geladene Konfiguration und meldet Fehler deutlich im Log. */
    private void check(View state, Path file) {
        // Only an empty list skips the later checks; a blank 'motd' with rotation entries is checked.
        if (state.motds.isEmpty()) {
            platform.warn("In der settings.yml steht keine MOTD (Schl\u00FCssel 'motd') - der Server zeigt weiter seine eigene MOTD aus der server.properties.", null);
            return;
        }

        List<String> spriteNames = state.settings.keys("sprites");
        // The line count comes from splitting on '\n', so a trailing line break adds no line.
        platform.info("MOTD geladen: " + state.motds.get(0).split("\n").length + " Zeile(n), "
            + spriteNames.size() + " Sprite(s) definiert, Format '" + state.settings.text("format", "auto")
            + "', Sprites " + (state.sprites ? "ab Protokoll " + state.minProtocol : "aus")
            + (state.debug ? ", Debug an" : ""));

        // The interval and mode printed here use the same defaults as pickMotd.
        if (state.motds.size() > 1) {
            platform.info("MOTD-Wechsel: " + state.motds.size() + " MOTDs, alle "
                + state.settings.number("motd-wechsel.abstand", 300) + " Sekunden, Modus "
                + state.settings.text("motd-wechsel.modus", "REIHE"));
        }

        for (int index = 0; index < state.motds.size(); index++) {
            // Passing 0 for a single MOTD makes checkOne use the label without a number.
            checkOne(state, spriteNames, state.motds.get(index), state.motds.size() > 1 ? index + 1 : 0);
        }

        // Sprite checks run once for all MOTDs, since sprites are shared across the rotation.
        checkSprites(state, spriteNames);
        if (state.debug) {
            platform.info("Debug: gelesen aus " + file);
            // The index is 1-based in the log to match the MOTD numbers used by checkOne.
            for (int index = 0; index < state.motds.size(); index++) {
                String[] lines = state.motds.get(index).split("\n");
                for (int i = 0; i < lines.length; i++) {
                    platform.info("Debug: MOTD " + (index + 1) + " Zeile " + (i + 1) + " roh = " + lines[i]);
                }
            }
        }
    }

    /** Prueft jedes Sprite: Pflichtschluessel und ob Minecraft das Atlas kennt. */
    private void checkSprites(View state, List<String> spriteNames) {
        for (String name : spriteNames) {
            // Uses the prebuilt sprite, so the empty-key warnings reflect exactly what ping will
            // send.
            Sprite made = sprite(state, name);

            if (made.image().trim().isEmpty()) {
                platform.warn("Beim Sprite '" + name + "' fehlt der Schl\u00FCssel 'sprite' - der Client kann nichts zeichnen und zeigt den Fallback-Text.", null);
            }
            if (made.fallback().trim().isEmpty()) {
                platform.warn("Beim Sprite '" + name + "' fehlt 'fallback'. Clients, die das Sprite nicht zeichnen k\u00F6nnen, zeigen dort dann gar nichts.", null);
            }

            // The raw value is re-read so the warning quotes what the user wrote rather than the
            // corrected atlas.
            String raw = rawAtlas(state.settings, name);
            // A bare name gets the minecraft prefix, e.g. "blocks" becomes "minecraft:blocks"; a
            // name with a colon is used as is.
            String full = raw.indexOf(':') < 0 ? "minecraft:" + raw : raw;
            if (!knownAtlas(full)) {
                // An empty guess means no near match, so the full valid list is printed instead.
                String guess = atlasGuess(full);
                if (guess.isEmpty()) {
                    platform.warn("Das Atlas '" + raw + "' beim Sprite '" + name + "' kennt Minecraft so nicht - der Client findet das Bild dann nicht und zeigt den Fallback-Text. G\u00FCltig sind: " + String.join(", ", ATLASES), null);
                } else {
                    platform.warn("Das Atlas '" + raw + "' beim Sprite '" + name + "' gibt es nicht, gemeint ist '" + guess + "' (Mehrzahl). Das Plugin benutzt automatisch '" + guess + "', trag es aber am besten richtig in die settings.yml ein.", null);
                }
            }

            if (state.debug) {
                platform.info("Debug: Sprite '" + name + "' -> " + made.describe());
            }
        }
    }

    /** Ob der Atlas-Name einer der bekannten ist. */
    private static boolean knownAtlas(String atlas) {
        // The compare is exact and case-sensitive, so "Minecraft:blocks" is not known.
        for (String entry : ATLASES) {
            if (entry.equals(atlas)) {
                return true;
            }
        }
        return false;
    }

    /** Das richtige Atlas beim klassischen Fehler, die Mehrzahl wegzulassen - sonst leer. */
    private static String atlasGuess(String atlas) {
        for (String entry : ATLASES) {
            // Only one missing trailing 's' is repaired, e.g. "minecraft:sign" becomes
            // "minecraft:signs".
            if (entry.equals(atlas + "s")) {
                return entry;
            }
        }
        return "";
    }

    /** Prueft eine einzelne MOTD. "number" ist 0, wenn es nur eine MOTD gibt, sonst ihre Stelle ab 1. */
    private void checkOne(View state, List<String> spriteNames, String text, int number) {
        String label = number == 0 ? "Die MOTD" : "MOTD " + number;
        String[] lines = text.split("\n");

        // Lines beyond the second still count for the width check below.
        if (lines.length > 2) {
            platform.warn(label + " hat " + lines.length + " Zeilen - Minecraft zeigt nur 2, der Rest wird verworfen.", null);
        }

        for (int i = 0; i < lines.length; i++) {
            int width = visibleLength(lines[i]);
            // Example: "&aHello %online%" counts 8 (5 letters, the space, 2 for the placeholder),
            // far below 45.
            if (width > WIDTH) {
                platform.warn(label + ", Zeile " + (i + 1) + " ist etwa " + width + " Zeichen breit - der Client schneidet ab rund " + WIDTH + " Zeichen ab. Farbcodes und Tags z\u00E4hlen dabei nicht mit.", null);
            }
        }

        Matcher match = PLACEHOLDER.matcher(text);
        while (match.find()) {
            // The lower-cased name is checked against the built-ins and sprite keys. Any name
            // starting with timer_ is accepted even if no such timer is listed.
            String name = match.group(1).toLowerCase(Locale.ROOT);
            if (name.equals("online") || name.equals("max") || name.equals("spieler")
                    || name.startsWith("timer_") || state.settings.has("sprites." + name)) {
                continue;
            }
            // A placeholder that appears twice is reported twice.
            platform.warn("%" + name + "% steht in " + label + ", ist aber unter 'sprites' nicht definiert - es wird als reiner Text angezeigt. Definiert sind: " + spriteNames, null);
        }

        // Only the first tag type with more openings than closings is reported.
        String open = openTag(text);
        if (open != null) {
            platform.warn("Der Tag <" + open + "> in " + label + " wird nie geschlossen - er f\u00E4rbt alles bis zum Ende der Zeile.", null);
        }
    }

    /**
     * Baut alle Antwortfelder fuer die Serverliste. "realProtocol" ist das
     * Protokoll, mit dem der Client die Liste aufmacht - danach richtet sich, ob
     * Sprites gesendet werden.
     */
    public PingData ping(int realOnline, int realMax, int realProtocol) {
        // The volatile field is read once, so every value in one answer comes from the same
        // configuration even during a reload.
        View state = view;

        // Online passes its real value as base, so ONLINE_PLUS here adds to the real count.
        int online = number(state, "spieler.online-modus", "spieler.online-wert", realOnline, realOnline);
        // Max passes the computed online count as base: with ONLINE_PLUS and a value of 1, 5
        // online gives a max of 6.
        int max = number(state, "spieler.max-modus", "spieler.max-wert", realMax, online);
        // Example: with a minimum of 773, a client sending 772 gets fallback text instead of
        // sprite sections.
        boolean usable = state.sprites && realProtocol >= state.minProtocol;

        // Replacement runs before splitting, so counts, names and timers can sit next to sprites
        // within one text section.
        List<Section> description = split(state, replace(state, pickMotd(state), online, max), usable);
        boolean versionEnabled = state.settings.flag("version-anzeige.aktiv", false);
        String versionText = versionLine(state, online, max);
        int versionProtocol = state.settings.number("version-anzeige.protokoll", -1);
        List<String> sample = sampleLines(state, online, max);

        // An empty result logs the spaced-out warning; the debug line runs only for a non-empty
        // result and a protocol not yet in the set.
        if (description.isEmpty()) {
            warnEmpty();
        } else if (state.debug && reported.add(realProtocol)) {
            platform.info("Debug: Ping mit Protokoll " + realProtocol + " -> " + description.size()
                + " Abschnitt(e), Sprites " + (usable ? "an" : "aus, Fallback wird benutzt")
                + ", Aufbau " + kinds(description) + ", Hover-Zeilen " + sample.size());
        }

        return new PingData(online, max, description, versionEnabled, versionText, versionProtocol, sample);
    }

    /**
     * Waehlt die MOTD fuer diesen Ping. Ohne Wechselliste ist es die erste;
     * sonst entscheidet der aktuelle Zeitabschnitt.
     */
    private String pickMotd(View state) {
        // With zero or one MOTD there is nothing to rotate: the only entry is returned, and with
        // none the blank 'motd' key.
        List<String> motds = state.motds;
        if (motds.size() <= 1) {
            return motds.isEmpty() ? state.motd : motds.get(0);
        }

        // A zero or negative interval is raised to 1, which keeps the division below from failing.
        int interval = Math.max(1, state.settings.number("motd-wechsel.abstand", 300));
        // Example: at 1,000,000 seconds since the epoch and an interval of 300, the slot is 3333.
        long slot = System.currentTimeMillis() / 1000 / interval;
        String mode = state.settings.text("motd-wechsel.modus", "REIHE").toUpperCase(Locale.ROOT);

        // Matched by prefix, so any mode beginning with ZUFALL is random; every other value counts
        // as sequential.
        if (mode.startsWith("ZUFALL")) {
            // Der Zeitabschnitt wird zum Seed: innerhalb eines Abschnitts bleibt die Wahl fest.
            int pick = new Random(slot).nextInt(motds.size());
            return motds.get(pick);
        }

        // Sequential mode walks the list by slot: slot 3333 with three MOTDs picks index 0, and
        // the next slot picks index 1.
        return motds.get(Math.floorMod(slot, motds.size()));
    }

    /** Baut die Versionszeile, bei aktivem Vor-Icon-Text mit dieser Vorzeile davor. */
    private String versionLine(View state, int online, int max) {
        // The order is replacement, then sprite fallbacks, then flattening; the default shows
        // online/max in colour codes.
        String text = flatten(state, spriteFallbacks(state,
            replace(state, state.settings.text("version-anzeige.text", "&2%online%&8/&2%max%"), online, max)));
        return versionIcon(state, text, online, max);
    }

    /**
     * Setzt den Vor-Icon-Text vor den Versions-Text und fuellt mit Leerzeichen auf,
     * sodass der Versions-Text etwa an {@link #VERSION_RIGHT_EDGE} plus Abstand endet.
     */
    private String versionIcon(View state, String text, int online, int max) {
        // When the prefix is off, the version line is just the flattened text.
        if (!state.settings.flag("version-anzeige.vor-icon.aktiv", false)) {
            return text;
        }
        String before = flatten(state, spriteFallbacks(state,
            replace(state, state.settings.text("version-anzeige.vor-icon.text", ""), online, max)));
        // A prefix that is empty after replacement adds nothing, so no padding is added either.
        if (before.trim().isEmpty()) {
            return text;
        }

        // Example: text "5/20" measures 24 pixels; with the default gap of 4, 288 + 4 - 24 = 268
        // pixels, which rounds to 67 spaces.
        int gap = state.settings.number("version-anzeige.vor-icon.abstand-vom-icon", SPACE_WIDTH);
        int padPixels = VERSION_RIGHT_EDGE + gap - pixelWidth(text);
        int spaces = Math.round(padPixels / (float) SPACE_WIDTH);
        // The count is clamped to 1..250, so there is always at least one space even when the text
        // is wider than the target.
        spaces = Math.max(1, Math.min(MAX_PAD, spaces));

        StringBuilder out = new StringBuilder(before);
        for (int i = 0; i < spaces; i++) {
            out.append(' ');
        }
        out.append(text);
        return out.toString();
    }

    /**
     * Baut die Zeilen fuer die Hover-Liste. Placeholder und Sprites werden wie in der
     * MOTD aufgeloest, Sprites dabei durch ihren Fallback ersetzt.
     */
    private List<String> sampleLines(View state, int online, int max) {
        // Hover is off by default, and an empty list means the answer has no hover lines.
        if (!state.settings.flag("hover.aktiv", false)) {
            return Collections.emptyList();
        }
        List<String> raw = state.settings.textList("hover.zeilen");
        if (raw.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        for (String line : raw) {
            // Each line goes through the same steps as the version line, so sprites only ever show
            // up as their fallback here.
            out.add(flatten(state, spriteFallbacks(state, replace(state, line, online, max))));
        }
        return out;
    }

    /**
     * Liefert die Namen der aktuell eingeloggten Spieler, getrennt und begrenzt -
     * oder den konfigurierten Hinweis, falls niemand online ist.
     */
    private String playerNames(View state) {
        // A list of names from the platform; an empty list gives the configured "nobody" text.
        List<String> names = platform.playerNames();
        if (names.isEmpty()) {
            return state.settings.text("hover.niemand", "niemand");
        }

        // The limit is at least 1, so at least one name is shown whenever someone is online.
        int limit = Math.max(1, state.settings.number("hover.spieler-max", 10));
        String separator = state.settings.text("hover.spieler-trenner", "&7, &f");

        StringBuilder out = new StringBuilder();
        int shown = 0;
        for (String name : names) {
            // Example: 12 players and a limit of 10 show ten names, then the 'more' text with
            // %rest% set to 2.
            if (shown >= limit) {
                out.append(state.settings.text("hover.spieler-mehr", "&7 und %rest% weitere")
                    .replace("%rest%", String.valueOf(names.size() - shown)));
                break;
            }
            // The separator goes before every name but the first, so there is never a trailing
            // separator.
            if (shown > 0) {
                out.append(separator);
            }
            out.append(name);
            shown++;
        }
        return out.toString();
    }

    /**
     * Setzt ueberall, wo ein definiertes Sprite steht, dessen Fallback ein. Andere
     * Platzhalter bleiben unberuehrt.
     */
    private String spriteFallbacks(View state, String text) {
        // Copies the text between sprite placeholders into the result; each sprite placeholder is
        // swapped for its fallback.
        Matcher match = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        int position = 0;
        while (match.find()) {
            String name = match.group(1).toLowerCase(Locale.ROOT);
            if (!state.settings.has("sprites." + name)) {
                // Skipping does not advance position, so a non-sprite placeholder is copied later
                // with the next slice, unchanged.
                continue;
            }
            out.append(text, position, match.start());
            out.append(state.settings.text("sprites." + name + ".fallback", ""));
            position = match.end();
        }
        // The tail after the last sprite is added; without any sprite this copies the whole text.
        out.append(text.substring(position));
        return out.toString();
    }

    /**
     * Verbleibende Sekunden eines Timers - ein gesetztes Ziel hat Vorrang vor der
     * Dauer, die ab dem Start des Plugins zaehlt. {@code Long.MIN_VALUE} = kein
     * gueltiger Wert.
     */
    private long remaining(View state, String base) {
        // A non-blank 'ziel' wins, and its result is returned unchanged with no clamping here.
        String target = state.settings.text(base + ".ziel", "").trim();
        if (!target.isEmpty()) {
            return Countdown.secondsLeft(target);
        }

        // An unreadable 'dauer' passes on Long.MIN_VALUE as the "no valid value" signal.
        long duration = Countdown.parseDuration(state.settings.text(base + ".dauer", ""));
        if (duration == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }

        // Example: a duration of 9000 seconds, 600 seconds after start, leaves 8400; a negative
        // result becomes 0.
        long gone = (System.currentTimeMillis() - startedAt) / 1000;
        long left = duration - gone;
        return left < 0 ? 0 : left;
    }

    /**
     * Ersetzt alle Timer-Platzhalter. Jeder Timer, dessen Schluessel in
     * "timer.liste" steht und im Text vorkommt, wird in seinem eigenen Format
     * gezeigt. Ist kein gueltiger Wert da, steht "fehler" an seiner Stelle.
     */
    private String timers(View state, String text) {
        // Returns early when timers are off or the text has no timer token, so ping does no lookup
        // work in that case.
        if (!state.settings.flag("timer.aktiv", false) || !text.contains("%timer_")) {
            return text;
        }

        String out = text;
        // Only listed timers are replaced; an unlisted %timer_x% stays in the text as it is.
        for (String name : state.settings.keys("timer.liste")) {
            String token = "%timer_" + name + "%";
            if (!out.contains(token)) {
                continue;
            }

            String base = "timer.liste." + name;
            long left = remaining(state, base);
            String value;
            // With debug on, this warning repeats on every ping for as long as the value stays
            // invalid.
            if (left == Long.MIN_VALUE) {
                value = state.settings.text(base + ".fehler", "&c?");
                if (state.debug) {
                    platform.warn("Timer '" + name + "': weder 'ziel' noch 'dauer' ist g\u00FCltig ("
                        + state.settings.text(base + ".ziel", "") + " / "
                        + state.settings.text(base + ".dauer", "")
                        + "). Erwartet wird JJJJ-MM-TT HH:MM bei ziel oder z.B. 2h30m bei dauer.", null);
                }
            } else if (left <= 0) {
                value = state.settings.text(base + ".vorbei", "");
            } else {
                value = Countdown.format(left, state.settings.text(base + ".format", "%tage%T %stunden%h %minuten%m"));
            }
            // String.replace swaps every occurrence of the token, so repeated tokens all show the
            // same value.
            out = out.replace(token, value);
        }
        return out;
    }

    /** Meldet hoechstens einmal pro {@link #WARN_PAUSE}, dass die MOTD leer waere. */
    private void warnEmpty() {
        long now = System.currentTimeMillis();
        // Warnings closer together than WARN_PAUSE are dropped, so a flood of pings writes at most
        // one line a minute.
        if (now - lastWarning < WARN_PAUSE) {
            return;
        }
        lastWarning = now;
        platform.warn("Die MOTD w\u00E4re leer - das Plugin l\u00E4sst sie deshalb unangetastet, damit im Serverbrowser nicht nur eine leere Zeile steht. Pr\u00FCfe den Schl\u00FCssel 'motd' in der settings.yml und f\u00FChre /motd aus.", null);
    }

    /** Aufbau fuer die Debug-Zeile, etwa "Sprite+Tags+Sprite+Text". */
    private static String kinds(List<Section> parts) {
        StringBuilder out = new StringBuilder();
        for (Section part : parts) {
            if (out.length() > 0) {
                out.append('+');
            }
            // Sprite is tested first, then JSON, and anything else is labelled as plain text.
            out.append(part.isSprite() ? "Sprite" : part.isJson() ? "Tags" : "Text");
        }
        return out.toString();
    }

    /**
     * Einzeilige, auf 240 Zeichen gekuerzte Ursache fuer die Log-Meldung; ohne
     * Nachricht der Klassenname des Fehlers.
     */
    private static String shortText(Throwable error) {
        String message = error.getMessage();
        // Errors without a message are shown by their simple class name.
        if (message == null || message.isEmpty()) {
            return error.getClass().getSimpleName();
        }

        String single = message.replace('\n', ' ').replace('\r', ' ').trim();
        // Line breaks become spaces and anything over 240 characters is cut and marked with "...".
        return single.length() > 240 ? single.substring(0, 240) + "..." : single;
    }

    /**
     * Sichtbare Laenge fuer die Zeilenwarnung. Tags und Farb-Codes zaehlen nicht,
     * ein Platzhalter zaehlt als zwei Zeichen.
     */
    static int visibleLength(String text) {
        // Walks the text once and skips formatting, so the count is close to what the player sees.
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '&' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                // An '&#' code covers 8 characters and '&x' covers 14; both are skipped only when
                // the text is long enough to hold them.
                if (code == '#' && i + 7 < text.length()) {
                    i += 8;
                    continue;
                }
                if (code == 'x' && i + 13 < text.length()) {
                    i += 14;
                    continue;
                }
                // A single-letter colour or style code covers 2 characters; an '&' followed by
                // anything else counts as a visible character.
                if ("0123456789abcdefklmnor".indexOf(code) >= 0) {
                    i += 2;
                    continue;
                }
            }
            // Everything from '<' to the next '>' is dropped; a '<' with no closing '>' later
            // counts as one character.
            if (c == '<') {
                int end = text.indexOf('>', i);
                if (end > i) {
                    i = end + 1;
                    continue;
                }
            }
            // A %name% pair counts as 2, as a rough guess for the replaced value; a lone '%'
            // counts as 1.
            if (c == '%') {
                int end = text.indexOf('%', i + 1);
                if (end > i) {
                    width += 2;
                    i = end + 1;
                    continue;
                }
            }
            width++;
            i++;
        }
        return width;
    }

    /**
     * Ungefaehre Pixelbreite in der Standard-Schrift. Farb-Codes und Tags zaehlen
     * nicht, fett ({@code &l}) macht jedes Zeichen einen Pixel breiter.
     */
    static int pixelWidth(String text) {
        int width = 0;
        // Tracks bold state while walking, since bold adds one pixel to every following character.
        boolean bold = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if ((c == '&' || c == SECTION) && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                if (code == '#' && i + 7 < text.length()) {
                    // Hex colours turn bold off; '&l' turns it on; k, m, n and o keep it; other
                    // colour codes and 'r' turn it off.
                    bold = false;
                    i += 8;
                    continue;
                }
                if (code == 'x' && i + 13 < text.length()) {
                    bold = false;
                    i += 14;
                    continue;
                }
                if ("0123456789abcdefklmnor".indexOf(code) >= 0) {
                    if (code == 'l') {
                        bold = true;
                    } else if ("kmno".indexOf(code) < 0) {
                        bold = false;
                    }
                    i += 2;
                    continue;
                }
            }
            if (c == '<') {
                int end = text.indexOf('>', i);
                if (end > i) {
                    i = end + 1;
                    continue;
                }
            }
            // Example: "&lHi" gives (6+1) + (2+1) = 10 pixels.
            width += charWidth(c) + (bold ? 1 : 0);
            i++;
        }
        return width;
    }

    /** Vorschub-Pixel eines Zeichens in der Standard-Schrift. */
    private static int charWidth(char c) {
        // Narrow and wide glyphs get their own widths; every other character, including any
        // non-Latin one, counts as 6.
        if (c == ' ') return SPACE_WIDTH;
        if ("!',.:;i|".indexOf(c) >= 0) return 2;
        if (c == 'l') return 3;
        if ("\"*[]`".indexOf(c) >= 0) return 4;
        if ("Ifkt()<>{}".indexOf(c) >= 0) return 5;
        if (c == '@' || c == '~') return 7;
        return 6;
    }

    /** Meldet einen Tag, der aufgeht, aber nie schliesst. */
    private static String openTag(String text) {
        // Case is ignored, so "<Gradient" and "</GRADIENT>" pair up.
        String lower = text.toLowerCase(Locale.ROOT);
        for (String name : new String[] {"gradient", "rainbow", "click"}) {
            // Openings are counted by the prefix "<name" so tags with arguments like
            // "<gradient:...>" count too; closings need the exact "</name>".
            if (count(lower, "<" + name) > count(lower, "</" + name + ">")) {
                return name;
            }
        }
        return null;
    }

    private static int count(String text, String part) {
        int match = 0;
        // The search resumes one past each hit, so overlapping matches are counted as well.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            match++;
        }
        return match;
    }

    /** Wertet "ECHT / FEST / ONLINE_PLUS" und den zugehoerigen Wert aus. */
    private int number(View state, String modePath, String valuePath, int real, int base) {
        // An unknown or missing mode falls through to the real value; the mode is compared in
        // upper case.
        String mode = state.settings.text(modePath, "ECHT").toUpperCase(Locale.ROOT);
        int value = state.settings.number(valuePath, 0);

        // FEST ignores both real and base and returns the configured value, 0 when it is missing.
        if (mode.equals("FEST")) {
            return value;
        }
        if (mode.equals("ONLINE_PLUS")) {
            return base + value;
        }
        return real;
    }

    /** Ersetzt %online% und %max% durch die Zahlen, %spieler% durch die Namen, dann die Timer. */
    private String replace(View state, String text, int online, int max) {
        // Counts are replaced first, then names, then timers, so names and timers are never
        // inserted into each other's results.
        String out = text
            .replace("%online%", String.valueOf(online))
            .replace("%max%", String.valueOf(max));
        // Player names are only fetched when the text asks for them.
        if (out.contains("%spieler%")) {
            out = out.replace("%spieler%", playerNames(state));
        }
        return timers(state, out);
    }

    /**
     * Sammelt die MOTD und, falls der Wechsel aktiv ist, die Eintraege der
     * Wechselliste. Leere Eintraege werden verworfen.
     */
    private static List<String> buildMotdList(Config source, String first) {
        // A blank 'motd' is left out, so the list can be empty or consist only of rotation
        // entries.
        List<String> out = new ArrayList<>();
        if (!first.trim().isEmpty()) {
            out.add(first);
        }
        // The rotation list is read only when rotation is on; otherwise the list holds at most the
        // first MOTD.
        if (source.flag("motd-wechsel.aktiv", false)) {
            for (String entry : source.textList("motd-wechsel.liste")) {
                if (!entry.trim().isEmpty()) {
                    out.add(entry);
                }
            }
        }
        return out;
    }

    /** Zerlegt einen Text mit der aktuellen Konfiguration in Abschnitte. */
    public List<Section> split(String text, boolean spritesAllowed) {
        // Reads the current view once per call, like ping.
        return split(view, text, spritesAllowed);
    }

    /**
     * Zerlegt einen Text in Abschnitte. Sprite-Platzhalter werden dann zu
     * Sprite-Abschnitten, wenn der Schalter an ist, sonst in ihren Fallback;
     * alles dazwischen laeuft ueber die Tag-Pruefung.
     */
    private List<Section> split(View state, String text, boolean spritesAllowed) {
        // The buffer collects text between sprites; it is written out as a section before each
        // sprite and once at the end.
        List<Section> parts = new ArrayList<>();
        StringBuilder buffer = new StringBuilder();

        Matcher match = PLACEHOLDER.matcher(text);
        int position = 0;
        while (match.find()) {
            String name = match.group(1).toLowerCase(Locale.ROOT);
            // Non-sprite placeholders stay in the text, because position only moves past sprites.
            if (!state.settings.has("sprites." + name)) {
                continue;
            }

            buffer.append(text, position, match.start());

            // Flushing the buffer before adding the sprite keeps the sections in the same order as
            // the source text.
            if (spritesAllowed) {
                writeText(state, parts, buffer);
                parts.add(Section.sprite(sprite(state, name)));
            } else {
                // Without sprites the fallback joins the buffer, so it merges with the text around
                // it into one section and goes through the tag check.
                buffer.append(state.settings.text("sprites." + name + ".fallback", ""));
            }

            position = match.end();
        }
        buffer.append(text.substring(position));
        // The final flush adds the tail; an empty buffer adds nothing, which is how a blank MOTD
        // ends up with no sections.
        writeText(state, parts, buffer);
        return parts;
    }

    /** Das Atlas aus der settings.yml, wie eingetragen - leer oder fehlend wird zu "minecraft:blocks". */
    private static String rawAtlas(Config settings, String name) {
        // The value is trimmed, so an atlas of only spaces also becomes the default.
        String raw = settings.text("sprites." + name + ".atlas", "minecraft:blocks").trim();
        return raw.isEmpty() ? "minecraft:blocks" : raw;
    }

    /**
     * Das Atlas, wie es an den Client geht: mit Prefix, und beim Mehrzahl-Fehler
     * korrigiert.
     */
    private static String atlasOf(Config settings, String name) {
        String raw = rawAtlas(settings, name);
        String full = raw.indexOf(':') < 0 ? "minecraft:" + raw : raw;
        // A known atlas is kept; an unknown one is replaced by the plural guess if there is one,
        // otherwise sent as written.
        if (knownAtlas(full)) {
            return full;
        }
        String guess = atlasGuess(full);
        return guess.isEmpty() ? full : guess;
    }

    /** Das vorgebaute Sprite - faellt ohne den Namen im Bauplan auf frisch Gebautes zurueck. */
    private Sprite sprite(View state, String name) {
        // The map holds every key under 'sprites', so the fresh build is only a fallback for names
        // missing from it.
        Sprite made = state.spriteMap.get(name);
        return made != null ? made : View.build(state.settings, name);
    }

    /** Uebernimmt den laufenden Text als Abschnitt - mit Tag-Auswertung, wenn das Format sie verlangt. */
    private void writeText(View state, List<Section> parts, StringBuilder buffer) {
        // An empty buffer adds no section, which keeps runs of adjacent sprites free of empty text
        // parts.
        if (buffer.length() == 0) {
            return;
        }

        String raw = buffer.toString();
        if (useMini(state, raw)) {
            // One parse feeds both outputs, so the JSON and the code text describe the same runs.
            List<MiniFormat.Run> runs = MiniFormat.split(raw);
            // JSON-Komponente und flacher Codetext werden beide mitgegeben.
            parts.add(Section.formatted(MiniFormat.toJson(runs), MiniFormat.toLegacy(runs)));
        } else {
            parts.add(Section.text(raw));
        }
        // The buffer is reset so split can reuse it for the next stretch of text.
        buffer.setLength(0);
    }

    /**
     * Ob ein Text als Tag-Text behandelt wird: "legacy" nie, "minimessage" immer,
     * sonst nur, wenn er Tags enthaelt.
     */
    private boolean useMini(View state, String text) {
        // The mode is compared in lower case; anything other than legacy or minimessage means
        // auto.
        String mode = state.settings.text("format", "auto").toLowerCase(Locale.ROOT);
        if (mode.equals("legacy")) {
            return false;
        }
        if (mode.equals("minimessage")) {
            return true;
        }
        return MiniFormat.hasTags(text);
    }

    /**
     * Reduziert Tag-Text auf reinen Code-Text, etwa fuer die Versionszeile und die
     * Hover-Liste. Ohne Tag-Auswertung bleibt der Text, wie er ist.
     */
    private String flatten(View state, String text) {
        // Used where only code text can be sent; a tag-free text in auto mode is returned
        // unchanged.
        return useMini(state, text) ? MiniFormat.toLegacy(MiniFormat.split(text)) : text;
    }

    public String commandName() {
        // The command getters read the current view at call time, so their results follow the last
        // successful load.
        return view.settings.text("befehl.name", "motd");
    }

    public String commandAlias() {
        return view.settings.text("befehl.alias", "motdreload");
    }

    public String commandPermission() {
        return view.settings.text("befehl.rechte", "motd.admin");
    }

    /** Holt eine Spielernachricht aus der Sprachdatei, mit dem Prefix davor. */
    public String message(String key, String fallback) {
        // The prefix is joined before flattening, so tags that start in the prefix can run on into
        // the message.
        View state = view;
        return flatten(state, language.text("prefix", "") + language.text(key, fallback));
    }

    /**
     * Die Update-Nachricht als JSON, mit eingesetzten Versionen. Null, wenn die
     * Nachricht keine Tag-Auswertung braucht.
     */
    public String updateMessageJson(String latest, String current) {
        // Null means the caller should use the plain message from updateMessage instead.
        String json = messageJson("update", "&eMOTD %new% ist verf\u00fcgbar - installiert ist %current%.");
        if (json == null) {
            return null;
        }
        // Versions are inserted into the finished JSON, so they are never parsed as tags.
        return json.replace("%new%", latest).replace("%current%", current);
    }

    /**
     * Holt eine Spielernachricht samt Prefix als JSON, wenn ihr Format Tags
     * auswertet. Sonst null.
     */
    public String messageJson(String key, String fallback) {
        View state = view;
        // Built the same way as message(), so JSON and plain text agree on the prefix and the
        // fallback.
        String raw = language.text("prefix", "") + language.text(key, fallback);
        if (!useMini(state, raw)) {
            return null;
        }
        return MiniFormat.toJson(MiniFormat.split(raw));
    }

    /** Baut die Update-Nachricht fertig zusammen - Prefix und Farbcodes inklusive. */
    public String updateMessage(String latest, String current) {
        // Uses the same fallback text as updateMessageJson, and the versions are inserted after
        // flattening.
        return message("update", "&eMOTD %new% ist verf\u00fcgbar - installiert ist %current%.")
            .replace("%new%", latest)
            .replace("%current%", current);
    }

    /** Ob der Update-Checker laufen darf. Steht in {@code update-checker} und ist standardmaessig an. */
    public boolean updateChecker() {
        return view.settings.flag("update-checker", true);
    }

    /** Ob dieser Befehl ein Neuladen meint: ueber den Alias oder das Argument "reload". */
    public boolean isReload(String label, String[] args) {
        // Matching the alias is case-insensitive and counts as a reload whatever the arguments
        // are.
        if (label != null && label.equalsIgnoreCase(commandAlias())) {
            return true;
        }
        // Otherwise only a first argument of "reload", in any case, triggers a reload.
        return args != null && args.length > 0 && args[0].equalsIgnoreCase("reload");
    }

    /** Ob Sprites laut Konfiguration gesendet werden duerfen. */
    public boolean spritesEnabled() {
        // This is only the master switch; ping also checks the client protocol against the
        // minimum.
        return view.sprites;
    }

    public boolean debug() {
        return view.debug;
    }

}
