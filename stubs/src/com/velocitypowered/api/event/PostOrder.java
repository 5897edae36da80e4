/*
 * Stand-in for Velocity's com.velocitypowered.api.event.PostOrder: when a listener runs among the
 * others of an event (NORMAL by default, LAST after the others).
 */
package com.velocitypowered.api.event;

public enum PostOrder {
    NORMAL, LAST
}
