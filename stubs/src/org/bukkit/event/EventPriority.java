/*
 * Stand-in for org.bukkit.event.EventPriority: handlers run from LOWEST to MONITOR, so a later one
 * overrides what an earlier one set.
 */
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
