/*
 * Turns '&' colour codes into Bukkit '§' codes and flattens MOTD sections into one colour-coded
 * string, using each sprite's fallback text and ignoring JSON formatting.
 */
package me.SybeDex.motd.bukkit;

import java.util.List;

import me.SybeDex.motd.core.Section;

import org.bukkit.ChatColor;

final class LegacyBuilder {

    private LegacyBuilder() {
    }

    static String colors(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    static String build(List<Section> sections) {
        StringBuilder text = new StringBuilder();
        for (Section section : sections) {
            text.append(section.isSprite() ? section.sprite().fallback() : section.text());
        }
        return colors(text.toString());
    }
}
