/*
 * Stand-in for Velocity's com.velocitypowered.api.command.InvocableCommand: a command that the proxy
 * executes with an invocation (the generic parent of SimpleCommand, as on Velocity).
 */
package com.velocitypowered.api.command;

public interface InvocableCommand<I extends CommandInvocation<?>> extends Command {

    void execute(I invocation);
}
