/*
 * Forwards a task to Folia's global region scheduler under the given plugin; the call schedules
 * the task and does not wait for it to run.
 */
package me.SybeDex.motd.bukkit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Zugriff auf den globalen Regions-Scheduler von Folia.
 */
final class FoliaBruecke {

  private FoliaBruecke() {}

  /**
   * Plant die Aufgabe über den globalen Regions-Scheduler ein.
   */
  static void plane(Plugin plugin, Runnable aufgabe) {
    Bukkit.getGlobalRegionScheduler().execute(plugin, aufgabe);
  }
}
