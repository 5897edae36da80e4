/*
 * Stand-in for Velocity's com.velocitypowered.api.network.ProtocolVersion: a protocol number of the
 * game and the newest game version that speaks it. MAXIMUM_VERSION is the newest one the proxy knows.
 */
package com.velocitypowered.api.network;

public final class ProtocolVersion {

    public static final ProtocolVersion MAXIMUM_VERSION = new ProtocolVersion(773, "1.21.10");

    private final int protocol;
    private final String mostRecentSupportedVersion;

    private ProtocolVersion(int protocol, String mostRecentSupportedVersion) {
        this.protocol = protocol;
        this.mostRecentSupportedVersion = mostRecentSupportedVersion;
    }

    /** The version a client with this protocol number speaks. */
    public static ProtocolVersion getProtocolVersion(int protocol) {
        return protocol == MAXIMUM_VERSION.protocol ? MAXIMUM_VERSION : new ProtocolVersion(protocol, "Unknown");
    }

    public int getProtocol() {
        return protocol;
    }

    public String getMostRecentSupportedVersion() {
        return mostRecentSupportedVersion;
    }
}
