/*
 * Stand-in for Spigot's org.spigotmc.SpigotConfig, only as the marker class whose presence tells
 * the plugin it runs on Spigot (Paper and Folia carry it too).
 */
package org.spigotmc;

public final class SpigotConfig {

    private SpigotConfig() {
    }
}
