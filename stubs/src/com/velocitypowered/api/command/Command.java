/*
 * Stand-in for Velocity's com.velocitypowered.api.command.Command: what CommandManager.register takes.
 */
package com.velocitypowered.api.command;

public interface Command {
}
