/*
 * Stand-in for Folia's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler: execute
 * runs a task on the global region. The host implements it.
 */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {

    void execute(Plugin plugin, Runnable task);
}
