/*
 * Value object for one named image from a sprite atlas, built by MotdCore from the sprites
 * section, with the text shown instead on clients below the sprite protocol.
 */
package me.SybeDex.motd.core;

/** Ein Bild aus einem Sprite-Atlas unter einem frei wählbaren Namen, samt Text-Fallback. */
public final class Sprite {

    private final String name;
    private final String atlas;
    private final String image;
    private final String color;
    private final String fallback;

    public Sprite(String name, String atlas, String image, String color, String fallback) {
        this.name = name;
        this.atlas = atlas;
        this.image = image;
        this.color = color;
        this.fallback = fallback;
    }

    public String name() {
        return name;
    }

    public String atlas() {
        return atlas;
    }

    public String image() {
        return image;
    }

    public String color() {
        return color;
    }

    public String fallback() {
        return fallback;
    }

    /** Das JSON-Objekt mit Atlas, Sprite und optionaler Farbe. */
    public String toJson() {
        // The color part is left out when color is null or empty; e.g. atlas minecraft:blocks,
        // image block/stone and color white give
        // {"atlas":"minecraft:blocks","sprite":"block/stone","color":"white"}.
        String farbTeil = color == null || color.isEmpty() ? "" : ",\"color\":\"" + color + "\"";
        return "{\"atlas\":\"" + atlas + "\",\"sprite\":\"" + image + "\"" + farbTeil + "}";
    }

    /** Kurzbeschreibung fuer die Debug-Zeile, etwa "minecraft:blocks/block/stone (white), Fallback '&7[Stein]'". */
    public String describe() {
        return atlas + "/" + image + " (" + color + "), Fallback '" + fallback + "'";
    }
}
