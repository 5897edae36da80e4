/*
 * Stand-in for Velocity's com.velocitypowered.api.proxy.Player: a connected player, a command source
 * with a name.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

public interface Player extends CommandSource {

    String getUsername();
}
