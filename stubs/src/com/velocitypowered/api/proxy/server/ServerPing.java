/*
 * Stand-in for Velocity's com.velocitypowered.api.proxy.server.ServerPing: the answer to a server list
 * ping (version, players with their sample, description). It is not changed in place: asBuilder
 * copies it into a Builder, whose build() makes a new one.
 */
package com.velocitypowered.api.proxy.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

public final class ServerPing {

    private final Version version;
    private final Players players;
    private final Component description;

    private ServerPing(Version version, Players players, Component description) {
        this.version = version;
        this.players = players;
        this.description = description;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Version getVersion() {
        return version;
    }

    public Optional<Players> getPlayers() {
        return Optional.ofNullable(players);
    }

    public Component getDescriptionComponent() {
        return description;
    }

    public Builder asBuilder() {
        Builder builder = new Builder();
        builder.version = version;
        builder.description = description;
        if (players != null) {
            builder.onlinePlayers = players.online;
            builder.maximumPlayers = players.max;
            builder.samplePlayers.addAll(players.sample);
        }
        return builder;
    }

    public static final class Builder {

        private Version version;
        private int onlinePlayers;
        private int maximumPlayers;
        private final List<SamplePlayer> samplePlayers = new ArrayList<>();
        private Component description;

        private Builder() {
        }

        public Builder version(Version version) {
            this.version = version;
            return this;
        }

        public Builder onlinePlayers(int onlinePlayers) {
            this.onlinePlayers = onlinePlayers;
            return this;
        }

        public Builder maximumPlayers(int maximumPlayers) {
            this.maximumPlayers = maximumPlayers;
            return this;
        }

        public Builder samplePlayers(SamplePlayer... players) {
            this.samplePlayers.addAll(Arrays.asList(players));
            return this;
        }

        public Builder clearSamplePlayers() {
            this.samplePlayers.clear();
            return this;
        }

        public Builder description(Component description) {
            this.description = description;
            return this;
        }

        /**
         * Velocity's build() throws IllegalStateException when no version or no description was
         * set, while this stub builds the ping with null for them.
         */
        public ServerPing build() {
            return new ServerPing(version, new Players(onlinePlayers, maximumPlayers, List.copyOf(samplePlayers)), description);
        }
    }

    public static final class Players {

        private final int online;
        private final int max;
        private final List<SamplePlayer> sample;

        public Players(int online, int max, List<SamplePlayer> sample) {
            this.online = online;
            this.max = max;
            this.sample = sample;
        }

        public int getOnline() {
            return online;
        }

        public int getMax() {
            return max;
        }

        public List<SamplePlayer> getSample() {
            return sample;
        }
    }

    public static final class SamplePlayer {

        private final String name;
        private final UUID id;

        public SamplePlayer(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return name;
        }
    }

    public static final class Version {

        private final int protocol;
        private final String name;

        public Version(int protocol, String name) {
            this.protocol = protocol;
            this.name = name;
        }

        public int getProtocol() {
            return protocol;
        }

        public String getName() {
            return name;
        }
    }
}
