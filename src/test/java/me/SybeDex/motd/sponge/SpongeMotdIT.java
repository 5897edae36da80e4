/*
 * Runs SpongeMotd inside SpongeHost through Host.session, which feeds it console lines (ping,
 * commands, join, quit, as) and returns the printed output that the tests search.
 * HostFolder.create writes the given settings under config/motd. HOVER uses %spieler% in both the
 * motd and a hover line, so joins and quits show up in the description and in the sample.
 */
package me.SybeDex.motd.sponge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import host.Host;
import host.SpongeHost;
import me.SybeDex.motd.HostFolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SpongeMotd built and driven by the stand-in Sponge server: ping, commands, join and disconnect. */
class SpongeMotdIT {

    private static final String HOVER = "motd: \"&aHallo %spieler%\"\nhover:\n  aktiv: true\n  zeilen:\n    - \"&7Online: %spieler%\"\n";

    @TempDir
    Path dir;

    private String session(String settings, String... lines) throws Exception {
        return Host.session(new SpongeHost(HostFolder.create(dir, "config/motd", settings), "sponge"), lines);
    }

    @Test
    void pingGetsCountsDescriptionSampleAndVersion() throws Exception {
        // protokoll -1 puts protocol=-1 in the output, the max of 50 from the ping command appears
        // in the version text, and &2 is rendered as §2.
        String out = session(HOVER + "version-anzeige:\n  aktiv: true\n  text: \"&2%online%/%max%\"\n  protokoll: -1\n",
                "ping 773 50");
        assertTrue(out.contains("online=0 max=50 version=§20/50 protocol=-1\n"), out);
        assertTrue(out.contains("motd={\"extra\":[{\"color\":\"green\",\"text\":\"Hallo niemand\"}],\"text\":\"\"}\n"), out);
        assertTrue(out.contains("sample=§7Online: niemand\n"), out);
    }

    @Test
    void commandShowsInfoReloadsAndDeniesAPlayerWithoutRights() throws Exception {
        // Empty settings make the plugin run on its defaults.
        String out = session("", "motd", "motd reload", "motdreload", "join Bob", "as Bob motd reload");
        assertTrue(out.contains("[to console] {\"extra\":[{\"bold\":true,\"color\":\"green\",\"text\":\"MOTD \"},{\"color\":\"gray\",\"text\":\"v1.3-hotfix "), out);
        // Splitting with limit -1 gives one part more than there are matches, so 3 means both motd
        // reload and motdreload reloaded from the console.
        assertEquals(3, out.split("Config reloaded\\.", -1).length, out);
        // Bob joined without op, so his reload is refused.
        assertTrue(out.contains("[to Bob] ") && out.contains("You don't have permission to do that."), out);
        assertFalse(out.contains("[host]"), out);
    }

    @Test
    void joinAndDisconnectKeepTheNamesForSpieler() throws Exception {
        String out = session(HOVER, "join Alice op", "join Bob", "ping 773", "quit Bob", "ping 773");
        assertTrue(out.contains("online=2 max=20 version=Sponge stand-in protocol=773\n"), out);
        // In the sample, Bob's name carries its own §f while Alice's follows the line's §7.
        assertTrue(out.contains("sample=§7Online: Alice, §fBob\n"), out);
        assertTrue(out.contains("online=1 max=20 version=Sponge stand-in protocol=773\n"), out);
        assertTrue(out.contains("sample=§7Online: Alice\n"), out);
    }
}
