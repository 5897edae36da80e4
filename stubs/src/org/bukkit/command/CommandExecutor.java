/*
 * Stand-in for org.bukkit.command.CommandExecutor: what a PluginCommand hands its calls to.
 */
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
