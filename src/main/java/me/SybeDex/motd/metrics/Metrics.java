/*
 * Starts bStats reporting for the running platform. start reads the settings through BstatsDatei,
 * builds a MetricsBase with the platform's service ID, platform data, plugin version, task runner,
 * the metricsAllowed check and the loggers, and then adds four pie charts. The resulting object
 * holds only that MetricsBase so that stop can shut it down. start returns null when reporting
 * is switched off or startup throws, so callers must check for null before calling stop.
 */
package me.SybeDex.motd.metrics;

import me.SybeDex.motd.core.MotdCore;
import me.SybeDex.motd.core.ServerPlatform;
import me.SybeDex.motd.libs.bstats.MetricsBase;
import me.SybeDex.motd.libs.bstats.charts.SimplePie;
import me.SybeDex.motd.libs.bstats.json.JsonObjectBuilder;

/** bStats-Anbindung: uebertraegt Plattformdaten und einige Diagramme, darunter ob Sprites benutzt werden. */
public final class Metrics {

    /**
     * Service IDs picked by serviceId from the platform's bStats name; BUKKIT is also the fallback
     * for any unknown name.
     */
    private static final int BUKKIT = 33960;
    private static final int BUNGEECORD = 33963;
    private static final int VELOCITY = 33964;
    private static final int SPONGE = 33965;

    private final MetricsBase basis;

    private Metrics(MetricsBase basis) {
        this.basis = basis;
    }

    /**
     * Startet bStats, sofern die bStats-Datei es nicht abschaltet. Ist es abgeschaltet oder schlaegt der
     * Start fehl, wird {@code null} geliefert.
     */
    public static Metrics start(ServerPlatform plattform, MotdCore kern) {
        int serviceId = serviceId(plattform.bstatsPlatform());
        try {
            // Any failure while reading or writing the settings files ends in the catch below and
            // disables metrics for this run instead of stopping startup.
            BstatsDatei datei = BstatsDatei.lade(plattform);
            if (!datei.aktiv) {
                plattform.info("bStats ist in " + datei.pfad + " abgeschaltet - es werden keine Daten gesendet.");
                return null;
            }
            // The literal true is the enabled flag, already checked above; the first lambda fills
            // the platform fields, the second adds pluginVersion, and the three log flags come
            // from the settings file.
            MetricsBase basis = new MetricsBase(plattform.bstatsPlatform(), datei.serverUuid, serviceId, true,
                    baumeister -> plattformDaten(plattform, baumeister),
                    baumeister -> baumeister.appendField("pluginVersion", plattform.pluginVersion()),
                    plattform::runTask, plattform::metricsAllowed, plattform::warn, plattform::info,
                    datei.fehlerLoggen, datei.datenLoggen, datei.antwortLoggen, false);
            basis.addCustomChart(new SimplePie("server_software", plattform::softwareName));
            // Each chart gets a supplier, so the value is read when the chart's data is collected,
            // not fixed at this point.
            basis.addCustomChart(new SimplePie("platform_type", () -> plattform.isProxy() ? "Proxy" : "Backend"));
            basis.addCustomChart(new SimplePie("minecraft_version", plattform::minecraftVersion));
            basis.addCustomChart(new SimplePie("sprites", () -> kern.spritesEnabled() ? "an" : "aus"));
            // metricsAllowed is also passed to MetricsBase above; here it only chooses the log
            // message.
            if (plattform.metricsAllowed()) {
                plattform.info("bStats aktiv (Plattform " + plattform.bstatsPlatform() + ", Plugin-ID " + serviceId
                        + ") - die erste Übertragung folgt in 3 bis 6 Minuten.");
            } else {
                plattform.info("bStats ist über die Sponge-Einstellungen für dieses Plugin nicht freigegeben.");
            }
            return new Metrics(basis);
        } catch (Throwable fehler) {
            plattform.warn("bStats konnte nicht gestartet werden:", fehler);
            return null;
        }
    }

    /**
     * Stops the MetricsBase built in start; a null result from start means there is nothing to
     * stop.
     */
    public void stop() {
        basis.shutdown();
    }

    private static int serviceId(String plattform) {
        switch (plattform) {
            case "bungeecord":
                return BUNGEECORD;
            case "velocity":
                return VELOCITY;
            case "sponge":
                return SPONGE;
            default:
                return BUKKIT;
        }
    }

    /** Plattformdaten mit den Feldnamen der jeweiligen bStats-Plattform. */
    private static void plattformDaten(ServerPlatform plattform, JsonObjectBuilder baumeister) {
        baumeister.appendField("playerAmount", plattform.playerCount());
        // The common fields come first; onlineMode is sent as 1 or 0, not as a boolean.
        baumeister.appendField("onlineMode", plattform.onlineMode() ? 1 : 0);
        // The switch uses the same names as serviceId and BstatsDatei.lade, so unknown names get
        // the Bukkit field set.
        switch (plattform.bstatsPlatform()) {
            case "velocity":
                baumeister.appendField("managedServers", plattform.managedServers());
                baumeister.appendField("velocityVersionVersion", plattform.softwareVersion());
                baumeister.appendField("velocityVersionName", plattform.softwareName());
                baumeister.appendField("velocityVersionVendor", plattform.softwareVendor());
                break;
            case "bungeecord":
                baumeister.appendField("managedServers", plattform.managedServers());
                baumeister.appendField("bungeecordVersion", plattform.softwareVersion());
                baumeister.appendField("bungeecordName", plattform.softwareName());
                break;
            case "sponge":
                baumeister.appendField("minecraftVersion", plattform.minecraftVersion());
                baumeister.appendField("spongeImplementation", plattform.softwareName());
                break;
            default:
                baumeister.appendField("bukkitVersion", plattform.softwareVersion());
                baumeister.appendField("bukkitName", plattform.softwareName());
                break;
        }
        // The JVM and OS fields come from system properties and the runtime and are the same on
        // every platform.
        baumeister.appendField("javaVersion", System.getProperty("java.version"));
        baumeister.appendField("osName", System.getProperty("os.name"));
        baumeister.appendField("osArch", System.getProperty("os.arch"));
        baumeister.appendField("osVersion", System.getProperty("os.version"));
        baumeister.appendField("coreCount", Runtime.getRuntime().availableProcessors());
    }
}
