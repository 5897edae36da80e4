/*
 * Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: a name and a UUID, as the
 * server list's player sample holds them. Made by Bukkit.createProfileExact.
 */
package com.destroystokyo.paper.profile;

import java.util.UUID;

public interface PlayerProfile {

    String getName();

    UUID getId();
}
