/*
 * Stand-in for org.bukkit.event.Event: the base of every event the plugin manager calls.
 */
package org.bukkit.event;

public abstract class Event {
}
