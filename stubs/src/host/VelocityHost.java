/*
 * Stand-in for the Velocity proxy's part (HOSTS.md): reads the main class from velocity-plugin.json
 * in the plugin jar, loads it in its own class loader, builds it with its injected constructor
 * (proxy, slf4j logger, data directory <dir>/plugins/<id>) and calls its @Subscribe methods for
 * each event: ProxyInitializeEvent at start, ProxyPingEvent on "ping", PostLoginEvent on "join",
 * ProxyShutdownEvent on "stop". Commands go by alias to what was registered through CommandManager.
 * Start: java -cp stubs/target/classes:$(cat stubs/target/classpath.txt) host.VelocityHost <dir> [--latest v]
 */
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.config.ProxyConfig;
import com.velocitypowered.api.proxy.server.ServerPing;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

public final class VelocityHost extends Host implements ProxyServer, CommandManager, PluginManager, Scheduler {

    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Method> listeners = new ArrayList<>();
    private final ExecutorService tasks = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "velocity-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final CommandSource console = new Source(null, true);
    private URLClassLoader loader;
    private Object plugin;
    private PluginContainer container;

    public VelocityHost(Path dir, String mode) {
        super(dir, mode);
    }

    public static void main(String[] args) throws Exception {
        Host.main(args, "velocity", VelocityHost::new);
    }

    @Override
    public void start() throws Exception {
        Path jar = pluginJar();
        JsonObject description = JsonParser.parseString(jarText(jar, "velocity-plugin.json")).getAsJsonObject();
        String id = description.get("id").getAsString();
        String version = description.get("version").getAsString();
        container = () -> () -> Optional.of(version);
        loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, VelocityHost.class.getClassLoader());
        Class<?> main = loader.loadClass(description.get("main").getAsString());

        // The injected constructor gets each parameter by its type, as Velocity's injector does.
        Constructor<?> constructor = injectedConstructor(main);
        Object[] values = new Object[constructor.getParameterCount()];
        for (int i = 0; i < values.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            // Parameters of any other type get null here, whereas Velocity's injector supplies its
            // own bindings, such as the PluginContainer.
            values[i] = type == ProxyServer.class ? this : type == org.slf4j.Logger.class ? new Logger(id)
                    : type == Path.class ? dir.resolve("plugins").resolve(id) : null;
        }
        plugin = constructor.newInstance(values);

        for (Method method : main.getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                listeners.add(method);
            }
        }
        listeners.sort(Comparator.comparing(method -> method.getAnnotation(Subscribe.class).order()));
        fire(new ProxyInitializeEvent());
    }

    /** Calls every @Subscribe method of the plugin that takes this event, in their order. */
    private void fire(Object event) {
        for (Method listener : listeners) {
            if (listener.getParameterTypes()[0].isInstance(event)) {
                try {
                    // Handlers run one after another on the calling thread, and the caller goes on
                    // only after all of them are done, whereas Velocity fires events
                    // asynchronously.
                    listener.invoke(plugin, event);
                } catch (InvocationTargetException | IllegalAccessException error) {
                    Throwable cause = error.getCause() != null ? error.getCause() : error;
                    out.println("[host] " + event.getClass().getSimpleName() + " in " + listener.getName() + " failed: " + cause);
                    cause.printStackTrace(out);
                }
            }
        }
    }

    @Override
    protected void ping(int protocol, int max) {
        ServerPing answer = ServerPing.builder()
                .version(new ServerPing.Version(protocol, "Velocity stand-in"))
                .onlinePlayers(players.size())
                .maximumPlayers(max)
                .description(Component.text("A Minecraft Server"))
                .build();
        ProtocolVersion version = ProtocolVersion.getProtocolVersion(protocol);
        ProxyPingEvent event = new ProxyPingEvent(() -> version, answer);
        fire(event);
        ServerPing ping = event.getPing();
        ServerPing.Players counts = ping.getPlayers().orElseThrow();
        printPing(counts.getOnline(), counts.getMax(), ping.getVersion().getName(), ping.getVersion().getProtocol(),
                GsonComponentSerializer.gson().serialize(ping.getDescriptionComponent()),
                counts.getSample().stream().map(ServerPing.SamplePlayer::getName).toList());
    }

    @Override
    protected void join(String name, boolean op) {
        Player player = new Source(name, op);
        players.add(player);
        fire(new PostLoginEvent(player));
    }

    @Override
    protected void quit(String name) {
        // No DisconnectEvent is fired here, unlike Velocity, which fires one when a player leaves.
        players.removeIf(player -> player.getUsername().equals(name));
    }

    @Override
    protected void command(String player, String line) {
        CommandSource source = player == null ? console : players.stream()
                .filter(online -> online.getUsername().equals(player)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(player + " is not online"));
        String[] words = line.split(" +");
        String alias = words[0].toLowerCase();
        Command command = commands.get(alias);
        if (command == null) {
            out.println("[host] unknown command: " + alias);
            return;
        }
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        ((SimpleCommand) command).execute(new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return arguments;
            }

            @Override
            public String alias() {
                return alias;
            }
        });
    }

    @Override
    public void stop() throws Exception {
        fire(new ProxyShutdownEvent());
        tasks.shutdownNow();
        loader.close();
    }

    // --- ProxyServer ---------------------------------------------------------

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public ProxyVersion getVersion() {
        return new ProxyVersion("Velocity", "Velocity Contributors", "stand-in");
    }

    @Override
    public int getPlayerCount() {
        return players.size();
    }

    @Override
    public Collection<Player> getAllPlayers() {
        return List.copyOf(players);
    }

    @Override
    public Collection<?> getAllServers() {
        // There are no backend servers here, so the list is always empty.
        return List.of();
    }

    @Override
    public ProxyConfig getConfiguration() {
        return () -> true;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    // --- PluginManager, Scheduler --------------------------------------------

    @Override
    public Optional<PluginContainer> fromInstance(Object instance) {
        return instance == plugin ? Optional.of(container) : Optional.empty();
    }

    @Override
    public TaskBuilder buildTask(Object owner, Runnable runnable) {
        // The built task starts at once on a daemon pool thread with no delay or repeat, and the
        // owner is ignored.
        return () -> {
            tasks.execute(runnable);
            return new ScheduledTask() {
            };
        };
    }

    // --- CommandManager ------------------------------------------------------

    private record Meta(List<String> aliases) implements CommandMeta {
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(Arrays.asList(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object owner) {
                // The owner is ignored here.
                return this;
            }

            @Override
            public CommandMeta build() {
                return new Meta(List.copyOf(aliases));
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : ((Meta) meta).aliases()) {
            commands.put(alias.toLowerCase(), command);
        }
    }

    @Override
    public void unregister(String alias) {
        commands.remove(alias.toLowerCase());
    }

    /** The console (name null, every permission) or a player (every permission if op, else none). */
    private static final class Source implements Player {

        private final String name;
        private final boolean op;

        Source(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public boolean hasPermission(String permission) {
            return op;
        }

        @Override
        public void sendMessage(Component message) {
            to(name, GsonComponentSerializer.gson().serialize(message));
        }
    }

    /** The plugin's slf4j logger: one line per message to {@link Host#out}, as "[LEVEL] [id] text". */
    private static final class Logger extends LegacyAbstractLogger {

        Logger(String name) {
            this.name = name;
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String message, Object[] arguments, Throwable error) {
            out.println("[" + level + "] [" + name + "] " + MessageFormatter.basicArrayFormat(message, arguments));
            if (error != null) {
                out.println(error);
            }
        }

        @Override
        public boolean isTraceEnabled() {
            return false;
        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public boolean isInfoEnabled() {
            return true;
        }

        @Override
        public boolean isWarnEnabled() {
            return true;
        }

        @Override
        public boolean isErrorEnabled() {
            return true;
        }
    }
}
