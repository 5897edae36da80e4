/*
 * Wraps the map loaded by the bundled YAML parser and reads values by dot-separated paths. hole
 * walks nested maps, and the typed getters build on it, returning the given default when the path
 * is missing. Keys are matched as strings, so a YAML key that loads as a number or a boolean is
 * never found through a path.
 */
package me.SybeDex.motd.kern;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.SybeDex.motd.libs.snakeyaml.Yaml;

/** Minimaler YAML-Zugriff über den im Paket gebündelten {@link Yaml}-Parser. */
public final class Konfig {

  private final Map<String, Object> werte;

  private Konfig(Map<String, Object> werte) {
    this.werte = werte;
  }

  public static Konfig leer() {
    return new Konfig(new LinkedHashMap<>());
  }

  /** Liest YAML; bei leerer oder nicht-tabellarischer Datei eine leere Konfig. */
  @SuppressWarnings("unchecked")
  public static Konfig lade(Reader leser) {
    Object geladen = new Yaml().load(leser);
    // An empty file loads as null, and a top-level list or scalar isn't a Map; both cases give an
    // empty Konfig.
    return geladen instanceof Map ? new Konfig((Map<String, Object>) geladen) : leer();
  }

  /** Navigiert einen Punkt-Pfad ({@code servers.mine}); {@code null} bei Sackgasse. */
  @SuppressWarnings("unchecked")
  public Object hole(String pfad) {
    Object aktuell = werte;
    // For example, "servers.mine" looks up "servers" and then "mine" inside it; if "servers" holds
    // a string, the next step returns null.
    for (String teil : pfad.split("\\.")) {
      if (!(aktuell instanceof Map)) return null;
      aktuell = ((Map<String, Object>) aktuell).get(teil);
    }
    return aktuell;
  }

  public boolean vorhanden(String pfad) {
    return hole(pfad) != null;
  }

  public String text(String pfad, String standard) {
    Object wert = hole(pfad);
    return wert == null ? standard : String.valueOf(wert);
  }

  public int zahl(String pfad, int standard) {
    Object wert = hole(pfad);
    // Decimal values are truncated by intValue, so 2.9 gives 2.
    if (wert instanceof Number) return ((Number) wert).intValue();
    if (wert != null) {
      try {
        // Strings such as " 25 " are trimmed and parsed to 25, while "25x" falls back to standard.
        return Integer.parseInt(String.valueOf(wert).trim());
      } catch (NumberFormatException ignoriert) {
        return standard;
      }
    }
    return standard;
  }

  public boolean schalter(String pfad, boolean standard) {
    Object wert = hole(pfad);
    if (wert instanceof Boolean) return (Boolean) wert;
    // A present value that isn't a Boolean and doesn't spell true ignoring case, such as "yes" or
    // 1, reads as false rather than as the default.
    return wert == null ? standard : Boolean.parseBoolean(String.valueOf(wert).trim());
  }

  /** Die Schlüssel einer Tabelle als Text; leer, wenn kein Wörterbuch. */
  public List<String> schluessel(String pfad) {
    Object wert = hole(pfad);
    List<String> namen = new ArrayList<>();
    if (wert instanceof Map) {
      // Keys are converted with String.valueOf, so a numeric key 8 is listed as "8".
      for (Object schluessel : ((Map<?, ?>) wert).keySet()) namen.add(String.valueOf(schluessel));
    }
    return namen;
  }

}
