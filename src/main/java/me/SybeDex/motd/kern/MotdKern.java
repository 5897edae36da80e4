/*
 * Turns the plugin's config.yml into the data for a server-list ping. laden copies a bundled
 * config when none exists, reads it into a Konfig and caches the MOTD and sprite switches. pruefe
 * then logs a summary and warnings about line count, width, undefined placeholders and unclosed
 * tags. ping later replaces %online% and %max%, splits the MOTD into text, tag-formatted and
 * sprite sections via zerlege, and packs everything into PingDaten. The cached fields hold the
 * state of the last load, so until laden runs, ping yields no description sections because the
 * MOTD starts empty.
 */
package me.SybeDex.motd.kern;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plattformunabhängiger Kern des Plugins.
 *
 * <p>Führt die Logik aus: Config einlesen und prüfen, Platzhalter und Sprites auflösen,
 * Spieleranzeige berechnen, MiniMessage erkennen.</p>
 *
 * <p>Der Kern fasst Plattform-Code nicht selbst an. Jede Meldung geht daher über die
 * {@link Plattform}.</p>
 */
public final class MotdKern {

    /**
     * Platzhalter im Format <code>%name%</code>, z.B. <code>%server%</code>.
     * Welche Namen als Sprite gelten, steht unter <code>sprites:</code> in der config.yml.
     */
    private static final Pattern PLATZHALTER = Pattern.compile("%([a-zA-Z0-9_-]+)%");

    /** Ungefähre Zeilenbreite in sichtbaren Zeichen, ab der der Client die MOTD abschneidet. */
    private static final int BREITE = 45;

    /**
     * Mindestabstand in Millisekunden zwischen zwei Warnungen über eine leere MOTD.
     *
     * <p>Ohne diese Bremse würde jeder Ping ins Log schreiben.</p>
     */
    private static final long WARNPAUSE = 60_000L;

    /**
     * Receives every log message and supplies the data folder and the bundled config; never
     * replaced after construction.
     */
    private final Plattform plattform;

    /**
     * Protokolle, für die ein Debug-Ping schon einmal gemeldet wurde.
     *
     * <p>Gemeldet wird nur das erste Vorkommen je Protokoll.</p>
     */
    private final Set<Integer> gemeldet = ConcurrentHashMap.newKeySet();

    /**
     * Starts as an empty Konfig so getters such as befehlName return their defaults before the
     * first load.
     */
    private Konfig konfig = Konfig.leer();
    /**
     * Raw MOTD text as read, with placeholders still in it; an empty value makes ping return no
     * sections.
     */
    private String motd = "";
    private boolean spritesAktiviert = true;
    /**
     * Pings with a protocol below this value get fallback text instead of sprites; overwritten
     * from sprite-min-protokoll on every load.
     */
    private int spriteMinProtokoll = 773;
    /**
     * Turns on the one-off report per protocol in ping and the raw line dump in pruefe.
     */
    private boolean debug;

    /** Zeitpunkt der letzten Warnung über eine leere MOTD (für die Drosselung). */
    private volatile long letzteWarnung;

    public MotdKern(Plattform plattform) {
        this.plattform = plattform;
    }

    /** Die zuletzt geladene Konfiguration. */
    public Konfig konfig() {
        return konfig;
    }

    /**
     * Lädt die config.yml neu, legt sie bei Bedarf aus der Jar an und prüft sie.
     *
     * <p>Schlägt das Laden fehl, bleibt die alte MOTD erhalten und die Ursache wird gemeldet.</p>
     */
    public void laden() {
        // Kept so the catch block can put the last working MOTD back.
        String vorherige = motd;
        try {
            Path ordner = plattform.datenOrdner();
            // Creates the folder and any missing parents, and does nothing when it already exists.
            Files.createDirectories(ordner);
            Path datei = ordner.resolve("config.yml");

            // Only a missing file is filled from the jar, so an existing file is never
            // overwritten.
            if (!Files.exists(datei)) {
                try (InputStream in = plattform.mitgelieferteConfig()) {
                    // Null means the jar has no bundled config; laden returns early and leaves
                    // every field as it was.
                    if (in == null) {
                        plattform.warnung("config.yml liegt nicht in der Jar - die MOTD bleibt unverändert.", null);
                        return;
                    }
                    Files.copy(in, datei);
                    plattform.info("config.yml wurde angelegt: " + datei);
                }
            }

            Konfig geladen;
            // Read as UTF-8 so umlauts and symbols in the MOTD survive; the reader is closed even
            // when parsing throws.
            try (Reader leser = Files.newBufferedReader(datei, StandardCharsets.UTF_8)) {
                geladen = Konfig.lade(leser);
            }

            // Fields are assigned only after Konfig.lade has returned, so a parse error leaves the
            // previous configuration in place.
            this.konfig = geladen;
            this.motd = konfig.text("motd", "");
            this.spritesAktiviert = konfig.schalter("sprites-aktiviert", true);
            this.spriteMinProtokoll = konfig.zahl("sprite-min-protokoll", 773);
            this.debug = konfig.schalter("debug", false);
            // Clearing lets each protocol be reported once more after a reload.
            this.gemeldet.clear();

            pruefe(datei);
        } catch (Throwable fehler) {
            this.motd = vorherige;
            // The wording depends on whether an earlier MOTD exists to fall back on.
            String folge = vorherige.isEmpty()
                    ? "es wird KEINE MOTD gesetzt, der Server zeigt seine eigene."
                    : "die zuletzt funktionierende MOTD bleibt aktiv.";
            plattform.warnung("config.yml konnte nicht gelesen werden - " + folge + " Grund: " + kurz(fehler), fehler);
        }
    }

    /** Prüft die gerade geladene Konfiguration und meldet jedes einzelne Fundstück. */
    private void pruefe(Path datei) {
        // A blank MOTD skips all further checks, since there are no lines, placeholders or tags to
        // inspect.
        if (motd == null || motd.trim().isEmpty()) {
            // Leere MOTD: bei jedem Neuladen sichtbar melden.
            motd = motd == null ? "" : motd;
            plattform.warnung("In der config.yml steht keine MOTD (Schlüssel 'motd') - der Server zeigt weiter seine eigene MOTD aus der server.properties.", null);
            return;
        }

        // Split only on \n; the line count and widths below refer to these pieces.
        String[] zeilen = motd.split("\n");
        List<String> spriteNamen = konfig.schluessel("sprites");

        // Zusammenfassung der geladenen Einstellungen.
        plattform.info("MOTD geladen: " + zeilen.length + " Zeile(n), " + spriteNamen.size()
                + " Sprite(s) definiert, Format '" + konfig.text("format", "auto") + "', Sprites "
                + (spritesAktiviert ? "ab Protokoll " + spriteMinProtokoll : "aus")
                + (debug ? ", Debug an" : ""));

        if (zeilen.length > 2) {
            plattform.warnung("Die MOTD hat " + zeilen.length + " Zeilen - Minecraft zeigt nur 2, der Rest wird verworfen.", null);
        }
        for (int i = 0; i < zeilen.length; i++) {
            // Width comes from the approximation in sichtbareLaenge, so color codes and tags alone
            // do not trigger the warning.
            int breite = sichtbareLaenge(zeilen[i]);
            if (breite > BREITE) {
                plattform.warnung("Zeile " + (i + 1) + " der MOTD ist etwa " + breite
                        + " Zeichen breit - der Client schneidet ab rund " + BREITE
                        + " Zeichen ab. Farbcodes und Tags zählen dabei nicht mit.", null);
            }
        }

        // Scans the raw text before %online% and %max% are replaced, which is why those two names
        // are skipped below.
        Matcher treffer = PLATZHALTER.matcher(motd);
        while (treffer.find()) {
            String name = treffer.group(1).toLowerCase(Locale.ROOT);
            if (name.equals("online") || name.equals("max")) {
                continue;
            }
            // Names are lower-cased before the lookup, so %Herz% checks sprites.herz, the same
            // rule zerlege uses.
            if (!konfig.vorhanden("sprites." + name)) {
                plattform.warnung("%" + name + "% steht in der MOTD, ist aber unter 'sprites' nicht definiert - "
                        + "es wird als reiner Text angezeigt. Definiert sind: " + spriteNamen, null);
            }
        }

        // Only the first unclosed kind is reported, gradient before rainbow.
        String offen = offenerTag(motd);
        if (offen != null) {
            plattform.warnung("Der Tag <" + offen + "> in der MOTD wird nie geschlossen - er färbt alles bis zum Ende der Zeile.", null);
        }

        if (debug) {
            plattform.info("Debug: gelesen aus " + datei);
            for (int i = 0; i < zeilen.length; i++) {
                plattform.info("Debug: Zeile " + (i + 1) + " roh = " + zeilen[i]);
            }
        }
    }

    /** Baut die tatsächlich gesendeten Server-Ping-Daten zusammen. */
    public PingDaten ping(int echtOnline, int echtMax, int protokoll) {
        // Online count: mode FEST gives the configured value, ONLINE_PLUS adds that value to the
        // real count, and anything else keeps the real count.
        int online = zahl("spieler.online-modus", "spieler.online-wert", echtOnline, echtOnline);
        // For ONLINE_PLUS, max uses the already resolved online count as its base; e.g. online
        // resolved to 12 and max-wert 1 give max 13.
        int max = zahl("spieler.max-modus", "spieler.max-wert", echtMax, online);

        // Sprites are used only when enabled and the client protocol reaches the configured
        // minimum; otherwise zerlege inlines each sprite's fallback text.
        boolean sprites = spritesAktiviert && protokoll >= spriteMinProtokoll;
        // Counts are substituted first, so a sprite named online or max can never match here.
        List<Abschnitt> beschreibung = zerlege(ersetze(motd, online, max), sprites);

        boolean versionAktiv = konfig.schalter("version-anzeige.aktiv", false);
        // The version text gets the same count substitution but is flattened to legacy codes,
        // because it is sent as a plain string.
        String versionText = flach(ersetze(konfig.text("version-anzeige.text", "&2%online%&8/&2%max%"), online, max));
        // A missing key yields -1, which is passed on unchanged.
        int versionProtokoll = konfig.zahl("version-anzeige.protokoll", -1);

        // Empty when substitution and fallbacks leave nothing, e.g. an empty MOTD, or one holding
        // only a sprite whose fallback is blank on an older client.
        if (beschreibung.isEmpty()) {
            // Leere MOTD melden; die Ping-Daten werden trotzdem zurückgegeben.
            warneLeer();
        } else if (debug && gemeldet.add(protokoll)) {
            // add returns true only for a protocol not yet in the concurrent set, so each protocol
            // is logged at most once per load.
            plattform.info("Debug: Ping mit Protokoll " + protokoll + " -> " + beschreibung.size()
                    + " Abschnitt(e), Sprites " + (sprites ? "an" : "aus, Fallback wird benutzt")
                    + ", Aufbau " + arten(beschreibung));
        }

        // PingDaten keeps a reference to the section list built here, not a copy.
        return new PingDaten(online, max, beschreibung, versionAktiv, versionText, versionProtokoll);
    }

    /** Meldet eine leere MOTD - höchstens einmal je {@link #WARNPAUSE}. */
    private void warneLeer() {
        long jetzt = System.currentTimeMillis();
        // letzteWarnung starts at 0, so the first empty ping always warns, and later ones within
        // 60 seconds are dropped.
        if (jetzt - letzteWarnung < WARNPAUSE) {
            return;
        }
        letzteWarnung = jetzt;
        plattform.warnung("Die MOTD wäre leer - das Plugin lässt sie deshalb unangetastet, "
                + "damit im Serverbrowser nicht nur eine leere Zeile steht. Prüfe den "
                + "Schlüssel 'motd' in der config.yml und führe /motd aus.", null);
    }

    /** Fasst den Aufbau der MOTD kompakt zusammen, z.B. "Text+Sprite+Text". */
    private static String arten(List<Abschnitt> teile) {
        StringBuilder aus = new StringBuilder();
        for (Abschnitt teil : teile) {
            if (aus.length() > 0) {
                aus.append('+');
            }
            // The ternary checks Sprite first, then Tags, then plain Text, so a section reporting
            // more than one kind is labelled by the first match.
            aus.append(teil.istSprite() ? "Sprite" : teil.istJson() ? "Tags" : "Text");
        }
        return aus.toString();
    }

    /** Fasst eine Exception in einer kurzen Zeile zusammen. */
    private static String kurz(Throwable fehler) {
        // Without a message, the simple class name is shown instead, e.g. NullPointerException.
        String meldung = fehler.getMessage();
        if (meldung == null || meldung.isEmpty()) {
            return fehler.getClass().getSimpleName();
        }
        // Auf eine Zeile und höchstens 240 Zeichen kürzen.
        String eine = meldung.replace('\n', ' ').replace('\r', ' ').trim();
        // Longer messages keep their first 240 characters, followed by ... .
        return eine.length() > 240 ? eine.substring(0, 240) + "..." : eine;
    }

    /**
     * Zählt ungefähr die sichtbaren Zeichen einer MOTD-Zeile.
     *
     * <p>Farbcodes, <code>&amp;x</code>-Hexfarben und Tags in spitzen Klammern werden
     * übersprungen. Ein Platzhalter <code>%name%</code> zählt als zwei Zeichen.</p>
     */
    static int sichtbareLaenge(String text) {
        // Example: &aHallo %online% gives 8, since &a is skipped, Hallo and the space count 6 and
        // the placeholder counts 2.
        int breite = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // An & at the end of the line has no code after it and counts as a normal character.
            if (c == '&' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                // A hex color is skipped only when all 14 characters are present; otherwise x is
                // not a listed code, so & and x count as two visible characters.
                if (code == 'x' && i + 13 < text.length()) {
                    i += 13; // &x&R&R&G&G&B&B
                    continue;
                }
                // Any other character after & is not a code, so the & counts normally.
                if ("0123456789abcdefklmnor".indexOf(code) >= 0) {
                    i++;
                    continue;
                }
            }
            // Everything from < to the next > is skipped, even if it is not a real tag; a <
            // without a later > counts as one character.
            if (c == '<') {
                int ende = text.indexOf('>', i);
                if (ende > i) {
                    i = ende;
                    continue;
                }
            }
            if (c == '%') {
                // A lone % with no partner later in the line counts as one character.
                int ende = text.indexOf('%', i + 1);
                if (ende > i) {
                    breite += 2; // Platzhalter zählen als zwei Zeichen
                    i = ende;
                    continue;
                }
            }
            breite++;
        }
        return breite;
    }

    /** Findet einen Verlaufs- oder Regenbogen-Tag, der öfter geöffnet als geschlossen wird. */
    private static String offenerTag(String text) {
        // Compared in lower case so that <Gradient> and </GRADIENT> count too.
        String klein = text.toLowerCase(Locale.ROOT);
        for (String name : new String[]{"gradient", "rainbow"}) {
            // <gradient matches opening tags with or without arguments but never a closing tag,
            // because that has a slash after the <.
            if (zaehle(klein, "<" + name) > zaehle(klein, "</" + name + ">")) {
                return name;
            }
        }
        return null;
    }

    private static int zaehle(String text, String teil) {
        int treffer = 0;
        // Restarting at i + 1 also counts overlapping occurrences.
        for (int i = text.indexOf(teil); i >= 0; i = text.indexOf(teil, i + 1)) {
            treffer++;
        }
        return treffer;
    }

    /**
     * Reads mode and value again on every ping; the mode is compared in upper case, so fest works
     * as well, and a missing mode key means ECHT and a missing value means 0.
     */
    private int zahl(String modusPfad, String wertPfad, int echt, int bezug) {
        String modus = konfig.text(modusPfad, "ECHT").toUpperCase(Locale.ROOT);
        int wert = konfig.zahl(wertPfad, 0);
        if (modus.equals("FEST")) {
            return wert;
        }
        if (modus.equals("ONLINE_PLUS")) {
            return bezug + wert;
        }
        return echt;
    }

    /**
     * Case-sensitive: only the exact lower-case forms %online% and %max% are replaced.
     */
    private String ersetze(String text, int online, int max) {
        return text.replace("%online%", String.valueOf(online)).replace("%max%", String.valueOf(max));
    }

    /**
     * Zerlegt eine MOTD-Zeile in Text und Sprites.
     *
     * <p>Es werden nur Platzhalter ersetzt, die unter <code>sprites:</code> in der config.yml
     * tatsächlich definiert sind - vergessene Platzhalter bleiben so als Text sichtbar statt
     * stillschweigend zu verschwinden.</p>
     */
    public List<Abschnitt> zerlege(String text, boolean spritesErlaubt) {
        // Example: A %herz% B with sprites.herz defined gives Text A, Sprite herz, Text B when
        // sprites are allowed, and otherwise one Text section holding A, the fallback and B.
        List<Abschnitt> teile = new ArrayList<>();
        StringBuilder puffer = new StringBuilder();
        int position = 0;
        Matcher treffer = PLATZHALTER.matcher(text);
        while (treffer.find()) {
            String name = treffer.group(1).toLowerCase(Locale.ROOT);
            // An undefined name is skipped without moving position, so its %name% stays in the
            // text copied later.
            if (!konfig.vorhanden("sprites." + name)) {
                continue;
            }
            // Copies the text between the previous used placeholder and this one.
            puffer.append(text, position, treffer.start());
            if (spritesErlaubt) {
                // The text gathered so far becomes its own section before the sprite, so the order
                // of the MOTD is kept.
                schreibeText(teile, puffer);
                teile.add(Abschnitt.sprite(sprite(name)));
            } else {
                // On older protocols the fallback joins the surrounding text, so neighbouring text
                // and fallbacks end up in one section.
                puffer.append(konfig.text("sprites." + name + ".fallback", ""));
            }
            position = treffer.end();
        }
        // Adds the rest after the last used placeholder; an empty remainder adds no section.
        puffer.append(text.substring(position));
        schreibeText(teile, puffer);
        return teile;
    }

    /**
     * Missing keys fall back to the blocks atlas, an empty image name, white and an empty
     * fallback.
     */
    private Sprite sprite(String name) {
        return new Sprite(name,
                konfig.text("sprites." + name + ".atlas", "minecraft:blocks"),
                konfig.text("sprites." + name + ".sprite", ""),
                konfig.text("sprites." + name + ".farbe", "white"),
                konfig.text("sprites." + name + ".fallback", ""));
    }

    private void schreibeText(List<Abschnitt> teile, StringBuilder puffer) {
        // An empty buffer adds nothing, so back-to-back sprites get no empty text section between
        // them; the buffer is cleared after each section it adds.
        if (puffer.length() == 0) {
            return;
        }
        String roh = puffer.toString();
        // Tag text is parsed once into runs, and both the JSON form and the legacy form are built
        // from those runs.
        if (nutzeMini(roh)) {
            List<MiniFormat.Lauf> laeufe = MiniFormat.zerlege(roh);
            teile.add(Abschnitt.formatiert(MiniFormat.alsJson(laeufe), MiniFormat.alsLegacy(laeufe)));
        } else {
            teile.add(Abschnitt.text(roh));
        }
        puffer.setLength(0);
    }

    private boolean nutzeMini(String text) {
        // legacy never uses the tag parser and minimessage always does; any other value, including
        // auto, decides per text by whether it contains tags.
        String modus = konfig.text("format", "auto").toLowerCase(Locale.ROOT);
        if (modus.equals("legacy")) {
            return false;
        }
        if (modus.equals("minimessage")) {
            return true;
        }
        return MiniFormat.enthaeltTags(text);
    }

    /** Übersetzt MiniMessage in Legacy, wo kein JSON nötig ist - etwa für Versionstext und Nachrichten. */
    private String flach(String text) {
        return nutzeMini(text) ? MiniFormat.alsLegacy(MiniFormat.zerlege(text)) : text;
    }

    // ------------------------------------------------------------------ Hilfen für die Plattform

    public String befehlName() {
        // Command settings are read from the current Konfig on every call, so new values apply
        // right after laden.
        return konfig.text("befehl.name", "motd");
    }

    public String befehlAlias() {
        return konfig.text("befehl.alias", "motdreload");
    }

    public String befehlRecht() {
        return konfig.text("befehl.rechte", "motd.admin");
    }

    public String nachricht(String pfad, String standard) {
        // Prefix and message are converted together as one string; a missing prefix adds nothing.
        return flach(konfig.text("nachrichten.prefix", "") + konfig.text(pfad, standard));
    }

    public String updateMeldung(String neu, String alt) {
        // The version placeholders are replaced after conversion, so the inserted version strings
        // are never parsed as tags.
        return nachricht("nachrichten.update", "&eMOTD %neu% ist verfügbar - installiert ist %alt%.")
                .replace("%neu%", neu).replace("%alt%", alt);
    }

    public boolean updateChecker() {
        return konfig.schalter("update-checker", true);
    }

    /** Ob die eingegebene Bezeichnung das Neuladen meint. */
    public boolean istNeuladen(String bezeichnung, String[] argumente) {
        // The alias alone means reload; under any other label, the first argument must be reload,
        // in any case. A null label or null arguments just fail the test.
        if (bezeichnung != null && bezeichnung.equalsIgnoreCase(befehlAlias())) {
            return true; // der Alias IST der Reload-Befehl
        }
        return argumente != null && argumente.length > 0 && argumente[0].equalsIgnoreCase("reload");
    }

    public boolean spritesAktiviert() {
        return spritesAktiviert;
    }

    public boolean debug() {
        return debug;
    }
}
