/*
 * Stand-in for org.bukkit.event.EventHandler: marks a listener method that takes one event, with
 * the priority it runs at.
 */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;
}
