/*
 * Stand-in for org.bukkit.entity.Player: a command sender that may be an operator.
 */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    boolean isOp();
}
