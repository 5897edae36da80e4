/*
 * Stand-in for Velocity's com.velocitypowered.api.event.proxy.ProxyShutdownEvent: the proxy is
 * shutting down.
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
