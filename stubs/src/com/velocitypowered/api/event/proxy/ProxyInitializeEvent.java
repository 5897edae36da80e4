/*
 * Stand-in for Velocity's com.velocitypowered.api.event.proxy.ProxyInitializeEvent: the proxy has
 * started and its plugins may set themselves up.
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
