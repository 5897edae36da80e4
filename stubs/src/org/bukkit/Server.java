/*
 * Stand-in for org.bukkit.Server (with Paper's createProfileExact and Folia's
 * getGlobalRegionScheduler): what the plugin reaches through Bukkit and JavaPlugin.getServer().
 * The host implements it; its command map is reached by reflection, as on the real server.
 */
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    Collection<? extends Player> getOnlinePlayers();

    String getName();

    String getVersion();

    String getBukkitVersion();

    boolean getOnlineMode();

    BukkitScheduler getScheduler();

    PlayerProfile createProfileExact(UUID id, String name);

    GlobalRegionScheduler getGlobalRegionScheduler();
}
