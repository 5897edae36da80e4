/*
 * Turns preprocessed MOTD sections into Adventure components. Plain sections go through an &-code
 * legacy serializer, while JSON sections and sprites go through the Gson serializer and fall back
 * to legacy text when parsing throws. The Plattform registered through melder receives at most one
 * warning per failure kind, because static flags are shared across all calls. Until melder is
 * called, failures still fall back but are not reported.
 */
package me.SybeDex.motd.adventure;

import java.util.List;

import me.SybeDex.motd.kern.Abschnitt;
import me.SybeDex.motd.kern.Plattform;
import me.SybeDex.motd.kern.Sprite;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Baut Adventure-Komponenten aus den vorverarbeiteten MOTD-Abschnitten.
 */
public final class AdventureBau {

  /** Deserialisiert &-Farbcodes samt Hex-Farben im &x&r&r&g&g&b&b-Format. */
  private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
      .character('&').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

  /**
   * Set through melder and read into a local in warne, so the null check and the call use the same
   * reference.
   */
  private static volatile Plattform melder;
  /**
   * After the first sprite failure is reported, later sprite failures fall back without a warning.
   */
  private static volatile boolean spriteGemeldet;
  private static volatile boolean tagsGemeldet;

  private AdventureBau() {}

  public static void melder(Plattform plattform) {
    melder = plattform;
  }

  /** &-Farbcodes als Komponente. */
  public static Component legacy(String text) {
    return LEGACY.deserialize(text);
  }

  /** Als Text mit §-Farbcodes, für Paper-Oberflächen, die keine Komponente nehmen. */
  public static String legacyAlsText(String text) {
    // Round-trips the text through a component, so &-codes, including the &x hex form, come out in
    // §-notation.
    return LegacyComponentSerializer.legacySection().serialize(LEGACY.deserialize(text));
  }

  /** Baut eine Komponente aus vorverarbeiteten Abschnitten. */
  public static Component baue(List<Abschnitt> teile) {
    // An empty list yields the empty component rather than a builder-made text.
    if (teile.isEmpty()) return Component.empty();
    TextComponent.Builder baumeister = Component.text();
    for (Abschnitt teil : teile) baumeister.append(bau(teil));
    return baumeister.build();
  }

  private static Component bau(Abschnitt teil) {
    // The sprite check comes first, so a sprite section never reaches the JSON or text branch.
    if (teil.istSprite()) return sprite(teil.sprite());
    if (teil.istJson()) {
      try {
        return GsonComponentSerializer.gson().deserialize(teil.json());
      } catch (Throwable fehler) {
        if (!tagsGemeldet) {
          tagsGemeldet = true;
          warne("Ein formatierter MOTD-Abschnitt konnte nicht gebaut werden, es wird auf einfache Farbcodes ausgewichen. JSON: "
              + teil.json(), fehler);
        }
        return legacy(teil.text());
      }
    }
    return legacy(teil.text());
  }

  private static Component sprite(Sprite sprite) {
    try {
      return GsonComponentSerializer.gson().deserialize(sprite.alsJson());
    } catch (Throwable fehler) {
      if (!spriteGemeldet) {
        spriteGemeldet = true;
        warne("Sprite '" + sprite.name() + "' konnte nicht gebaut werden, stattdessen wird der Fallback-Text angezeigt. "
            + "Diese Serverversion kennt den Sprite-Typ vermutlich noch nicht (nötig ist MC 1.21.9 aufwärts). JSON: "
            + sprite.alsJson(), fehler);
      }
      // The fallback is read with &-codes, the same as ordinary sections.
      return legacy(sprite.fallback());
    }
  }

  private static void warne(String text, Throwable fehler) {
    Plattform plattform = melder;
    if (plattform != null) plattform.warnung(text, fehler);
  }
}
