/*
 * Stand-in for Paper's com.destroystokyo.paper.network.StatusClient: the client that opened the
 * server list, with its protocol version.
 */
package com.destroystokyo.paper.network;

public interface StatusClient {

    int getProtocolVersion();
}
