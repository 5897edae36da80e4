/*
 * What the four stand-in hosts share: the command line (<dir> [mode] [--latest <version>]), the
 * console loop that HOSTS.md describes (ping, join, quit, as, stop, any other line a console
 * command), one-line log output and the printed form of what a client or player receives. Each
 * platform's host does the server's part in the abstract methods.
 */
package host;

import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

public abstract class Host {

    /** Where everything a host prints goes; tests point it at a buffer. */
    public static volatile PrintStream out = System.out;

    protected final Path dir;
    protected final String mode;

    protected Host(Path dir, String mode) {
        this.dir = dir;
        this.mode = mode;
    }

    /** Loads the plugin from the plugins folder and starts it, as the server does. */
    public abstract void start() throws Exception;

    /** A client with this protocol opens the server list. */
    protected abstract void ping(int protocol, int max) throws Exception;

    protected abstract void join(String name, boolean op) throws Exception;

    protected abstract void quit(String name) throws Exception;

    /** A player (or the console, when player is null) types a command line without slash. */
    protected abstract void command(String player, String line) throws Exception;

    /** Disables the plugin. */
    public abstract void stop() throws Exception;

    /** Reads console lines until "stop" or the end of input, then stops the plugin. */
    public void run(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.equals("stop")) {
                break;
            }
            String[] words = line.split(" +");
            try {
                switch (words[0]) {
                    case "ping" -> ping(Integer.parseInt(words[1]), words.length > 2 ? Integer.parseInt(words[2]) : 20);
                    case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
                    case "quit" -> quit(words[1]);
                    case "as" -> command(words[1], line.substring(line.indexOf(words[1], 2) + words[1].length()).trim());
                    default -> command(null, line);
                }
            } catch (Exception error) {
                out.println("[host] " + line + " failed: " + error);
            }
        }
        stop();
    }

    /** Starts the host, feeds it these console lines, stops it and returns all it printed (for tests). */
    public static String session(Host host, String... lines) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream previous = out;
        out = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        try {
            oneLineLogging();
            host.start();
            host.run(new BufferedReader(new StringReader(String.join("\n", lines))));
        } finally {
            out = previous;
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Prints a message as the named player or the console receives it. */
    public static void to(String name, Object text) {
        out.println("[to " + (name == null ? "console" : name) + "] " + text);
    }

    /** Prints what the client of a ping receives. */
    public static void printPing(int online, int max, String version, int protocol, String motdJson, List<String> sample) {
        out.println("online=" + online + " max=" + max + " version=" + version + " protocol=" + protocol);
        out.println("motd=" + motdJson);
        for (String line : sample) {
            out.println("sample=" + line);
        }
    }

    /** java.util.logging on one line each, to {@link #out}. */
    public static void oneLineLogging() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        ConsoleHandler handler = new ConsoleHandler() {
            @Override
            public synchronized void publish(LogRecord record) {
                out.print(getFormatter().format(record));
                out.flush();
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String prefix = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? "" : "[" + record.getLoggerName() + "] ";
                String text = "[" + record.getLevel() + "] " + prefix + formatMessage(record) + System.lineSeparator();
                return record.getThrown() == null ? text : text + record.getThrown() + System.lineSeparator();
            }
        });
        root.addHandler(handler);
    }

    /** The one plugin jar in the plugins folder. */
    protected Path pluginJar() throws IOException {
        try (Stream<Path> files = Files.list(dir.resolve("plugins"))) {
            return files.filter(file -> file.toString().endsWith(".jar")).findFirst()
                    .orElseThrow(() -> new IOException("no plugin jar in " + dir.resolve("plugins")));
        }
    }

    /** A text entry of the plugin jar, e.g. its descriptor. */
    protected static String jarText(Path jar, String entry) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            return new String(file.getInputStream(file.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The plugin class's constructor marked @Inject, which Velocity's and Sponge's injectors call. */
    protected static Constructor<?> injectedConstructor(Class<?> main) {
        return Arrays.stream(main.getConstructors())
                .filter(candidate -> candidate.isAnnotationPresent(Inject.class)).findFirst().orElseThrow();
    }

    /** Parses "<dir> [mode] [--latest <version>]", installs the release sources if asked, and runs the host. */
    public static void main(String[] args, String defaultMode, HostFactory factory) throws Exception {
        Path dir = Paths.get(args.length > 0 ? args[0] : ".");
        String mode = defaultMode;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--latest") && i + 1 < args.length) {
                ReleaseSources.install(args[++i]);
            } else {
                mode = args[i];
            }
        }
        oneLineLogging();
        Host host = factory.create(dir, mode);
        host.start();
        host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Builds a platform's host for a folder and mode. */
    public interface HostFactory {
        Host create(Path dir, String mode) throws Exception;
    }
}
