/*
 * Stand-in for Velocity's com.velocitypowered.api.event.Subscribe: marks a method the proxy calls for
 * the event type of its parameter, in the given order.
 */
package com.velocitypowered.api.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {

    PostOrder order() default PostOrder.NORMAL;
}
