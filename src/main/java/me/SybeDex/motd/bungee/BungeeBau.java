/*
 * Builds one BungeeCord TextComponent from MOTD sections. Sprites and JSON sections are parsed
 * with ComponentSerializer, and plain sections are color-translated and split by fromLegacyText.
 * All resulting children are collected in order. Parse failures fall back to &-coded text and are
 * reported once per kind through the Plattform set by melder, with static flags shared by every
 * call; without a melder, the fallback happens silently.
 */
package me.SybeDex.motd.bungee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.SybeDex.motd.kern.Abschnitt;
import me.SybeDex.motd.kern.Plattform;
import me.SybeDex.motd.kern.Sprite;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

/**
 * Baut BungeeCord-Komponenten - Sprites und formatierte Abschnitte werden als JSON mit
 * {@link ComponentSerializer} gelesen. Parse-Fehler werden einmal über {@link Plattform#warnung}
 * gemeldet, dann wird auf Farbtext ausgewichen.
 */
public final class BungeeBau {

  private static volatile Plattform melder;
  private static volatile boolean spriteGemeldet;
  private static volatile boolean tagsGemeldet;

  private BungeeBau() {}

  /** Richtet die Meldestelle ein, über die Parse-Fehler gemeldet werden. */
  public static void melder(Plattform plattform) {
    melder = plattform;
  }

  /** &-Farbcodes als BungeeCord-Text. */
  public static String farbcodes(String text) {
    return ChatColor.translateAlternateColorCodes('&', text);
  }

  /** Baut alle Abschnitte der Reihe nach zu einer Komponente. */
  public static BaseComponent baue(List<Abschnitt> teile) {
    // Children are gathered into a flat list and wrapped once at the end; an empty list gives a
    // TextComponent with no children.
    List<BaseComponent> fertig = new ArrayList<>();
    for (Abschnitt teil : teile) {
      if (teil.istSprite()) {
        fertig.add(sprite(teil.sprite()));
        continue;
      }
      if (teil.istJson()) {
        // A JSON section may parse into several components, and all of them are added in order.
        Collections.addAll(fertig, ausJson(teil));
        continue;
      }
      Collections.addAll(fertig, TextComponent.fromLegacyText(farbcodes(teil.text())));
    }
    return new TextComponent(fertig.toArray(new BaseComponent[0]));
  }

  private static BaseComponent[] ausJson(Abschnitt teil) {
    try {
      return ComponentSerializer.parse(teil.json());
    } catch (Throwable fehler) {
      if (!tagsGemeldet) {
        tagsGemeldet = true;
        warne("Ein formatierter MOTD-Abschnitt konnte nicht gebaut werden, es wird auf einfache Farbcodes ausgewichen. JSON: "
            + teil.json(), fehler);
      }
      return TextComponent.fromLegacyText(farbcodes(teil.text()));
    }
  }

  private static BaseComponent sprite(Sprite sprite) {
    try {
      BaseComponent[] gelesen = ComponentSerializer.parse(sprite.alsJson());
      // A single parsed component is returned as is, and several are wrapped, so a sprite always
      // stays one entry in the outer list.
      return gelesen.length == 1 ? gelesen[0] : new TextComponent(gelesen);
    } catch (Throwable fehler) {
      if (!spriteGemeldet) {
        spriteGemeldet = true;
        warne("Sprite '" + sprite.name() + "' konnte nicht gebaut werden, stattdessen wird der Fallback-Text angezeigt. "
            + "Diese BungeeCord-Version kennt den Sprite-Typ vermutlich noch nicht. JSON: " + sprite.alsJson(),
            fehler);
      }
      // The fallback is wrapped for the same reason, since fromLegacyText may split it into
      // several pieces.
      return new TextComponent(TextComponent.fromLegacyText(farbcodes(sprite.fallback())));
    }
  }

  private static void warne(String text, Throwable fehler) {
    // The local copy makes the null check and the call see the same reference.
    Plattform plattform = melder;
    if (plattform != null) plattform.warnung(text, fehler);
  }
}
