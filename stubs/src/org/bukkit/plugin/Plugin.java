/*
 * Stand-in for org.bukkit.plugin.Plugin: a loaded plugin, as schedulers and listeners name it.
 */
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
