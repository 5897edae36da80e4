/*
 * Stand-in for Velocity's com.velocitypowered.api.plugin.PluginDescription: what velocity-plugin.json
 * says about a plugin, of which the plugin reads its version.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public interface PluginDescription {

    Optional<String> getVersion();
}
