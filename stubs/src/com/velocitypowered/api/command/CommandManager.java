/*
 * Stand-in for Velocity's com.velocitypowered.api.command.CommandManager: registers a command under
 * the aliases of its meta, and frees an alias again.
 */
package com.velocitypowered.api.command;

public interface CommandManager {

    CommandMeta.Builder metaBuilder(String alias);

    void register(CommandMeta meta, Command command);

    void unregister(String alias);
}
