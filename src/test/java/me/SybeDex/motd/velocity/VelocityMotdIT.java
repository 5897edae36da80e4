/*
 * Runs VelocityMotd in VelocityHost through Host.session, and the lines helper filters the printed
 * output by prefix. HostFolder.create writes the settings under plugins/motd. The session lines
 * join, quit and ping players, and run the motd and motdreload commands as the console or as a
 * player. Each test reads ping results from the online=, motd= and sample= lines, in the order of
 * the pings.
 */
package me.SybeDex.motd.velocity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import host.VelocityHost;
import java.nio.file.Path;
import java.util.List;
import me.SybeDex.motd.HostFolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VelocityMotd on the stand-in proxy: built from velocity-plugin.json, driven by its events and command. */
class VelocityMotdIT {

    @TempDir
    Path dir;

    private static List<String> lines(String out, String prefix) {
        // Keeps the output's order, so index 0 is the first ping's line.
        return out.lines().filter(line -> line.startsWith(prefix)).toList();
    }

    @Test
    void pingGetsCountsDescriptionSampleAndVersionFromTheCore() throws Exception {
        String out = Host.session(new VelocityHost(HostFolder.create(dir, "plugins/motd", """
                motd: "&aHallo %diamant%"
                sprites:
                  diamant:
                    atlas: "minecraft:items"
                    sprite: "item/diamond"
                    fallback: "&b*"
                hover:
                  aktiv: true
                  zeilen:
                    - "&7Da: %spieler%"
                version-anzeige:
                  aktiv: true
                  text: "&2%online%/%max%"
                """), "velocity"), "join Alice", "ping 773", "ping 772 50");
        // No protokoll is set, so the version line goes out with protocol -1; max follows the ping
        // command, 20 when none is given and 50 for the second ping.
        assertEquals(List.of("online=1 max=20 version=§21/20 protocol=-1", "online=1 max=50 version=§21/50 protocol=-1"),
                lines(out, "online="), out);
        List<String> motd = lines(out, "motd=");
        // Protocol 773 gets the sprite, with item/diamond written out as minecraft:item/diamond.
        assertTrue(motd.get(0).contains("Hallo") && motd.get(0).contains("\"sprite\":\"minecraft:item/diamond\""), out);
        // Protocol 772 gets the fallback &b* as an aqua text run and no sprite at all.
        assertTrue(motd.get(1).contains("{\"color\":\"aqua\",\"text\":\"*\"}") && !motd.get(1).contains("sprite"), out);
        assertEquals(List.of("sample=§7Da: Alice", "sample=§7Da: Alice"), lines(out, "sample="), out);
    }

    @Test
    void commandShowsInfoReloadsWithPermissionAndDeniesOthers() throws Exception {
        String out = Host.session(new VelocityHost(HostFolder.create(dir, "plugins/motd", "motd: \"&aHallo\"\n"), "velocity"),
                "join Bob", "motd", "as Bob motd reload", "as Bob motdreload", "motdreload");
        assertTrue(out.contains("[to console] {\"extra\":[{\"bold\":true,\"color\":\"green\",\"text\":\"MOTD \"},"
                + "{\"color\":\"gray\",\"text\":\"v1.3-hotfix \"}"), out);
        // Bob isn't op, so both reload aliases are refused for him.
        assertEquals(2, lines(out, "[to Bob]").stream().filter(line -> line.contains("You don't have permission")).count(), out);
        // Only the console's motdreload reloads.
        assertEquals(1, lines(out, "[to console]").stream().filter(line -> line.contains("Config reloaded.")).count(), out);
        // There are two MOTD geladen log lines: one from the start-up load and one from the single
        // reload.
        assertEquals(2, lines(out, "[INFO] [motd] MOTD geladen").size(), out);
    }

    @Test
    void joinAndQuitFeedThePlayerNames() throws Exception {
        String out = Host.session(new VelocityHost(HostFolder.create(dir, "plugins/motd", "motd: \"%spieler%\"\n"), "velocity"),
                "join Alice op", "join Bob", "ping 773", "quit Bob", "ping 773");
        List<String> motd = lines(out, "motd=");
        assertTrue(motd.get(0).contains("Alice") && motd.get(0).contains("Bob"), out);
        assertTrue(motd.get(1).contains("Alice") && !motd.get(1).contains("Bob"), out);
    }
}
