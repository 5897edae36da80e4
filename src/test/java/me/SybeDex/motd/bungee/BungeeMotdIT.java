package me.SybeDex.motd.bungee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.BungeeHost;
import host.Host;
import me.SybeDex.motd.HostFolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BungeeMotd loaded from bungee.yml by the API's PluginManager on the stand-in proxy. */
class BungeeMotdIT {

    private static final String SETTINGS = """
            sprache: "en_US"
            motd: "&aHallo %diamant%\\n&7%online%/%max%"
            sprite-min-protokoll: 773
            sprites:
              diamant: {atlas: "minecraft:items", sprite: "item/diamond", farbe: "white", fallback: "&b<>"}
            spieler: {max-modus: "FEST", max-wert: 100}
            version-anzeige: {aktiv: true, text: "&2%online%/%max%", protokoll: -1}
            hover: {aktiv: true, zeilen: ["Online: %spieler%"], niemand: "niemand"}
            """;

    @TempDir
    Path dir;

    private List<String> run(String... lines) throws Exception {
        return Host.session(new BungeeHost(HostFolder.create(dir, "plugins/MOTD", SETTINGS), "bungeecord"), lines).lines().toList();
    }

    private static long count(List<String> out, String start, String part) {
        return out.stream().filter(line -> line.startsWith(start) && line.contains(part)).count();
    }

    @Test
    void enableAndPing() throws Exception {
        List<String> out = run("ping 773", "ping 772");
        assertEquals(1, count(out, "[INFO]", "MOTD aktiviert (BungeeCord)."), String.join("\n", out));
        assertTrue(Files.exists(dir.resolve("plugins/MOTD/lang/de_DE.yml")) && Files.exists(dir.resolve("plugins/MOTD/lang/en_US.yml")));
        assertEquals(2, count(out, "online=0 max=100 version=§20/100 protocol=-1", ""), String.join("\n", out));
        List<String> motd = out.stream().filter(line -> line.startsWith("motd=")).toList();
        assertTrue(motd.get(0).contains("{\"color\":\"white\",\"sprite\":\"item/diamond\",\"atlas\":\"minecraft:items\"}"), motd.get(0));
        assertTrue(motd.get(1).contains("{\"color\":\"aqua\",\"text\":\"\\u003c\\u003e\\n\"}") && !motd.get(1).contains("sprite"), motd.get(1));
        assertEquals(2, count(out, "sample=Online: niemand", ""), String.join("\n", out));
    }

    @Test
    void commandsAndDeniedReload() throws Exception {
        List<String> out = run("motd", "join Bob", "as Bob motd reload", "as Bob motdreload", "motd reload", "motdreload");
        assertEquals(1, count(out, "[to console]", "v1.3-hotfix"), String.join("\n", out));
        assertEquals(2, count(out, "[to Bob]", "You don\\u0027t have permission to do that."), String.join("\n", out));
        assertEquals(2, count(out, "[to console]", "Config reloaded."), String.join("\n", out));
        assertEquals(3, count(out, "[INFO]", "MOTD geladen"), String.join("\n", out));
    }

    @Test
    void joinAndQuit() throws Exception {
        List<String> out = run("join Alice op", "join Bob", "join Carol", "quit Bob", "ping 773");
        assertTrue(out.contains("online=2 max=100 version=§22/100 protocol=-1"), String.join("\n", out));
        assertTrue(out.contains("sample=Online: Alice§7, §fCarol"), String.join("\n", out));
    }
}
