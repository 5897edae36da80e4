/*
 * Stand-in for Velocity's com.velocitypowered.api.command.CommandMeta: the aliases a command is
 * registered under and the plugin it belongs to, built by its Builder (the proxy implements both).
 */
package com.velocitypowered.api.command;

public interface CommandMeta {

    interface Builder {

        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
