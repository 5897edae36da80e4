/*
 * Value object for one named image from a sprite atlas, built by MotdKern from the sprites
 * section, with the text shown instead on clients below the sprite protocol.
 */
package me.SybeDex.motd.kern;

/** Ein Bild aus einem Sprite-Atlas unter einem frei wählbaren Namen, samt Text-Fallback. */
public final class Sprite {

    private final String name;
    private final String atlas;
    private final String bild;
    private final String farbe;
    private final String fallback;

    public Sprite(String name, String atlas, String bild, String farbe, String fallback) {
        this.name = name;
        this.atlas = atlas;
        this.bild = bild;
        this.farbe = farbe;
        this.fallback = fallback;
    }

    public String name() {
        return name;
    }

    public String atlas() {
        return atlas;
    }

    public String bild() {
        return bild;
    }

    public String farbe() {
        return farbe;
    }

    public String fallback() {
        return fallback;
    }

    /** Das JSON-Objekt mit Atlas, Sprite und optionaler Farbe. */
    public String alsJson() {
        // The color part is left out when farbe is null or empty; e.g. atlas minecraft:blocks,
        // image block/stone and farbe white give
        // {"atlas":"minecraft:blocks","sprite":"block/stone","color":"white"}.
        String farbTeil = farbe == null || farbe.isEmpty() ? "" : ",\"color\":\"" + farbe + "\"";
        return "{\"atlas\":\"" + atlas + "\",\"sprite\":\"" + bild + "\"" + farbTeil + "}";
    }
}
