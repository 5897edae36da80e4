package me.SybeDex.motd;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.SybeDex.motd.core.MotdCore;
import me.SybeDex.motd.core.ServerPlatform;

/**
 * The platform the unit tests run MotdCore and Metrics on: data folder plugins/MOTD in a temporary
 * folder (bStats/ beside it), info and warn lines recorded, players and bStats name settable,
 * bundled resources from the classpath.
 */
public final class TestPlatform implements ServerPlatform {

    public final Path plugins;
    public final Path data;
    public final List<String> infos = new CopyOnWriteArrayList<>();
    public final List<String> warns = new CopyOnWriteArrayList<>();
    public volatile List<String> players = List.of();
    public String bstats = "bukkit";
    public String version = "1.3-hotfix";

    public TestPlatform(Path tmp) {
        plugins = tmp.resolve("plugins");
        data = plugins.resolve("MOTD");
    }

    /** Writes settings.yml (update check off) and returns a core that has loaded it. */
    public MotdCore core(String settings) throws IOException {
        write(settings);
        MotdCore core = new MotdCore(this);
        core.load();
        return core;
    }

    public void write(String settings) throws IOException {
        Files.createDirectories(data);
        Files.writeString(data.resolve("settings.yml"), "update-checker: false\n" + settings);
    }

    /** Whether an info line contains the text. */
    public boolean logged(String text) {
        return infos.stream().anyMatch(line -> line.contains(text));
    }

    /** Whether a warning contains the text. */
    public boolean warned(String text) {
        return warns.stream().anyMatch(line -> line.contains(text));
    }

    @Override public Path dataFolder() { return data; }
    @Override public InputStream bundledResource(String path) { return getClass().getClassLoader().getResourceAsStream(path); }
    @Override public void info(String message) { infos.add(message); }
    @Override public void warn(String message, Throwable cause) { warns.add(message); }
    @Override public String softwareName() { return "Test"; }
    @Override public String softwareVersion() { return "1.0"; }
    @Override public String minecraftVersion() { return "1.21.10"; }
    @Override public boolean isProxy() { return false; }
    @Override public String bstatsPlatform() { return bstats; }
    @Override public int playerCount() { return players.size(); }
    @Override public List<String> playerNames() { return players; }
    @Override public boolean onlineMode() { return true; }
    @Override public String pluginVersion() { return version; }
    @Override public void runTask(Runnable task) { task.run(); }
}
