package me.SybeDex.motd.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import host.BukkitHost;
import host.Host;
import me.SybeDex.motd.HostFolder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BukkitMotd on the stand-in Paper / Spigot / Folia server, loaded from the built jar. */
class BukkitMotdIT {

    /**
     * One MOTD line whose %diamant% placeholder is defined as an item sprite with the fallback
     * "&b*". It ends in a newline so that tests can append more top-level YAML keys straight after
     * it.
     */
    private static final String SPRITE_MOTD = "motd: \"&aHallo %diamant%\"\n"
            + "sprites:\n  diamant:\n    atlas: \"minecraft:items\"\n    sprite: \"item/diamond\"\n    fallback: \"&b*\"\n";

    @TempDir
    Path dir;

    private BukkitHost host(String mode, String settings) throws Exception {
        return new BukkitHost(HostFolder.create(dir, "plugins/MOTD", settings), mode);
    }

    @Test
    void paperPingSetsComponentCountsVersionAndHover() throws Exception {
        // Fixed online and max counts (42 and 100), a custom version line with protocol 999 and
        // one hover line; the same server is pinged at 773 and then at 772 to compare the sprite
        // with its fallback.
        String out = Host.session(host("paper", SPRITE_MOTD
                        + "spieler:\n  online-modus: FEST\n  online-wert: 42\n  max-modus: FEST\n  max-wert: 100\n"
                        + "version-anzeige:\n  aktiv: true\n  text: \"&2Mein Netz\"\n  protokoll: 999\n"
                        + "hover:\n  aktiv: true\n  zeilen:\n    - \"&7Zeile eins\"\n"),
                "ping 773", "ping 772");
        assertTrue(out.contains("MOTD aktiviert (Paper)"), out);
        assertTrue(dir.resolve("plugins/MOTD/lang/de_DE.yml").toFile().isFile());
        String[] pings = out.split("online=");
        // The &2 code in the configured version text comes out as §2, and the fixed counts and
        // protocol replace the real ones.
        assertTrue(pings[1].startsWith("42 max=100 version=§2Mein Netz protocol=999"), out);
        assertTrue(pings[1].contains("\"sprite\":\"minecraft:item/diamond\""), out);
        assertTrue(pings[1].contains("sample=§7Zeile eins"), out);
        // At protocol 772 the sprite component is absent and the fallback "*" appears as plain
        // text instead.
        assertFalse(pings[2].contains("\"sprite\""), out);
        assertTrue(pings[2].contains("\"text\":\"*\""), out);
    }

    @Test
    void spigotPingSetsLegacyMotdAndMax() throws Exception {
        String out = Host.session(host("spigot", SPRITE_MOTD + "spieler:\n  max-modus: FEST\n  max-wert: 100\n"),
                "ping 773");
        assertTrue(out.contains("MOTD aktiviert (Spigot)"), out);
        assertTrue(out.contains("online=0 max=100 version=Spigot stand-in protocol=773"), out);
        assertTrue(out.contains("motd={\"extra\":[{\"color\":\"green\",\"text\":\"Hallo \"},{\"color\":\"aqua\",\"text\":\"*\"}],\"text\":\"\"}"), out);
    }

    @Test
    void foliaRunsTasksOnTheGlobalRegionScheduler() throws Exception {
        BukkitHost host = host("folia", "motd: \"&aHallo\"\n");
        String out = Host.session(host, "ping 773");
        assertTrue(out.contains("MOTD aktiviert (Folia)"), out);
        assertTrue(out.contains("\"text\":\"Hallo\""), out);
        CompletableFuture<String> thread = new CompletableFuture<>();
        Runnable task = () -> thread.complete(Thread.currentThread().getName());
        host.plugin().getClass().getMethod("runTask", Runnable.class).invoke(host.plugin(), task);
        assertEquals("Region Scheduler Thread", thread.get(5, TimeUnit.SECONDS));
    }

    @Test
    void customCommandShowsInfoAndReloadNeedsPermission() throws Exception {
        // The custom command "info" gets the alias "inforeload"; Eve runs the alias without
        // permission, then the console runs it and the built-in motdreload.
        String out = Host.session(host("paper", "befehl:\n  name: info\n  alias: inforeload\n"),
                "info", "as Eve inforeload", "inforeload", "motdreload");
        assertTrue(out.contains("[to console]  §a§lMOTD §7v1.3-hotfix"), out);
        assertTrue(out.contains("[to Eve] §8[§aMOTD§8] §cYou don't have permission to do that."), out);
        // Two "Config reloaded" messages split the output into 3 parts: one from the console's
        // inforeload and one from motdreload, none from Eve's denied attempt.
        assertEquals(3, out.split("Config reloaded").length, out);
    }

    @Test
    void joinAndQuitFeedPlayerNames() throws Exception {
        String out = Host.session(host("paper", "motd: \"%spieler%\"\n"),
                "join Alice op", "join Bob", "ping 773", "quit Alice", "ping 773");
        String[] pings = out.split("online=");
        // After two joins both names appear with a count of 2; after Alice quits, the second ping
        // shows 1 and only Bob.
        assertTrue(pings[1].startsWith("2 ") && pings[1].contains("Alice") && pings[1].contains("Bob"), out);
        assertTrue(pings[2].startsWith("1 ") && !pings[2].contains("Alice") && pings[2].contains("Bob"), out);
    }
}
