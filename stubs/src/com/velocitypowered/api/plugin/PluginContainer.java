/*
 * Stand-in for Velocity's com.velocitypowered.api.plugin.PluginContainer: a loaded plugin and its
 * description.
 */
package com.velocitypowered.api.plugin;

public interface PluginContainer {

    PluginDescription getDescription();
}
