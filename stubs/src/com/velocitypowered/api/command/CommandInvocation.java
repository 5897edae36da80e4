/*
 * Stand-in for Velocity's com.velocitypowered.api.command.CommandInvocation: who runs a command and
 * with which arguments.
 */
package com.velocitypowered.api.command;

public interface CommandInvocation<T> {

    CommandSource source();

    T arguments();
}
