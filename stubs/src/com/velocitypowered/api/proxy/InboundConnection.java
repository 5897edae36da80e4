/*
 * Stand-in for Velocity's com.velocitypowered.api.proxy.InboundConnection: the client connection of
 * a ping, with the protocol the client speaks.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.network.ProtocolVersion;

public interface InboundConnection {

    ProtocolVersion getProtocolVersion();
}
