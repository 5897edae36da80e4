/*
 * Manages the message files in the lang folder of the data directory. load creates the folder and
 * copies the bundled de_DE and en_US files only where they are missing. It then reads en_US as the
 * backup and the requested language as the main file, falling back to en_US with a warning if that
 * file is absent. text looks a key up in the chosen file, then in the backup, then returns the
 * caller's default. Before load runs, both configs are empty and only the defaults come back.
 */
package me.SybeDex.motd.core;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Laedt und liest die Nachrichten-Sprachdateien aus dem Ordner {@code lang} im Datenordner.
 * Fehlt ein Schluessel in der gewaehlten Datei, wird auf die englische zurueckgegriffen, und
 * fehlt er auch dort, auf den vom Aufrufer mitgegebenen Wert.
 */
public final class Language {

    public static final String FALLBACK_CODE = "en_US";

    private static final List<String> BUNDLED = Arrays.asList("de_DE", "en_US");
    private static final String FOLDER = "lang";

    private final ServerPlatform platform;
    private Config messages = Config.empty();
    private Config backup = Config.empty();
    private String code = FALLBACK_CODE;

    public Language(ServerPlatform platform) {
        this.platform = platform;
    }

    public String code() { return code; }

    /** Legt die mitgelieferten Sprachdateien an und liest die gewählte (mit Rueckfall). */
    public void load(String wanted) {
        Path folder = platform.dataFolder().resolve(FOLDER);
        try {
            // A failure here is only warned about; the copy and read steps that follow handle
            // their own errors.
            Files.createDirectories(folder);
        } catch (Throwable t) {
            platform.warn("Der Ordner " + folder + " konnte nicht angelegt werden.", t);
        }

        for (String name : BUNDLED) copyIfMissing(folder, name);

        // en_US dient als Rückfall für fehlende Schlüssel
        backup = read(folder, FALLBACK_CODE);

        String target = wanted == null ? "" : wanted.trim();
        // A null or blank choice means en_US.
        if (target.isEmpty()) target = FALLBACK_CODE;
        Config chosen = read(folder, target);
        if (chosen == null) {
            platform.warn("Die Sprachdatei " + folder.resolve(target + ".yml")
                    + " gibt es nicht. Es wird " + FALLBACK_CODE + " benutzt. Vorhanden: "
                    + available(folder), null);
            target = FALLBACK_CODE;
            // If en_US itself could not be read, backup is null here, and messages becomes an
            // empty Config below.
            chosen = backup;
        }
        code = target;
        messages = chosen == null ? Config.empty() : chosen;
        // backup is null when en_US was missing or unreadable; replacing it with an empty Config
        // keeps text from calling fetch on null.
        if (backup == null) backup = Config.empty();

        platform.info("Sprache geladen: " + code + " (" + folder + ")");
    }

    /** Nachricht: gewählte Sprache zuerst, sonst {@code en_US}, zuletzt der eingebaute Wert. */
    public String text(String key, String fallback) {
        Object value = messages.fetch(key);
        // Values that are not strings, such as numbers, come back as text through String.valueOf.
        if (value != null) return String.valueOf(value);
        value = backup.fetch(key);
        if (value != null) return String.valueOf(value);
        return fallback;
    }

    private void copyIfMissing(Path folder, String name) {
        Path target = folder.resolve(name + ".yml");
        if (Files.exists(target)) return; // Nutzeranpassungen bleiben heilig

        try (InputStream in = platform.bundledResource(FOLDER + "/" + name + ".yml")) {
            // A language with no bundled resource is skipped without a message.
            if (in == null) return;
            // Without copy options this call fails if the file exists by now; that error is only
            // logged, and the existing file stays.
            Files.copy(in, target);
            platform.info("Sprachdatei angelegt: " + target);
        } catch (Throwable t) {
            platform.warn("Sprachdatei " + target + " konnte nicht angelegt werden.", t);
        }
    }

    private Config read(Path folder, String name) {
        Path file = folder.resolve(name + ".yml");
        // Returns null both for a missing file and for one that failed to parse, so load treats
        // the two cases alike.
        if (!Files.exists(file)) return null;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return Config.load(reader);
        } catch (Throwable t) {
            platform.warn("Sprachdatei " + file + " konnte nicht gelesen werden.", t);
            return null;
        }
    }

    /** Listet die vorhandenen Sprachen, damit der Warn-Text hilfreich ist. */
    private String available(Path folder) {
        StringBuilder out = new StringBuilder();
        try (Stream<Path> stream = Files.list(folder)) {
            // Entries are sorted by path, so the list reads alphabetically. Only names ending in
            // .yml in any case are listed, with the four-character extension cut off, e.g.
            // "de_DE.yml" shows as "de_DE".
            for (Path entry : (Iterable<Path>) stream.sorted()::iterator) {
                String n = entry.getFileName().toString();
                if (!n.toLowerCase(Locale.ROOT).endsWith(".yml")) continue;
                if (out.length() > 0) out.append(", ");
                out.append(n.substring(0, n.length() - 4));
            }
        } catch (Throwable ignored) {
            return "keine";
        }
        return out.length() == 0 ? "keine" : out.toString();
    }
}
