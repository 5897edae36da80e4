/*
 * Starts a BukkitHost of type paper with update-checker on and ReleaseSources answering 9.9, and
 * captures Host.out. It waits for the update log line, then joins an op player and a non-op
 * player. Host.out is swapped for a buffer and restored in finally, so later tests print normally
 * even if start or run throws.
 */
package me.SybeDex.motd.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import host.BukkitHost;
import host.Host;
import host.ReleaseSources;
import me.SybeDex.motd.HostFolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update check as the plugin starts it, on the stand-in Paper server: the release sources are
 * answered in-process (host/ReleaseSources), so nothing leaves the machine.
 */
class UpdateCheckerIT {

    @TempDir
    Path dir;

    @Test
    void newerReleaseIsLoggedAndShownOnJoinToPermittedPlayersOnly() throws Exception {
        HostFolder.create(dir, "plugins/MOTD", "");
        // Overwrites the settings that HostFolder wrote, so update-checker is the only setting.
        Files.writeString(dir.resolve("plugins/MOTD/settings.yml"), "update-checker: true\n");
        ReleaseSources.install("9.9");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream previous = Host.out;
        Host.out = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        try {
            Host.oneLineLogging();
            BukkitHost host = new BukkitHost(dir, "paper");
            host.start();
            // The first check runs 5 seconds after the start.
            long end = System.currentTimeMillis() + 30_000;
            while (!buffer.toString(StandardCharsets.UTF_8).contains("Update verfügbar")
                    && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // The joins come after the check has logged, so the join notice can show the version
            // that was found.
            host.run(new BufferedReader(new StringReader("join Alice op\njoin Bob")));
        } finally {
            Host.out = previous;
        }
        String out = buffer.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("Update verfügbar: 9.9 (installiert: 1.3-hotfix)"), out);
        assertTrue(out.contains("[to Alice] §8[§aMOTD§8] §eMOTD 9.9 is available - installed is 1.3-hotfix."), out);
        // Bob isn't op, so he gets no notice.
        assertFalse(out.contains("[to Bob]"), out);
    }
}
