/*
 * Stand-in for Folia's io.papermc.paper.threadedregions.RegionizedServer, only as the marker class
 * whose presence tells the plugin it runs on Folia (visible to the plugin in mode folia only).
 */
package io.papermc.paper.threadedregions;

public final class RegionizedServer {

    private RegionizedServer() {
    }
}
