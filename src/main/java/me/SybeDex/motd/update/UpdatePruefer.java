/*
 * Polls three release endpoints on one daemon thread, first after five seconds and then every six
 * hours, and keeps the highest plausible version number it finds. Each run fetches all three
 * sources, cleans and checks each answer, and then folds the results pairwise with a numeric
 * comparison, so the newest version wins and a failed source adds only null. Only the latest
 * result is shared with other threads, through volatile fields, and a failure is logged once until
 * a later run succeeds. Instances come only from starte, and beenden stops the thread.
 */
package me.SybeDex.motd.update;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.SybeDex.motd.kern.MotdKern;
import me.SybeDex.motd.kern.Plattform;
import me.SybeDex.motd.libs.snakeyaml.LoaderOptions;
import me.SybeDex.motd.libs.snakeyaml.Yaml;
import me.SybeDex.motd.libs.snakeyaml.constructor.SafeConstructor;

/**
 * Prüft im Hintergrund bei SpigotMC, Modrinth und Hangar, ob es eine neuere
 * Version gibt. Klappt der Abruf nicht, bleibt das Plugin unberührt; der Fehler
 * wird nur einmal gemeldet, bis wieder ein Abruf gelingt.
 */
public final class UpdatePruefer {

    public static final String RECHT = "motd.update";

    private static final String SPIGOT = "https://api.spigotmc.org/legacy/update.php?resource=139865";
    private static final String MODRINTH = "https://api.modrinth.com/v2/project/spritemotd/version";
    private static final String HANGAR = "https://hangar.papermc.io/api/v1/projects/MOTD/latestrelease";

    // Erste Prüfung nach 5 Sekunden, danach alle 6 Stunden.
    private static final long ERSTE_PRUEFUNG = 5;
    /**
     * Six hours is 21600 seconds, which matches the TimeUnit.SECONDS passed to
     * scheduleAtFixedRate.
     */
    private static final long ABSTAND = TimeUnit.HOURS.toSeconds(6);

    private final Plattform plattform;
    private final ScheduledExecutorService planer;
    /**
     * Written only by the scheduler thread in pruefen and read from any thread; volatile makes the
     * latest value visible without locking. It stays null until a run succeeds.
     */
    private volatile String neusteVersion;
    private volatile boolean fehlerGemeldet;

    private UpdatePruefer(Plattform plattform) {
        this.plattform = plattform;
        // A daemon thread never holds the JVM open, so a pending or running check does not delay
        // server shutdown.
        this.planer = Executors.newSingleThreadScheduledExecutor(aufgabe -> {
            Thread faden = new Thread(aufgabe, "MOTD-Update");
            faden.setDaemon(true);
            return faden;
        });
    }

    /** Startet die Prüfung, falls sie in der Konfiguration nicht abgeschaltet ist. */
    public static UpdatePruefer starte(Plattform plattform, MotdKern kern) {
        // Returns null when the check is disabled, so callers must test for null before calling
        // updateDa or beenden.
        if (!kern.updateChecker()) return null;
        UpdatePruefer pruefer = new UpdatePruefer(plattform);
        // A fixed-rate task that throws suppresses all later runs, which is why every source
        // method catches Throwable itself.
        pruefer.planer.scheduleAtFixedRate(pruefer::pruefen, ERSTE_PRUEFUNG, ABSTAND, TimeUnit.SECONDS);
        return pruefer;
    }

    public void beenden() {
        // Cancels all future runs and interrupts the scheduler thread; the instance cannot be
        // started again.
        planer.shutdownNow();
    }

    public boolean updateDa() {
        String neu = neusteVersion;
        // Compares against the installed version, so this is false when the sources report the
        // same or an older version.
        return neu != null && neuer(neu, plattform.pluginVersion());
    }

    public String neusteVersion() {
        return neusteVersion;
    }

    private void pruefen() {
        StringBuilder fehler = new StringBuilder();
        // Nulls drop out of the fold. For example, if the sources return null, "1.2" and "1.10",
        // the first step gives "1.2" and the second gives "1.10".
        String gefunden = besser(besser(spigot(fehler), modrinth(fehler)), hangar(fehler));
        if (gefunden == null) {
            if (!fehlerGemeldet) {
                fehlerGemeldet = true;
                String text = fehler.toString();
                // Classifies the failure only by the words in the collected exception messages, so
                // it can pick a more helpful hint.
                if (text.contains("PKIX") || text.contains("certificate") || text.contains("SSL")) {
                    plattform.info("Update-Prüfung fehlgeschlagen: Java vertraut den Zertifikaten nicht. "
                            + "Meist läuft auf dem Server eine TLS-Prüfung durch Antivirus oder Proxy. "
                            + "Die MOTD ist davon nicht betroffen. Details: " + text);
                } else {
                    plattform.info("Update-Prüfung fehlgeschlagen, das Plugin läuft normal weiter. Details: " + text);
                }
            }
            return;
        }
        // Cleared on success, so the next failure after a good run is reported again.
        fehlerGemeldet = false;
        // Logs only when the result changes, so repeated runs that find the same newer version
        // stay quiet.
        boolean neuGefunden = !gefunden.equals(neusteVersion);
        neusteVersion = gefunden;
        if (neuGefunden && updateDa()) {
            plattform.info("Update verfügbar: " + gefunden + " (installiert: " + plattform.pluginVersion() + ")");
        }
    }

    private String spigot(StringBuilder fehler) {
        try {
            // The body is plain text. A leading v is removed before the plausibility check.
            return plausibel(saeubere(hole(SPIGOT)));
        } catch (Throwable ausnahme) {
            notiere(fehler, "SpigotMC", ausnahme);
            return null;
        }
    }

    private String modrinth(StringBuilder fehler) {
        try {
            // The body is a list of version objects, and only the first entry is read.
            return plausibel(ausListe(hole(MODRINTH), "version_number"));
        } catch (Throwable ausnahme) {
            notiere(fehler, "Modrinth", ausnahme);
            return null;
        }
    }

    private String hangar(StringBuilder fehler) {
        try {
            return plausibel(saeubere(hole(HANGAR)));
        } catch (Throwable ausnahme) {
            notiere(fehler, "Hangar", ausnahme);
            return null;
        }
    }

    /**
     * Lehnt Fremdinhalte ab: eine gültige Versionsnummer ist höchstens 32 Zeichen
     * lang, enthält mindestens eine Ziffer und weder Leerzeichen noch die Zeichen
     * &lt;, &gt; oder {. So zeigt das Plugin nie eine Webserver-Fehlerseite als
     * Update an.
     */
    private static String plausibel(String version) {
        if (version == null) return null;
        String sauber = version.trim();
        // Rejects the empty string and anything over 32 characters before the per-character scan.
        // For example, "1.2.3" passes, while "<html>" fails at its first character.
        if (sauber.isEmpty() || sauber.length() > 32) return null;
        boolean ziffer = false;
        for (int i = 0; i < sauber.length(); i++) {
            char c = sauber.charAt(i);
            if (c >= '0' && c <= '9') {
                ziffer = true;
            } else if (c == '<' || c == '>' || c == '{' || c == ' ') {
                return null;
            }
        }
        return ziffer ? sauber : null;
    }

    private static void notiere(StringBuilder fehler, String name, Throwable ausnahme) {
        if (fehler.length() > 0) fehler.append(", ");
        // A null exception message is appended as the text "null" by StringBuilder.
        fehler.append(name).append(": ").append(ausnahme.getMessage());
    }

    private static String besser(String links, String rechts) {
        if (links == null || links.isEmpty()) {
            return rechts == null || rechts.isEmpty() ? null : rechts;
        }
        if (rechts == null || rechts.isEmpty()) return links;
        // On a numeric tie the left value is kept. For example, "1.0" and "1" compare equal, so
        // the earlier source wins.
        return neuer(rechts, links) ? rechts : links;
    }

    private String hole(String adresse) throws Exception {
        HttpURLConnection verbindung = (HttpURLConnection) URI.create(adresse).toURL().openConnection();
        verbindung.setConnectTimeout(5000);
        verbindung.setReadTimeout(5000);
        verbindung.setRequestProperty("Accept", "*/*");
        verbindung.setRequestProperty("User-Agent", "MOTD/" + plattform.pluginVersion());
        try (BufferedReader leser = new BufferedReader(
                new InputStreamReader(verbindung.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder puffer = new StringBuilder();
            String zeile;
            while ((zeile = leser.readLine()) != null) {
                puffer.append(zeile);
                // Lines are joined without separators, and reading stops once the buffer passes
                // one million characters.
                if (puffer.length() > 1_000_000) break;
            }
            return puffer.toString().trim();
        } finally {
            verbindung.disconnect();
        }
    }

    private static Object lese(String inhalt) {
        LoaderOptions einstellungen = new LoaderOptions();
        // The code point limit matches the read cap in hole. SafeConstructor builds only standard
        // types such as maps, lists, strings and numbers, which is all ausListe inspects.
        einstellungen.setCodePointLimit(1_000_000);
        return new Yaml(new SafeConstructor(einstellungen)).load(inhalt);
    }

    /** Liest einen Wert aus dem ersten Eintrag einer Liste von Karten: [{"version_number": "..."}] */
    private static String ausListe(String inhalt, String feld) {
        Object gelesen = lese(inhalt);
        if (gelesen instanceof List) {
            List<?> eintraege = (List<?>) gelesen;
            if (!eintraege.isEmpty() && eintraege.get(0) instanceof Map) {
                Object wert = ((Map<?, ?>) eintraege.get(0)).get(feld);
                // String.valueOf also covers values that the parser read as numbers rather than
                // strings.
                return wert == null ? null : saeubere(String.valueOf(wert));
            }
        }
        return null;
    }

    /** "v1.0" -> "1.0" */
    private static String saeubere(String version) {
        String sauber = version.trim();
        // Only one leading v or V is removed, so "vv1" becomes "v1".
        if (sauber.startsWith("v") || sauber.startsWith("V")) sauber = sauber.substring(1);
        return sauber;
    }

    /** Vergleicht Zahlenteile: 1.10 ist neuer als 1.9. */
    static boolean neuer(String neu, String alt) {
        int[] a = teile(neu);
        int[] b = teile(alt);
        int laenge = Math.max(a.length, b.length);
        for (int i = 0; i < laenge; i++) {
            int links = i < a.length ? a[i] : 0;
            int rechts = i < b.length ? b[i] : 0;
            // The first differing part decides. For example, with "1.10" and "1.9", the parts
            // [1,10] and [1,9] differ at index 1, and 10 > 9 gives true. A missing part counts as
            // 0, so "1.0.1" is newer than "1".
            if (links != rechts) return links > rechts;
        }
        // Versions that are numerically equal are never newer.
        return false;
    }

    private static int[] teile(String version) {
        // Every character except digits and dots is removed before splitting. For example,
        // "2.0-SNAPSHOT" becomes "2.0", which gives [2,0].
        String[] roh = version.replaceAll("[^0-9.]", "").split("[.]");
        int[] zahlen = new int[roh.length];
        for (int i = 0; i < roh.length; i++) {
            try {
                zahlen[i] = roh[i].isEmpty() ? 0 : Integer.parseInt(roh[i]);
            } catch (NumberFormatException fehler) {
                // A part too large for an int, such as eleven digits, is treated as 0 instead of
                // failing the comparison.
                zahlen[i] = 0;
            }
        }
        return zahlen;
    }
}
