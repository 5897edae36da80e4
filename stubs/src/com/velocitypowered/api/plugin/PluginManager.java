/*
 * Stand-in for Velocity's com.velocitypowered.api.plugin.PluginManager: finds the container of a
 * loaded plugin instance.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginManager {

    Optional<PluginContainer> fromInstance(Object instance);
}
