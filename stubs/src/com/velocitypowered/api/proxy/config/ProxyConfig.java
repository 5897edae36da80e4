/*
 * Stand-in for Velocity's com.velocitypowered.api.proxy.config.ProxyConfig: the proxy's configuration,
 * of which the plugin reads the online mode.
 */
package com.velocitypowered.api.proxy.config;

public interface ProxyConfig {

    boolean isOnlineMode();
}
