/*
 * Stand-in for Velocity's com.velocitypowered.api.command.SimpleCommand: a command executed with the
 * alias typed and the words after it.
 */
package com.velocitypowered.api.command;

public interface SimpleCommand extends InvocableCommand<SimpleCommand.Invocation> {

    interface Invocation extends CommandInvocation<String[]> {

        String alias();
    }
}
