/*
 * Stand-in for Velocity's com.velocitypowered.api.scheduler.ScheduledTask: what schedule() returns
 * (the plugin keeps nothing of it).
 */
package com.velocitypowered.api.scheduler;

public interface ScheduledTask {
}
