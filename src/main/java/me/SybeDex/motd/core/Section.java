/*
 * Immutable holder for one MOTD section in one of three forms, chosen by its factory: plain text,
 * formatted JSON with legacy text, or a sprite. Builders test isSprite first, then isJson, and
 * otherwise use text.
 */
package me.SybeDex.motd.core;

/**
 * Ein vorverarbeiteter Teil der MOTD - Text mit &-Farbcodes, ein formatierter JSON-Abschnitt
 * oder ein Sprite.
 */
public final class Section {

  /** Text mit &-Farbcodes; bei JSON-Abschnitten der Ersatztext. */
  private final String text;
  /** Die JSON-Komponente, {@code null} wenn keine. */
  private final String json;
  /** {@code null} bei Text, sonst das anzuzeigende Sprite. */
  private final Sprite sprite;

  private Section(String text, String json, Sprite sprite) {
    this.text = text;
    this.json = json;
    this.sprite = sprite;
  }

  public static Section text(String text) {
    return new Section(text, null, null);
  }

  public static Section sprite(Sprite sprite) {
    // text stays null here, so builders read sprite().fallback() for a sprite section instead of
    // text().
    return new Section(null, null, sprite);
  }

  /** Ein vollständig formatierter JSON-Abschnitt mit Klartext für alte Oberflächen. */
  public static Section formatted(String json, String legacy) {
    // The legacy text goes into text, so formatted sections also answer text() for plain-text
    // builders and fallbacks.
    return new Section(legacy, json, null);
  }

  public boolean isSprite() {
    return sprite != null;
  }

  public boolean isJson() {
    return json != null;
  }

  public String text() {
    return text;
  }

  public String json() {
    return json;
  }

  public Sprite sprite() {
    return sprite;
  }
}
