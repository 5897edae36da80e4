/*
 * Stand-in for Velocity's com.velocitypowered.api.plugin.Plugin: marks the main class and describes
 * the plugin (on Velocity its annotation processor writes velocity-plugin.json from it).
 */
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Plugin {

    String id();

    String name() default "";

    String version() default "";

    String description() default "";

    String[] authors() default "";
}
