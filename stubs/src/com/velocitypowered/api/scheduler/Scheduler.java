/*
 * Stand-in for Velocity's com.velocitypowered.api.scheduler.Scheduler: builds a task for a plugin,
 * which schedule() hands to the proxy's scheduler.
 */
package com.velocitypowered.api.scheduler;

public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable runnable);

    interface TaskBuilder {

        ScheduledTask schedule();
    }
}
