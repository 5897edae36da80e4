package me.SybeDex.motd;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** A server folder for a stand-in host: the built plugin jar in plugins/, and the test's own settings.yml. */
public final class HostFolder {

    private HostFolder() {
    }

    /** dataFolder is the plugin's data folder relative to the server folder, e.g. plugins/MOTD. */
    public static Path create(Path dir, String dataFolder, String settings) throws Exception {
        Path jar = Paths.get(System.getProperty("motd.jar"));
        Files.createDirectories(dir.resolve("plugins"));
        Files.copy(jar, dir.resolve("plugins").resolve(jar.getFileName()));
        Path data = dir.resolve(dataFolder);
        Files.createDirectories(data);
        Files.writeString(data.resolve("settings.yml"), "update-checker: false\n" + settings);
        return dir;
    }
}
