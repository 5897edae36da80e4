/*
 * Stand-in for Velocity's com.velocitypowered.api.plugin.annotation.DataDirectory: marks the injected
 * Path that is the plugin's data directory.
 */
package com.velocitypowered.api.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD, ElementType.METHOD})
public @interface DataDirectory {
}
