/*
 * Hands a task to Folia's global region scheduler; only reached when Folia was detected.
 */
package me.SybeDex.motd.bukkit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

final class FoliaBridge {

    private FoliaBridge() {
    }

    static void run(Plugin plugin, Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }
}
