/*
 * Polls three remote version sources on one background daemon thread and keeps the highest
 * plausible version number found, which callers compare with the installed plugin version. start
 * returns null when the core disables checking; otherwise the first check runs after 5 seconds and
 * then every 30 minutes until stop ends the thread. Each check asks all sources, drops failures
 * and answers that cannot be version numbers, keeps the newest through better and isNewer, and
 * stores it in a volatile field read from other threads. Failures are logged once per series of
 * failed checks.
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

import me.SybeDex.motd.core.MotdCore;
import me.SybeDex.motd.core.ServerPlatform;
import me.SybeDex.motd.libs.snakeyaml.LoaderOptions;
import me.SybeDex.motd.libs.snakeyaml.Yaml;
import me.SybeDex.motd.libs.snakeyaml.constructor.SafeConstructor;

/**
 * Prüft im Hintergrund, ob es eine neuere Version gibt.
 *
 * Läuft in einem eigenen Thread, damit beim Abruf der Server nie auf Antwort
 * wartet. Bei einem Fehler läuft das Plugin normal weiter.
 */
public final class UpdateChecker {

    /** Recht, das den Update-Hinweis zeigt. */
    public static final String PERMISSION = "motd.update";

    private static final String SPIGOT = "https://api.spigotmc.org/legacy/update.php?resource=139865";
    private static final String MODRINTH = "https://api.modrinth.com/v2/project/spritemotd/version";
    private static final String HANGAR = "https://hangar.papermc.io/api/v1/projects/MOTD/latestrelease";

    /**
     * Seconds until the first check; INTERVAL is 30 minutes expressed in seconds, 1800.
     */
    private static final long FIRST_CHECK = 5L;
    private static final long INTERVAL = TimeUnit.MINUTES.toSeconds(30);

    private final ServerPlatform platform;
    private final ScheduledExecutorService scheduler;

    /**
     * Written only by the update thread and read from server threads, hence volatile; null until a
     * check succeeds.
     */
    private volatile String latestVersion;
    /**
     * Suppresses repeated failure logs until a successful check resets it.
     */
    private volatile boolean errorReported;

    private UpdateChecker(final ServerPlatform platform) {
        this.platform = platform;
        // A single daemon thread, so checks never overlap and a pending check does not keep the
        // JVM from exiting.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
            final Thread thread = new Thread(task, "MOTD-Update");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static UpdateChecker start(final ServerPlatform platform, final MotdCore core) {
        if (!core.updateChecker()) {
            return null;
        }
        final UpdateChecker checker = new UpdateChecker(platform);
        // Fixed-rate scheduling runs check at 5 s, 1805 s, 3605 s and so on until stop.
        checker.scheduler.scheduleAtFixedRate(
                checker::check, FIRST_CHECK, INTERVAL, TimeUnit.SECONDS);
        return checker;
    }

    public void stop() {
        // Interrupts a running check and cancels future ones.
        this.scheduler.shutdownNow();
    }

    public boolean updateAvailable() {
        final String latest = this.latestVersion;
        // Compares against the installed version on every call, so after an upgrade the hint
        // disappears without a new check.
        return latest != null && isNewer(latest, this.platform.pluginVersion());
    }

    public String latestVersion() {
        return this.latestVersion;
    }

    private void check() {
        // Nach der neuesten fragen, nicht nach der ersten antwortenden Quelle.
        // Es zählt allein die Versionsnummer, die anderen Quellen bleiben als
        // Ersatz, falls eine ausfällt.
        final StringBuilder error = new StringBuilder();
        // Every source is asked on every run. Example: spigot "1.2", modrinth failing (null),
        // hangar "1.10" gives better("1.2", null) = "1.2", then better("1.2", "1.10") = "1.10".
        final String found = better(better(this.spigot(error), this.modrinth(error)), this.hangar(error));

        if (found == null) {
            if (!this.errorReported) {
                this.errorReported = true;
                final String text = error.toString();
                // Certificate-related wording in any source's error selects the TLS explanation.
                if (text.contains("PKIX") || text.contains("certificate") || text.contains("SSL")) {
                    this.platform.info("Update-Prüfung fehlgeschlagen: Java vertraut den "
                            + "Zertifikaten nicht. Meist läuft auf dem Server eine TLS-Prüfung "
                            + "durch Antivirus oder Proxy. Die MOTD ist davon nicht betroffen. "
                            + "Details: " + text);
                } else {
                    this.platform.info(
                            "Update-Prüfung fehlgeschlagen, das Plugin läuft normal weiter. "
                                    + "Details: " + text);
                }
            }
            return;
        }

        this.errorReported = false;
        // Logs the update only when the found version differs from the stored one, so the same
        // newer version is announced once, not every 30 minutes.
        final boolean isNew = !found.equals(this.latestVersion);
        this.latestVersion = found;
        if (isNew && this.updateAvailable()) {
            this.platform.info("Update verfügbar: " + found
                    + " (installiert: " + this.platform.pluginVersion() + ")");
        }
    }

    private String spigot(final StringBuilder error) {
        try {
            // Plain-text answer, stripped of a leading v and then checked for plausibility; any
            // exception only removes this source from the run.
            return plausible(clean(this.fetch(SPIGOT)));
        } catch (final Throwable exception) {
            note(error, "SpigotMC", exception);
            return null;
        }
    }

    private String modrinth(final StringBuilder error) {
        try {
            // JSON answer parsed as YAML, taking version_number from the first list entry.
            return plausible(fromList(this.fetch(MODRINTH), "version_number"));
        } catch (final Throwable exception) {
            note(error, "Modrinth", exception);
            return null;
        }
    }

    private String hangar(final StringBuilder error) {
        try {
            return plausible(clean(this.fetch(HANGAR)));
        } catch (final Throwable exception) {
            note(error, "Hangar", exception);
            return null;
        }
    }

    /**
     * Lehnt ab, was keine Versionsnummer sein kann, etwa eine Fehlerseite.
     * So scheidet diese Quelle aus und eine andere kann gewinnen.
     */
    private static String plausible(final String version) {
        final String clean = version == null ? null : version.trim();
        // More than 32 characters is treated as not a version. Example: "1.4.2" passes, "<html>"
        // fails, and "beta" fails because it has no digit.
        if (clean == null || clean.isEmpty() || clean.length() > 32) {
            return null;
        }
        boolean digit = false;
        for (int i = 0; i < clean.length(); i++) {
            final char c = clean.charAt(i);
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if (c == '<' || c == '>' || c == '{' || c == ' ') {
                // HTML, JSON-Rest oder ein Fehlertext haben hier nichts verloren.
                return null;
            }
        }
        return digit ? clean : null;
    }

    private static void note(final StringBuilder error, final String source, final Throwable exception) {
        if (error.length() > 0) {
            error.append(", ");
        }
        // Builds "Source: message" parts joined by ", ", which check then searches for certificate
        // wording.
        error.append(source).append(": ").append(exception.getMessage());
    }

    /** Nimmt von zwei Quellen mit Ergebnis die neuere. */
    private static String better(final String first, final String second) {
        // An empty or null side loses. When both have values, the first wins ties, so equal
        // versions keep the earlier source.
        if (first == null || first.isEmpty()) {
            return second == null || second.isEmpty() ? null : second;
        }
        if (second == null || second.isEmpty()) {
            return first;
        }
        return isNewer(second, first) ? second : first;
    }

    // --- Abruf ----------------------------------------------------------------

    private String fetch(final String address) throws Exception {
        final HttpURLConnection connection =
                (HttpURLConnection) URI.create(address).toURL().openConnection();
        // Five seconds each for connecting and reading, so one dead source delays a check by at
        // most about ten seconds per phase.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("User-Agent", "MOTD/" + this.platform.pluginVersion());
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            // Die Antwort ist klein, trotzdem ein Deckel für pathologische Fälle.
            final StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which keeps a plain version or JSON intact.
                // Reading stops after a line pushes the buffer past 1,000,000 characters.
                buffer.append(line);
                if (buffer.length() > 1_000_000) {
                    break;
                }
            }
            return buffer.toString().trim();
        } finally {
            // Runs even when reading throws, so the connection is always released.
            connection.disconnect();
        }
    }

    private static Object read(final String content) {
        final LoaderOptions options = new LoaderOptions();
        // SafeConstructor builds only standard types, and the code point limit matches fetch's
        // size cap.
        options.setCodePointLimit(1_000_000);
        return new Yaml(new SafeConstructor(options)).load(content);
    }

    /** Liest einen Wert aus dem ersten Eintrag einer Liste. */
    private static String fromList(final String content, final String feld) {
        final Object parsed = read(content);
        // Anything other than a non-empty list whose first element is a map yields null, which
        // plausible then rejects.
        if (!(parsed instanceof List<?> entries) || entries.isEmpty()
                || !(entries.get(0) instanceof Map)) {
            return null;
        }
        final Object value = ((Map<?, ?>) entries.get(0)).get(feld);
        return value == null ? null : clean(String.valueOf(value));
    }

    private static String clean(final String version) {
        String clean = version.trim();
        // Strips at most one leading v or V. Example: "v2.1" becomes "2.1".
        if (clean.startsWith("v") || clean.startsWith("V")) {
            clean = clean.substring(1);
        }
        return clean;
    }

    // --- Versionsvergleich ---------------------------------------------------

    /**
     * True, wenn latest neuer ist als current.
     *
     * Numerisch pro Ziffernblock: "4.10" ist größer als "4.9", eine reine
     * String-Prüfung läge dort falsch.
     */
    static boolean isNewer(final String latest, final String current) {
        final int[] latestParts = parts(latest);
        final int[] currentParts = parts(current);
        // Missing parts count as zero, so "4.1" and "4.1.0" compare equal and return false.
        final int length = Math.max(latestParts.length, currentParts.length);
        for (int i = 0; i < length; i++) {
            final int left = i < latestParts.length ? latestParts[i] : 0;
            final int right = i < currentParts.length ? currentParts[i] : 0;
            if (left != right) {
                // The first differing part decides. Example: "4.10" against "4.9" gives parts
                // [4,10] and [4,9], and 10 > 9 gives true.
                return left > right;
            }
        }
        return false;
    }

    private static int[] parts(final String version) {
        // Characters other than digits and dots are removed before splitting. Example: "v1.2.0"
        // gives [1,2,0].
        final String[] raw = version.replaceAll("[^0-9.]", "").split("[.]");
        final int[] numbers = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            try {
                numbers[i] = raw[i].isEmpty() ? 0 : Integer.parseInt(raw[i]);
            } catch (final NumberFormatException error) {
                // A part too large for an int counts as 0 instead of failing the comparison.
                numbers[i] = 0;
            }
        }
        return numbers;
    }

}
