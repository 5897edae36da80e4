/*
 * Stand-in for org.bukkit.scheduler.BukkitScheduler: runTask runs a task on the server's main
 * thread (Folia refuses it).
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    void runTask(Plugin plugin, Runnable task);
}
