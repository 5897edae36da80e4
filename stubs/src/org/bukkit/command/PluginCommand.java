/*
 * Stand-in for org.bukkit.command.PluginCommand: a command declared in plugin.yml, run by the
 * executor the plugin set. The constructor is public here so the stand-in JavaPlugin can build it.
 */
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return executor != null && executor.onCommand(sender, this, commandLabel, args);
    }
}
