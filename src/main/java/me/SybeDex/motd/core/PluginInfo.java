/*
 * Holds the plugin's fixed author and link constants and builds the info screen as a list of lines
 * written with & color codes. Blank entries separate the blocks, and a rule opens and closes the
 * screen.
 */
package me.SybeDex.motd.core;

import java.util.ArrayList;
import java.util.List;

/** Eigene Angaben über dieses Plugin, die überall gleich erscheinen. */
public final class PluginInfo {

    public static final String AUTOR = "BeispielAutor";
    public static final String WEBSEITE = "https://motd-projekt.example";
    public static final String DISCORD = "https://discord.gg/beispiel";

    public static final String SPIGOT = "https://www.spigotmc.org/resources/beispiel-motd.1/";
    public static final String MODRINTH = "https://modrinth.com/project/beispiel-motd";
    public static final String HANGAR = "https://hangar.papermc.io/BeispielAutor/MOTD";

    /**
     * &8 gives dark gray and &m strikethrough, so the run of spaces shows as a horizontal rule.
     */
    private static final String LINIE = "&8&m                                                        ";

    private PluginInfo() {
    }

    /** Die Zeilen der Serverinfo. */
    public static List<String> lines(String version, String befehl) {
        List<String> aus = new ArrayList<>();
        aus.add(LINIE);
        aus.add(" &a&lMOTD &7v" + version + " &8- &7von &a" + AUTOR);
        aus.add("");
        aus.add(" &7Webseite &8» &b" + WEBSEITE);
        aus.add(" &7Discord &8» &b" + DISCORD);
        aus.add("");
        aus.add(" &7Download");
        aus.add(" &8» &b" + SPIGOT);
        aus.add(" &8» &b" + MODRINTH);
        aus.add(" &8» &b" + HANGAR);
        aus.add("");
        // befehl is inserted right after the slash, so it is passed without one; e.g. motd gives
        // /motd reload.
        aus.add(" &7Befehl &8» &a/" + befehl + " reload &8- &7lädt die Config neu");
        aus.add(LINIE);
        return aus;
    }
}
