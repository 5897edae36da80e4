/*
 * Stand-in for org.bukkit.plugin.java.JavaPlugin: the base of a plugin's main class. The host
 * builds the main class and calls init, which also makes a PluginCommand (name and aliases) for
 * every command in plugin.yml; then onEnable, and onDisable at stop.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        // This is a plain java.util.logging logger named after the plugin, not Bukkit's
        // PluginLogger, which prefixes each record with the plugin name.
        this.logger = Logger.getLogger(description.getName());
        description.getCommands().forEach((name, properties) -> {
            PluginCommand command = new PluginCommand(name, this);
            Object aliases = properties.get("aliases");
            List<String> list = new ArrayList<>();
            if (aliases instanceof List) {
                ((List<?>) aliases).forEach(alias -> list.add(String.valueOf(alias)));
            } else if (aliases != null) {
                list.add(String.valueOf(aliases));
            }
            command.setAliases(list);
            if (properties.get("description") != null) {
                command.setDescription(String.valueOf(properties.get("description")));
            }
            commands.put(name.toLowerCase(Locale.ROOT), command);
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    /** The plugin.yml command of that name, or null. */
    public PluginCommand getCommand(String name) {
        // Only plugin.yml names held by this instance are found, so an alias gives null, whereas
        // Bukkit looks the name up in the server's command map.
        return commands.get(name.toLowerCase(Locale.ROOT));
    }
}
