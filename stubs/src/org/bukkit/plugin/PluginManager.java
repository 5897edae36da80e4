/*
 * Stand-in for org.bukkit.plugin.PluginManager: registerEvents records a listener, callEvent hands
 * an event to the recorded @EventHandler methods. The host implements it.
 */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);
}
