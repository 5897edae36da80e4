/*
 * Wraps a parsed YAML tree of nested maps and reads values by dot-separated paths. Each getter
 * converts loosely and returns the caller's fallback when the path is missing or unusable. load
 * parses with SnakeYAML's SafeConstructor, rejects duplicate keys and caps the input size. A
 * document whose root is not a mapping becomes an empty Config. A path that runs into a missing
 * key or a non-map value simply yields null.
 */
package me.SybeDex.motd.core;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.SybeDex.motd.libs.snakeyaml.LoaderOptions;
import me.SybeDex.motd.libs.snakeyaml.Yaml;
import me.SybeDex.motd.libs.snakeyaml.constructor.SafeConstructor;

/**
 * Freundliche YAML-Kapsel: Pfade lesen ({@code motd.lines}), defekte Wege sauber als {@code null}
 * melden. Frischer Motor pro Laden, kein geteilter Zustand.
 */
public final class Config {

    private final Map<String, Object> values;

    private Config(Map<String, Object> values) {
        this.values = values;
    }

    public static Config empty() {
        return new Config(new LinkedHashMap<>());
    }

    public static Config load(Reader reader) {
        LoaderOptions options = new LoaderOptions();
        // Riesendateien sperren, Schlüssel-Mehrfachheit nicht erlauben
        options.setCodePointLimit(4_194_304);
        options.setAllowDuplicateKeys(false);
        Object loaded = new Yaml(new SafeConstructor(options)).load(reader);
        return loaded instanceof Map ? new Config((Map<String, Object>) loaded) : empty();
    }

    @SuppressWarnings("unchecked")
    public Object fetch(String path) {
        Object cursor = values;
        // Every dot starts a new segment, so "motd.lines" looks up "lines" inside "motd", and keys
        // that themselves contain dots cannot be reached.
        for (String seg : path.split("\\.")) {
            if (!(cursor instanceof Map)) return null;
            cursor = ((Map<String, Object>) cursor).get(seg);
        }
        return cursor;
    }

    public boolean has(String path) { return fetch(path) != null; }

    public String text(String path, String fallback) {
        Object v = fetch(path);
        return v == null ? fallback : String.valueOf(v);
    }

    public int number(String path, int fallback) {
        Object v = fetch(path);
        // A YAML decimal is truncated by intValue, so 1.5 gives 1.
        if (v instanceof Number) return ((Number) v).intValue();
        if (v != null) {
            // A string such as " 12 " still parses after trimming; "abc" or "1.5" given as text
            // falls back.
            try { return Integer.parseInt(String.valueOf(v).trim()); } catch (NumberFormatException ignored) { }
        }
        return fallback;
    }

    public boolean flag(String path, boolean fallback) {
        Object v = fetch(path);
        if (v instanceof Boolean) return (Boolean) v;
        // Any other non-null value counts as true only if its text is "true" ignoring case, so
        // "yes" or "1" give false rather than the fallback.
        return v == null ? fallback : Boolean.parseBoolean(String.valueOf(v).trim());
    }

    /** Liste, aber ebenso toleriert: ein einsamer Text wird zur Einzelzeile. */
    @SuppressWarnings("unchecked")
    public List<String> textList(String path) {
        Object v = fetch(path);
        List<String> out = new ArrayList<>();
        if (v instanceof List) {
            // Null entries are dropped; other entries such as numbers are converted with
            // String.valueOf.
            for (Object o : (List<Object>) v) if (o != null) out.add(String.valueOf(o));
        } else if (v != null) {
            String s = String.valueOf(v);
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Schlüssel einer Abbildung; leer, wenn unter dem Pfad keine Abbildung steht. */
    @SuppressWarnings("unchecked")
    public List<String> keys(String path) {
        Object v = fetch(path);
        List<String> out = new ArrayList<>();
        // Non-string keys such as numbers come back as text, in the map's own iteration order.
        if (v instanceof Map) for (Object k : ((Map<Object, Object>) v).keySet()) out.add(String.valueOf(k));
        return out;
    }
}
