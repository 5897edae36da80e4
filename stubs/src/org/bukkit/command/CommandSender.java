/*
 * Stand-in for org.bukkit.command.CommandSender: the console or a player. As on Paper it is an
 * Adventure Audience, so components can be sent to it.
 */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
