/*
 * Stand-in for Paper's com.destroystokyo.paper.event.server.PaperServerListPingEvent: the ping
 * event with the client, a settable online count, version text and protocol, the player sample as
 * profiles and as listed players (ListedPlayerInfo: a line and a UUID).
 */
package com.destroystokyo.paper.event.server;

import com.destroystokyo.paper.network.StatusClient;
import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.event.server.ServerListPingEvent;

public class PaperServerListPingEvent extends ServerListPingEvent {

    private final StatusClient client;
    private int numPlayers;
    private String version;
    private int protocolVersion;
    private final List<PlayerProfile> playerSample = new ArrayList<>();
    private final List<ListedPlayerInfo> listedPlayers = new ArrayList<>();

    public PaperServerListPingEvent(StatusClient client, Component motd, int numPlayers, int maxPlayers,
            String version, int protocolVersion) {
        super(motd, numPlayers, maxPlayers);
        this.client = client;
        this.numPlayers = numPlayers;
        this.version = version;
        this.protocolVersion = protocolVersion;
    }

    public StatusClient getClient() {
        return client;
    }

    /**
     * Always returns the stored count, whereas Paper's event returns -1 once players are hidden, a
     * setting this stub does not have.
     */
    @Override
    public int getNumPlayers() {
        return numPlayers;
    }

    public void setNumPlayers(int numPlayers) {
        this.numPlayers = numPlayers;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public List<PlayerProfile> getPlayerSample() {
        return playerSample;
    }

    public List<ListedPlayerInfo> getListedPlayers() {
        return listedPlayers;
    }

    public record ListedPlayerInfo(String name, UUID id) {
    }
}
