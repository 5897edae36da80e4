/*
 * Checks Metrics.start against the bStats config file under the platform's plugins folder, with
 * platform.bstats switched between bukkit, velocity and sponge. startAndStop stops every start at
 * once and fails with the collected warnings as its message when start returns null. Tests start
 * twice to show that a file written on the first start is read unchanged later. They then flip the
 * enabled flag through off to see start return null and log the file's path.
 */
package me.SybeDex.motd.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import me.SybeDex.motd.TestPlatform;
import me.SybeDex.motd.core.MotdCore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Metrics.start with the shared bStats file of each platform; every start is stopped at once. */
class MetricsTest {

    @TempDir
    Path tmp;
    TestPlatform platform;
    Path bstats;

    @BeforeEach
    void platform() {
        platform = new TestPlatform(tmp);
        bstats = platform.plugins.resolve("bStats");
    }

    private void startAndStop() {
        Metrics metrics = Metrics.start(platform, new MotdCore(platform));
        // The warnings serve as the failure message, so a refused start shows its reason.
        assertNotNull(metrics, platform.warns.toString());
        metrics.stop();
    }

    /** enabled: false gives null and a log line naming the file. */
    private void off(Path file, String on, String off) throws Exception {
        // Rewrites the file by plain text replacement, so the on text must appear in it exactly as
        // written.
        Files.writeString(file, Files.readString(file).replace(on, off));
        assertNull(Metrics.start(platform, new MotdCore(platform)));
        assertTrue(platform.logged("bStats ist in " + file + " abgeschaltet"));
    }

    @Test
    void yamlWrittenOnFirstStartReadAfterwardsOffWhenDisabled() throws Exception {
        Path file = bstats.resolve("config.yml");
        startAndStop();
        String written = Files.readString(file);
        // The generated UUID must have the 36-character dashed form, and the three log flags
        // default to false.
        assertTrue(written.matches("(?s)# bStats.*\nenabled: true\nserverUuid: [0-9a-f-]{36}\n"
            + "logFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n"), written);
        assertTrue(platform.logged("bStats aktiv (Plattform bukkit, Plugin-ID 33960)"));
        startAndStop();
        // A second start reads the file and leaves it byte for byte the same, UUID included.
        assertEquals(written, Files.readString(file));
        off(file, "enabled: true", "enabled: false");
    }

    @Test
    void oldKeyValueFileRewrittenAsYaml() throws Exception {
        Path file = Files.createDirectories(bstats).resolve("config.yml");
        // In the old key=value form, server-uuid and log-errors carry over into serverUuid and
        // logFailedRequests, and the other log flags are added as false.
        Files.writeString(file, "# alt\nenabled=true\nserver-uuid=1234-abcd\nlog-errors=true\n");
        startAndStop();
        assertTrue(Files.readString(file).endsWith("\nenabled: true\nserverUuid: 1234-abcd\n"
            + "logFailedRequests: true\nlogSentData: false\nlogResponseStatusText: false\n"));
    }

    @Test
    void velocityConfigTxt() throws Exception {
        platform.bstats = "velocity";
        // Velocity keeps config.txt in key=value form instead of YAML, and its log line names a
        // different plugin ID.
        Path file = bstats.resolve("config.txt");
        startAndStop();
        assertTrue(Files.readString(file).contains("enabled=true"));
        assertTrue(platform.logged("bStats aktiv (Plattform velocity, Plugin-ID 33964)"));
        off(file, "enabled=true", "enabled=false");
    }

    @Test
    void spongeUuidFromConfigConfElseOwnFile() throws Exception {
        platform.bstats = "sponge";
        Path own = bstats.resolve("motd-server-uuid.txt");
        startAndStop();
        // Without config.conf the UUID is kept in its own file, and the next start reuses it.
        String uuid = Files.readString(own);
        startAndStop();
        assertEquals(uuid, Files.readString(own));

        Files.delete(own);
        // Once config.conf has a serverUuid, that value is used and the own file is not created
        // again.
        Files.writeString(bstats.resolve("config.conf"), "serverUuid = \"1234-abcd\"\nlogSentData = false\n");
        startAndStop();
        assertFalse(Files.exists(own));
    }
}
