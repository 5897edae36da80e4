/*
 * Stand-in for org.bukkit.event.Listener: marks a class whose @EventHandler methods receive events.
 */
package org.bukkit.event;

public interface Listener {
}
