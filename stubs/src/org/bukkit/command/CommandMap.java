/*
 * Stand-in for org.bukkit.command.CommandMap: registers a command under its name, aliases and
 * "<fallbackPrefix>:<name>". The host's implementation also offers getKnownCommands, reached by
 * reflection as on the real server.
 */
package org.bukkit.command;

public interface CommandMap {

    boolean register(String fallbackPrefix, Command command);
}
