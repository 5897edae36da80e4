/*
 * Turns the platform-neutral list of Section entries into one BungeeCord chat component for the
 * ping description. It also turns &-style colour codes into real colour codes for plain strings.
 * Each section becomes a sprite component, parsed JSON components or legacy-coloured text, and all
 * of them are wrapped in one parent TextComponent in list order. When JSON or sprite parsing
 * fails, the section falls back to coloured legacy text. Each kind of failure is warned about only
 * once per run, through the ServerPlatform passed to reporter. Until reporter is called, these
 * warnings are dropped.
 */
package me.SybeDex.motd.bungee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.SybeDex.motd.core.Section;
import me.SybeDex.motd.core.ServerPlatform;
import me.SybeDex.motd.core.Sprite;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

/** Übersetzt den Host-neutralen Nachrichtenplan in echte BungeeCord-Bausteine. */
public final class BungeeBuilder {

    // einmal pro Laufzeit Bescheid sagen reicht, Logs nicht mit gleichen Warnungen fluten

    private static volatile ServerPlatform reporter;
    /**
     * Set on the first sprite failure and never reset, so later sprite failures stay silent for
     * the rest of the run.
     */
    private static volatile boolean spriteReported;
    private static volatile boolean tagsReported;

    private BungeeBuilder() {
    }

    public static void reporter(ServerPlatform platform) {
        reporter = platform;
    }

    public static String colors(String input) {
        return ChatColor.translateAlternateColorCodes('&', input);
    }

    /**
     * An empty list yields a TextComponent with no children; otherwise every section adds one or
     * more children in its list position.
     */
    public static BaseComponent build(List<Section> parts) {
        List<BaseComponent> page = new ArrayList<>();
        for (Section section : parts) {
            if (section.isSprite()) {
                page.add(sprite(section.sprite()));
            } else if (section.isJson()) {
                Collections.addAll(page, fromJson(section));
            } else {
                Collections.addAll(page, TextComponent.fromLegacyText(colors(section.text())));
            }
        }
        return new TextComponent(page.toArray(new BaseComponent[0]));
    }

    private static BaseComponent[] fromJson(Section section) {
        try {
            return ComponentSerializer.parse(section.json());
        } catch (Throwable e) {
            if (!tagsReported) {
                tagsReported = true;
                warne("Ein formatierter MOTD-Abschnitt konnte nicht gebaut werden, es wird auf "
                        + "einfache Farbcodes ausgewichen. JSON: " + section.json(), e);
            }
            // The fallback renders the section's text, so a JSON section also needs usable plain
            // text for this path.
            return TextComponent.fromLegacyText(colors(section.text()));
        }
    }

    private static BaseComponent sprite(Sprite sprite) {
        try {
            BaseComponent[] built = ComponentSerializer.parse(sprite.toJson());
            // A single parsed component is returned as is; several are wrapped, so the caller
            // always gets exactly one component per sprite.
            return built.length == 1 ? built[0] : new TextComponent(built);
        } catch (Throwable e) {
            if (!spriteReported) {
                spriteReported = true;
                warne("Sprite '" + sprite.name() + "' konnte nicht gebaut werden, stattdessen wird "
                        + "der Fallback-Text angezeigt. Diese BungeeCord-Version kennt den "
                        + "Sprite-Typ vermutlich noch nicht. JSON: " + sprite.toJson(), e);
            }
            return new TextComponent(TextComponent.fromLegacyText(colors(sprite.fallback())));
        }
    }

    private static void warne(String text, Throwable cause) {
        // The volatile field is read once into a local, so the null check and the call see the
        // same value.
        ServerPlatform r = reporter;
        if (r != null) {
            r.warn(text, cause);
        }
    }
}
