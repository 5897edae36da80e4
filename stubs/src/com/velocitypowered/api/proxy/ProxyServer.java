/*
 * Stand-in for Velocity's com.velocitypowered.api.proxy.ProxyServer: the proxy as the plugin reaches
 * it (commands, version, players, servers, configuration, plugins, scheduler). The host implements it.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.util.Collection;

public interface ProxyServer {

    CommandManager getCommandManager();

    ProxyVersion getVersion();

    int getPlayerCount();

    Collection<Player> getAllPlayers();

    Collection<?> getAllServers();

    ProxyConfig getConfiguration();

    PluginManager getPluginManager();

    Scheduler getScheduler();
}
