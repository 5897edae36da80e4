/*
 * Stand-in for Paper's io.papermc.paper.configuration.Configuration, only as the marker class whose
 * presence tells the plugin it runs on Paper (Folia carries it too; hidden in mode spigot).
 */
package io.papermc.paper.configuration;

public interface Configuration {
}
