/*
 * Interface the core calls for everything outside itself: the data folder and bundled config used
 * by load, info and warning output, facts about the running server and the plugin, consent to
 * metrics, and running tasks on the platform's scheduler. Three methods have defaults, so an
 * implementation may leave out the publisher, the count of managed servers and metrics consent.
 * load creates the data folder when it is missing and closes the stream from bundledResource
 * after copying it.
 */
package me.SybeDex.motd.core;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;

/**
 * Alles, was der Kern von der jeweiligen Plattform braucht.
 *
 * <p>Der Kern arbeitet nur gegen diese Schnittstelle.</p>
 */
public interface ServerPlatform {

    /** Ordner der Plattform für die eigenen Dateien des Plugins. */
    Path dataFolder();

    /** Eine mitgelieferte Datei aus der Jar nach Pfad, z.B. settings.yml, oder null, wenn sie fehlt. */
    InputStream bundledResource(String path);

    /** Gibt eine Info-Meldung aus. */
    void info(String message);

    /** Gibt eine Warnung aus, optional mit der auslösenden Ursache. */
    void warn(String message, Throwable cause);

    /** Name der Serversoftware, z.B. "Paper", "Folia", "BungeeCord" oder "Velocity". */
    String softwareName();

    /** Versionsnummer der laufenden Serversoftware. */
    String softwareVersion();

    /** Wer die Serversoftware herausgibt, z.B. "PaperMC" oder "SpigotMC" - leer, wenn nicht bekannt. */
    default String softwareVendor() {
        // An empty string rather than null stands for an unknown publisher.
        return "";
    }

    /** Die Minecraft-Version, z.B. "1.21.10". */
    String minecraftVersion();

    /** Ob der Server ein Proxy ist (BungeeCord/Velocity). */
    boolean isProxy();

    /** Der Name unter dem die Plattform bei bStats geführt wird. */
    String bstatsPlatform();

    /** Aktuell verbundene Spieler. */
    int playerCount();

    /** Namen der aktuell verbundenen Spieler. */
    List<String> playerNames();

    /** Anzahl der hinter einem Proxy verwalteten Server; standardmäßig 0. */
    default int managedServers() {
        return 0;
    }

    /** Ob der Server im Online-Modus läuft. */
    boolean onlineMode();

    /** Ob Metriken an bStats gesendet werden dürfen. */
    default boolean metricsAllowed() {
        return true;
    }

    /** Die Version des Plugins selbst. */
    String pluginVersion();

    /** Führt eine Aufgabe über den Scheduler der Plattform aus. */
    void runTask(Runnable task);
}
