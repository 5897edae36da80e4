/*
 * Stand-in for org.bukkit.plugin.PluginDescriptionFile: name, version, main class and commands as
 * read from plugin.yml (the host parses the YAML and hands over the map).
 */
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Map<String, Object> yaml) {
        // A missing name, version or main becomes the string "null" here, whereas Bukkit rejects
        // such a plugin.yml with an InvalidDescriptionException.
        name = String.valueOf(yaml.get("name"));
        version = String.valueOf(yaml.get("version"));
        main = String.valueOf(yaml.get("main"));
        Object declared = yaml.get("commands");
        if (declared instanceof Map) {
            ((Map<String, Object>) declared).forEach((command, properties) -> commands.put(command,
                    properties instanceof Map ? (Map<String, Object>) properties : new LinkedHashMap<>()));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
