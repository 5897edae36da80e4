/*
 * Turns MOTD sections into one Adventure component: sprite sections become sprite objects, JSON
 * sections are parsed, and the rest are read as '&' colour-code text, all appended under an empty
 * root. A sprite or JSON part that fails falls back to its text and is reported once through the
 * platform given to reporter().
 */
package me.SybeDex.motd.adventure;

import java.util.List;
import java.util.Locale;

import me.SybeDex.motd.core.Section;
import me.SybeDex.motd.core.ServerPlatform;
import me.SybeDex.motd.core.Sprite;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ObjectComponent;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.object.ObjectContents;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class AdventureBuilder {

    /**
     * Shared '&' colour-code parser with hex colours enabled, used for all plain and fallback text
     * in this class.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('&')
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();

    private static volatile ServerPlatform reporter;
    /**
     * Each flag is set on the first failure of its kind, so a broken section is logged once rather
     * than on every build.
     */
    private static volatile boolean spriteReported;
    private static volatile boolean tagsReported;

    private AdventureBuilder() {
    }

    public static void reporter(ServerPlatform value) {
        reporter = value;
    }

    public static Component legacy(String text) {
        return LEGACY.deserialize(text);
    }

    /**
     * Re-serializes '&' text with '§' codes for APIs that take legacy strings; for example "&aHi"
     * becomes "§aHi".
     */
    public static String legacyToString(String text) {
        return LegacyComponentSerializer.legacySection().serialize(LEGACY.deserialize(text));
    }

    /**
     * Any parse error yields null, so callers must check for null.
     */
    public static Component fromJson(String json) {
        try {
            return GsonComponentSerializer.gson().deserialize(json);
        } catch (Throwable error) {
            return null;
        }
    }

    /**
     * An empty list gives Component.empty(); otherwise each section becomes one child of an
     * unstyled root.
     */
    public static Component build(List<Section> sections) {
        if (sections.isEmpty()) {
            return Component.empty();
        }
        TextComponent.Builder root = Component.text();
        for (Section section : sections) {
            root.append(buildPart(section));
        }
        return root.build();
    }

    private static Component buildPart(Section section) {
        if (section.isSprite()) {
            return sprite(section.sprite());
        }
        if (section.isJson()) {
            try {
                return GsonComponentSerializer.gson().deserialize(section.json());
            } catch (Throwable error) {
                if (!tagsReported) {
                    tagsReported = true;
                    report("Ein formatierter MOTD-Abschnitt konnte nicht gebaut werden, es wird auf einfache Farbcodes ausgewichen. JSON: "
                            + section.json(), error);
                }
                return legacy(section.text());
            }
        }
        return legacy(section.text());
    }

    /**
     * Catching Throwable also covers invalid key strings and linkage errors on servers whose
     * Adventure lacks object components; every such case shows the fallback text instead.
     */
    private static Component sprite(Sprite sprite) {
        try {
            ObjectComponent object = Component.object(
                    ObjectContents.sprite(Key.key(sprite.atlas()), Key.key(sprite.image())));
            TextColor color = color(sprite.color());
            return color == null ? object : object.color(color);
        } catch (Throwable error) {
            if (!spriteReported) {
                spriteReported = true;
                report("Sprite '" + sprite.name() + "' konnte nicht gebaut werden, stattdessen wird der "
                        + "Fallback-Text angezeigt. Diese Serverversion kennt den Sprite-Typ vermutlich noch nicht "
                        + "(nötig ist MC 1.21.9 aufwärts). Atlas '" + sprite.atlas()
                        + "', Sprite '" + sprite.image() + "'", error);
            }
            return legacy(sprite.fallback());
        }
    }

    /**
     * Blank means no colour; a leading '#' is read as hex, anything else as a lower-cased colour
     * name, so "#ff0000" and "Gold" both resolve, and an unknown name gives null.
     */
    private static TextColor color(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String trimmed = value.trim();
        if (trimmed.charAt(0) == '#') {
            return TextColor.fromHexString(trimmed);
        }
        return NamedTextColor.NAMES.value(trimmed.toLowerCase(Locale.ROOT));
    }

    private static void report(String message, Throwable error) {
        ServerPlatform target = reporter;
        if (target != null) {
            target.warn(message, error);
        }
    }
}
