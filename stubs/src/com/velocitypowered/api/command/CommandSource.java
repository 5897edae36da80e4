/*
 * Stand-in for Velocity's com.velocitypowered.api.command.CommandSource: the console or a player, an
 * Adventure audience that messages are sent to, with permissions.
 */
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {

    boolean hasPermission(String permission);
}
