/*
 * Stand-in for Bukkit's static facade org.bukkit.Bukkit (with Paper's createProfileExact and
 * Folia's getGlobalRegionScheduler): every call is handed to the one Server the host set.
 * Unlike the real one, setServer may replace the server, so tests can start several hosts in one JVM.
 */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    public static void setServer(Server value) {
        server = value;
    }

    public static Server getServer() {
        return server;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static String getName() {
        return server.getName();
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static boolean getOnlineMode() {
        return server.getOnlineMode();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static PlayerProfile createProfileExact(UUID id, String name) {
        return server.createProfileExact(id, name);
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }
}
