/*
 * Stand-in for org.bukkit.event.server.ServerListPingEvent as Paper has it: online and max counts
 * and the MOTD, kept as a component; setMotd takes a '§' string (Bukkit's form) and stores it as
 * the component that string stands for, motd(Component) stores a component.
 */
package org.bukkit.event.server;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.event.Event;

public class ServerListPingEvent extends Event {

    private final int numPlayers;
    private int maxPlayers;
    private Component motd;

    public ServerListPingEvent(Component motd, int numPlayers, int maxPlayers) {
        this.motd = motd;
        this.numPlayers = numPlayers;
        this.maxPlayers = maxPlayers;
    }

    public int getNumPlayers() {
        return numPlayers;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMaxPlayers(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public String getMotd() {
        return LegacyComponentSerializer.legacySection().serialize(motd);
    }

    public void setMotd(String motd) {
        this.motd = LegacyComponentSerializer.legacySection().deserialize(motd);
    }

    public Component motd() {
        return motd;
    }

    public void motd(Component motd) {
        this.motd = motd;
    }
}
