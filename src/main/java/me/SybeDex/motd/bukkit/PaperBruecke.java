/*
 * Holds every Paper- and Adventure-specific call for the server list ping behind static methods
 * that take the plain Bukkit event. Each setter checks for PaperServerListPingEvent and does
 * nothing on other events, and protokoll returns -1 there. beschreibung builds the MOTD through
 * AdventureBau and returns false to tell the caller to use legacy text instead. melder passes the
 * Plattform on to AdventureBau so that its parse failures are reported too.
 */
package me.SybeDex.motd.bukkit;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.util.List;

import me.SybeDex.motd.adventure.AdventureBau;
import me.SybeDex.motd.kern.Abschnitt;
import me.SybeDex.motd.kern.Plattform;

import org.bukkit.event.server.ServerListPingEvent;

/**
 * Der Paper-Pfad: alle Zugriffe auf Paper- und Adventure-Klassen für den Server-Listen-Ping.
 */
final class PaperBruecke {

  /**
   * Set after the first failed beschreibung, so later failures return false without warning again.
   */
  private static volatile boolean gemeldet;

  private PaperBruecke() {}

  /** Richtet die Meldestelle für Adventure ein. */
  static void melder(Plattform plattform) {
    AdventureBau.melder(plattform);
  }

  /** Das Protokoll des anfragenden Clients bei Paper, sonst {@code -1}. */
  static int protokoll(ServerListPingEvent ereignis) {
    if (ereignis instanceof PaperServerListPingEvent) {
      return ((PaperServerListPingEvent) ereignis).getClient().getProtocolVersion();
    }
    return -1;
  }

  /**
   * Setzt die angezeigte Zahl der Spieler online bei Paper.
   */
  static void spielerZahl(ServerListPingEvent ereignis, int online) {
    if (ereignis instanceof PaperServerListPingEvent) {
      ((PaperServerListPingEvent) ereignis).setNumPlayers(online);
    }
  }

  /** Setzt bei Paper den angezeigten Versionsnamen und das Protokoll. */
  static void versionAnzeige(ServerListPingEvent ereignis, String text, int protokoll) {
    if (ereignis instanceof PaperServerListPingEvent paper) {
      // The version name is converted from &-codes to §-codes, because setVersion takes a string
      // and not a component.
      paper.setVersion(AdventureBau.legacyAlsText(text));
      paper.setProtocolVersion(protokoll);
    }
  }

  /**
   * Baut und setzt die MOTD als Adventure-Komponente; gibt an, ob das geklappt hat. Ein Fehler
   * wird einmal gemeldet.
   */
  static boolean beschreibung(ServerListPingEvent ereignis, List<Abschnitt> teile, Plattform plattform) {
    try {
      // Any Throwable lands in the catch below, including linkage errors when motd(Component) or
      // the Adventure classes aren't available at runtime.
      ereignis.motd(AdventureBau.baue(teile));
      return true;
    } catch (Throwable fehler) {
      if (!gemeldet) {
        gemeldet = true;
        plattform.warnung(
            "Die MOTD konnte nicht als Komponente gesetzt werden, deshalb wird auf einfachen Farbtext ausgewichen - Sprites gehen dabei verloren."
                + " Ereignisklasse: " + ereignis.getClass().getName(), fehler);
      }
      return false;
    }
  }
}
