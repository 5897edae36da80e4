/*
 * Flattens MOTD sections into one §-coded string for Bukkit's plain-text ping. JSON sections
 * contribute their legacy text and sprites their fallback, so everything beyond color codes is
 * lost.
 */
package me.SybeDex.motd.bukkit;

import java.util.List;

import me.SybeDex.motd.kern.Abschnitt;

import org.bukkit.ChatColor;

/**
 * Baut die MOTD als einfachen Farbtext für Bukkit.
 */
final class LegacyBau {

  private LegacyBau() {}

  /** Setzt &-Farbcodes in §-Farbcodes um. */
  @SuppressWarnings("deprecation")
  static String farbcodes(String text) {
    return ChatColor.translateAlternateColorCodes('&', text);
  }

  /** Baut alle Abschnitte der Reihe nach zu einem farbigen Text zusammen; Sprites mit ihrem Fallback-Text. */
  static String baue(List<Abschnitt> teile) {
    StringBuilder text = new StringBuilder();
    for (Abschnitt teil : teile) {
      // Codes are translated once over the joined text, so a trailing & in one section can pair
      // with the first character of the next.
      text.append(teil.istSprite() ? teil.sprite().fallback() : teil.text());
    }
    return farbcodes(text.toString());
  }
}
