/*
 * Loads the bStats settings that a platform shares with other plugins and turns them into one
 * immutable value. lade picks a reader by the platform's bStats name, and each reader fills the
 * same six fields. The YAML and Sponge readers create and store a random server UUID when none is
 * found, so later starts reuse it. The YAML reader also converts older key=value files into the
 * layout written by schreibeYaml.
 */
package me.SybeDex.motd.metrics;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.SybeDex.motd.core.ServerPlatform;
import me.SybeDex.motd.libs.bstats.config.MetricsConfig;
import me.SybeDex.motd.libs.snakeyaml.LoaderOptions;
import me.SybeDex.motd.libs.snakeyaml.Yaml;
import me.SybeDex.motd.libs.snakeyaml.constructor.SafeConstructor;

/** Liest und schreibt die bStats-Dateien aller Plattformen und abstrahiert ihr unterschiedliches Format. */
final class BstatsDatei {

    /** Der bStats-Infotext am Anfang der geschriebenen YAML-Datei. */
    private static final List<String> KOPF = Arrays.asList(
            "# bStats (https://bStats.org) collects some basic information for plugin authors, like how",
            "# many people use their plugin and their total player count. It's recommended to keep bStats",
            "# enabled, but if you're not comfortable with this, you can turn this setting off. There is no",
            "# performance penalty associated with having metrics enabled, and data sent to bStats is fully",
            "# anonymous.",
            "# Learn more here: https://bstats.org/docs/server-owners");

    /**
     * The fields are package-private and final, and Metrics reads them directly after lade
     * returns.
     */
    final boolean aktiv;
    final String serverUuid;
    final boolean fehlerLoggen;
    final boolean datenLoggen;
    final boolean antwortLoggen;
    final Path pfad;

    private BstatsDatei(boolean aktiv, String serverUuid, boolean fehlerLoggen, boolean datenLoggen,
                        boolean antwortLoggen, Path pfad) {
        this.aktiv = aktiv;
        this.serverUuid = serverUuid;
        this.fehlerLoggen = fehlerLoggen;
        this.datenLoggen = datenLoggen;
        this.antwortLoggen = antwortLoggen;
        this.pfad = pfad;
    }

    /** Liest die bStats-Datei der jeweiligen Plattform - die gemeinsame bStats-Datei aus Sicht des Plugin-Ordners. */
    static BstatsDatei lade(ServerPlatform plattform) throws IOException {
        // The folder lies beside the plugin's own data folder under the same parent, e.g.
        // plugins/X becomes plugins/bStats; this needs a data folder path that has a parent.
        Path ordner = plattform.dataFolder().getParent().resolve("bStats");
        // Any name other than velocity or sponge, bungeecord included, goes to the YAML reader.
        switch (plattform.bstatsPlatform()) {
            case "velocity":
                return velocity(ordner.resolve("config.txt"));
            case "sponge":
                return sponge(ordner);
            default:
                return yaml(ordner.resolve("config.yml"));
        }
    }

    /** Liest die config.txt ueber die MetricsConfig der bStats-Bibliothek. */
    private static BstatsDatei velocity(Path datei) throws IOException {
        // Reading config.txt, and any creating of it, is left to MetricsConfig; the file path is
        // kept only as pfad for log messages.
        MetricsConfig einstellungen = new MetricsConfig(datei.toFile(), true);
        return new BstatsDatei(einstellungen.isEnabled(), einstellungen.getServerUUID(),
                einstellungen.isLogErrorsEnabled(), einstellungen.isLogSentDataEnabled(),
                einstellungen.isLogResponseStatusTextEnabled(), datei);
    }

    private static BstatsDatei yaml(Path datei) throws IOException {
        // A missing file is written at once with defaults (enabled, all logging off) and a fresh
        // UUID, so the ID stays the same across restarts.
        if (!Files.exists(datei)) {
            String uuid = UUID.randomUUID().toString();
            schreibeYaml(datei, true, uuid, false, false, false);
            return new BstatsDatei(true, uuid, false, false, false, datei);
        }
        // The lines are kept for the key=value fallback, and the joined text goes to the YAML
        // parser.
        List<String> zeilen = Files.readAllLines(datei, StandardCharsets.UTF_8);
        String inhalt = String.join("\n", zeilen);
        boolean aktiv = true;
        String uuid = null;
        boolean fehler = false;
        boolean daten = false;
        boolean antwort = false;
        Object gelesen = null;
        try {
            // Any parse failure, even an Error, is handled like non-YAML content and sends the
            // file to the line reader below.
            gelesen = new Yaml(new SafeConstructor(new LoaderOptions())).load(inhalt);
        } catch (Throwable ignoriert) {
            gelesen = null;
        }
        // A key=value file usually parses as one plain string, not a map; e.g. the lines
        // enabled=true and server-uuid=abc fold into a single scalar and so reach the else branch.
        if (gelesen instanceof Map<?, ?>) {
            Map<?, ?> werte = (Map<?, ?>) gelesen;
            // Missing keys keep their defaults: enabled is true and every log flag is false.
            aktiv = wahr(werte.get("enabled"), true);
            uuid = text(werte.get("serverUuid"));
            fehler = wahr(werte.get("logFailedRequests"), false);
            daten = wahr(werte.get("logSentData"), false);
            antwort = wahr(werte.get("logResponseStatusText"), false);
        } else {
            // Kein YAML: "schluessel=wert"-Zeilen lesen und bei vorhandener UUID ins YAML-Format umschreiben.
            aktiv = wahr(zeilenwert(zeilen, "enabled"), true);
            uuid = text(zeilenwert(zeilen, "server-uuid"));
            fehler = wahr(zeilenwert(zeilen, "log-errors"), false);
            daten = wahr(zeilenwert(zeilen, "log-sent-data"), false);
            antwort = wahr(zeilenwert(zeilen, "log-response-status-text"), false);
            // Without a UUID, no rewrite happens here; the block below writes the file once, with
            // a fresh UUID.
            if (uuid != null) {
                schreibeYaml(datei, aktiv, uuid, fehler, daten, antwort);
            }
        }
        // Reached for a YAML map without serverUuid, a blank UUID, or a line file without
        // server-uuid; the whole file is then rewritten and loses any other keys or comments.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            schreibeYaml(datei, aktiv, uuid, fehler, daten, antwort);
        }
        return new BstatsDatei(aktiv, uuid, fehler, daten, antwort, datei);
    }

    /**
     * Liest UUID und Log-Einstellungen aus der gemeinsamen config.conf. Fehlt dort die UUID, wird sie aus
     * der eigenen Datei gelesen oder neu erzeugt und dort abgelegt - geschrieben wird nur die eigene Datei.
     */
    private static BstatsDatei sponge(Path ordner) throws IOException {
        Path gemeinsam = ordner.resolve("config.conf");
        String uuid = null;
        boolean fehler = false;
        boolean daten = false;
        boolean antwort = false;
        // The shared config.conf is only read, never written; if it is missing, every log flag
        // stays false.
        if (Files.exists(gemeinsam)) {
            List<String> zeilen = Files.readAllLines(gemeinsam, StandardCharsets.UTF_8);
            uuid = text(hoconwert(zeilen, "serverUuid"));
            fehler = wahr(hoconwert(zeilen, "logFailedRequests"), false);
            daten = wahr(hoconwert(zeilen, "logSentData"), false);
            antwort = wahr(hoconwert(zeilen, "logResponseStatusText"), false);
        }
        Path eigene = ordner.resolve("motd-server-uuid.txt");
        // The own file is read only when config.conf gave no UUID, so a UUID in config.conf always
        // wins.
        if (uuid == null && Files.exists(eigene)) {
            uuid = text(new String(Files.readAllBytes(eigene), StandardCharsets.UTF_8).trim());
        }
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // The folder is created because neither file may exist yet on a first start.
            Files.createDirectories(ordner);
            Files.write(eigene, uuid.getBytes(StandardCharsets.UTF_8));
        }
        // aktiv is always true here because this reader reads no enabled key; pfad names
        // config.conf even when the UUID came from the own file.
        return new BstatsDatei(true, uuid, fehler, daten, antwort, gemeinsam);
    }

    /**
     * Builds the whole file from KOPF plus the five keys and overwrites any old content; the
     * parent folder is created first so this also works on a first start.
     */
    private static void schreibeYaml(Path datei, boolean aktiv, String uuid, boolean fehler, boolean daten,
                                     boolean antwort) throws IOException {
        List<String> aus = new ArrayList<>(KOPF);
        aus.add("enabled: " + aktiv);
        aus.add("serverUuid: " + uuid);
        aus.add("logFailedRequests: " + fehler);
        aus.add("logSentData: " + daten);
        aus.add("logResponseStatusText: " + antwort);
        Files.createDirectories(datei.getParent());
        Files.write(datei, aus, StandardCharsets.UTF_8);
    }

    /**
     * Returns the trimmed text after the first line that starts with key=, ignoring leading
     * spaces, or null if no line matches; e.g. "log-errors = true" does not match because of the
     * space before =, so the default applies.
     */
    private static String zeilenwert(List<String> zeilen, String schluessel) {
        String anfang = schluessel + "=";
        for (String zeile : zeilen) {
            String sauber = zeile.trim();
            if (sauber.startsWith(anfang)) {
                return sauber.substring(anfang.length()).trim();
            }
        }
        return null;
    }

    /** Liest "schluessel = wert" oder "schluessel: wert" - so lauten HOCONs Zuweisungen. */
    private static String hoconwert(List<String> zeilen, String schluessel) {
        for (String zeile : zeilen) {
            String sauber = zeile.trim();
            if (!sauber.startsWith(schluessel)) {
                continue;
            }
            // Requiring = or : right after the key keeps longer keys from matching, e.g.
            // logSentDataX = true is skipped when looking for logSentData.
            String rest = sauber.substring(schluessel.length()).trim();
            if (!rest.startsWith("=") && !rest.startsWith(":")) {
                continue;
            }
            String wert = rest.substring(1).trim();
            // Only one pair of surrounding double quotes is removed: serverUuid = "abc" gives abc,
            // while a lone quote stays.
            if (wert.length() >= 2 && wert.startsWith("\"") && wert.endsWith("\"")) {
                wert = wert.substring(1, wert.length() - 1);
            }
            return wert;
        }
        return null;
    }

    /**
     * Booleans pass through unchanged; any other value counts only if its trimmed text is true or
     * false in any case, e.g. "TRUE" gives true, while null, "1" or "yes" fall back to standard.
     */
    private static boolean wahr(Object wert, boolean standard) {
        if (wert instanceof Boolean) {
            return (Boolean) wert;
        }
        if (wert == null) {
            return standard;
        }
        String klein = String.valueOf(wert).trim().toLowerCase(Locale.ROOT);
        if (klein.equals("true")) {
            return true;
        }
        if (klein.equals("false")) {
            return false;
        }
        return standard;
    }

    /**
     * Turns null and blank values into null, so callers treat an empty serverUuid like a missing
     * one and create a new UUID.
     */
    private static String text(Object wert) {
        if (wert == null) {
            return null;
        }
        String sauber = String.valueOf(wert).trim();
        return sauber.isEmpty() ? null : sauber;
    }
}
