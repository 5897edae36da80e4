/*
 * Interface the core calls for everything outside itself: the data folder and bundled config used
 * by laden, info and warning output, facts about the running server and the plugin, consent to
 * metrics, and running tasks on the platform's scheduler. Three methods have defaults, so an
 * implementation may leave out the publisher, the count of managed servers and metrics consent.
 * laden creates the data folder when it is missing and closes the stream from mitgelieferteConfig
 * after copying it.
 */
package me.SybeDex.motd.kern;

import java.io.InputStream;
import java.nio.file.Path;

/**
 * Alles, was der Kern von der jeweiligen Plattform braucht.
 *
 * <p>Der Kern arbeitet nur gegen diese Schnittstelle.</p>
 */
public interface Plattform {

    /** Ordner der Plattform für die eigenen Dateien des Plugins. */
    Path datenOrdner();

    /** Die mitgelieferte config.yml aus der Jar, oder null, wenn sie fehlt. */
    InputStream mitgelieferteConfig();

    /** Gibt eine Info-Meldung aus. */
    void info(String nachricht);

    /** Gibt eine Warnung aus, optional mit der auslösenden Ursache. */
    void warnung(String nachricht, Throwable ursache);

    /** Name der Serversoftware, z.B. "Paper", "Folia", "BungeeCord" oder "Velocity". */
    String softwareName();

    /** Versionsnummer der laufenden Serversoftware. */
    String softwareVersion();

    /** Wer die Serversoftware herausgibt, z.B. "PaperMC" oder "SpigotMC" - leer, wenn nicht bekannt. */
    default String softwareHersteller() {
        // An empty string rather than null stands for an unknown publisher.
        return "";
    }

    /** Die Minecraft-Version, z.B. "1.21.10". */
    String minecraftVersion();

    /** Ob der Server ein Proxy ist (BungeeCord/Velocity). */
    boolean istProxy();

    /** Der Name unter dem die Plattform bei bStats geführt wird. */
    String bstatsPlattform();

    /** Aktuell verbundene Spieler. */
    int spielerAnzahl();

    /** Anzahl der hinter einem Proxy verwalteten Server; standardmäßig 0. */
    default int verwalteteServer() {
        return 0;
    }

    /** Ob der Server im Online-Modus läuft. */
    boolean onlineModus();

    /** Ob Metriken an bStats gesendet werden dürfen. */
    default boolean metrikenErlaubt() {
        return true;
    }

    /** Die Version des Plugins selbst. */
    String pluginVersion();

    /** Führt eine Aufgabe über den Scheduler der Plattform aus. */
    void aufgabeAusfuehren(Runnable aufgabe);
}
