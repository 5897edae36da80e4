/*
 * Stands in for a Sponge server (SpongeVanilla) around the plugin: reads the entrypoint from
 * META-INF/sponge_plugins.json in the jar, loads it in its own class loader, builds it with its
 * injected constructor (plugin container, log4j logger, config dir <dir>/config/<id>), sets the
 * SpongeGame into Sponge and calls the plugin's @Listener methods with small stand-ins of the API's
 * event interfaces: construct, register commands, started engine, then per console line the ping,
 * join, disconnect and command, and at the end the stopping engine.
 * Start: java -cp stubs/target/classes:$(cat stubs/target/classpath.txt) host.SpongeHost <dir> [--latest v]
 */
package host;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.simple.SimpleLogger;
import org.apache.logging.log4j.util.PropertiesUtil;
import org.spongepowered.api.MinecraftVersion;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.api.command.parameter.CommandContext;
import org.spongepowered.api.command.parameter.Parameter;
import org.spongepowered.api.config.ConfigDir;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.lifecycle.ConstructPluginEvent;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.event.lifecycle.StartedEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.api.event.network.ServerSideConnectionEvent;
import org.spongepowered.api.event.server.ClientPingServerEvent;
import org.spongepowered.api.network.status.StatusClient;
import org.spongepowered.api.profile.GameProfile;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.metadata.PluginMetadata;
import org.spongepowered.plugin.metadata.builtin.MetadataParser;

import static host.SpongeGame.NO;
import static host.SpongeGame.NONE;
import static host.SpongeGame.standIn;
import static host.SpongeGame.state;

public final class SpongeHost extends Host {

    private SpongeGame game;
    private Object plugin;
    /** Registered commands by label. */
    private final Map<String, Command.Parameterized> commands = new ConcurrentHashMap<>();

    public SpongeHost(Path dir, String mode) {
        super(dir, mode);
    }

    public static void main(String[] args) throws Exception {
        Host.main(args, "sponge", SpongeHost::new);
    }

    @Override
    public void start() throws Exception {
        game = SpongeGame.install();
        Path jar = pluginJar();
        PluginMetadata metadata = MetadataParser.read(new StringReader(jarText(jar, "META-INF/sponge_plugins.json")))
                .metadata().iterator().next();
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, SpongeHost.class.getClassLoader());
        Logger logger = new SimpleLogger(metadata.id(), Level.INFO, true, false, false, false, null, null,
                new PropertiesUtil(new Properties()), out);
        PluginContainer container = standIn(PluginContainer.class, metadata.id(), (self, m, a) -> switch (m) {
            case "metadata" -> metadata;
            case "logger" -> logger;
            case "instance" -> plugin;
            default -> NO;
        });
        Constructor<?> constructor = injectedConstructor(Class.forName(metadata.entrypoint(), true, loader));
        Object[] values = new Object[constructor.getParameterCount()];
        for (int i = 0; i < values.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            ConfigDir configDir = constructor.getParameters()[i].getAnnotation(ConfigDir.class);
            values[i] = type == PluginContainer.class ? container : type == Logger.class ? logger
                    : type == Path.class && configDir != null ? (configDir.sharedRoot() ? dir.resolve("config") : dir.resolve("config").resolve(metadata.id()))
                    : null;
        }
        plugin = constructor.newInstance(values);

        fire(standIn(ConstructPluginEvent.class, null, NONE));
        game.serverAvailable = true;
        fire(standIn(RegisterCommandEvent.class, null, (self, m, a) -> {
            if (!m.equals("register")) {
                return NO;
            }
            commands.put(((String) a[2]).toLowerCase(Locale.ROOT), (Command.Parameterized) a[1]);
            for (String alias : (String[]) a[3]) {
                commands.put(alias.toLowerCase(Locale.ROOT), (Command.Parameterized) a[1]);
            }
            return null;
        }));
        fire(standIn(StartedEngineEvent.class, null, NONE));
    }

    /** Calls each @Listener method of the plugin whose event type this event is. */
    private void fire(Object event) throws Exception {
        // Listeners run in reflection order, ignoring the order given on @Listener, which Sponge
        // sorts by.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Listener.class) && method.getParameterCount() == 1
                    && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(plugin, event);
                } catch (InvocationTargetException error) {
                    // A listener's exception stops the host here, whereas Sponge's event manager
                    // logs it and goes on to the other listeners.
                    throw error.getCause() instanceof Exception cause ? cause : error;
                }
            }
        }
    }

    @Override
    protected void ping(int protocol, int max) throws Exception {
        int[] counts = {game.players.size(), max};
        List<GameProfile> profiles = new ArrayList<>();
        // The description starts as fixed text, not the server's configured MOTD.
        Component[] description = {Component.text("A Minecraft Server")};
        Object[] version = {"Sponge stand-in", protocol};
        ClientPingServerEvent.Response.Players players = standIn(ClientPingServerEvent.Response.Players.class, null, (self, m, a) -> switch (m) {
            case "online" -> counts[0];
            case "max" -> counts[1];
            case "setOnline" -> set(counts, 0, a[0]);
            case "setMax" -> set(counts, 1, a[0]);
            case "profiles" -> profiles;
            default -> NO;
        });
        ClientPingServerEvent.Response.Version shown = standIn(ClientPingServerEvent.Response.Version.class, null, (self, m, a) -> switch (m) {
            case "name" -> version[0];
            case "protocolVersion" -> version[1];
            case "setName" -> set(version, 0, a[0]);
            case "setProtocolVersion" -> set(version, 1, a[0]);
            default -> NO;
        });
        ClientPingServerEvent.Response response = standIn(ClientPingServerEvent.Response.class, null, (self, m, a) -> switch (m) {
            case "players" -> Optional.of(players);
            case "version" -> shown;
            case "description" -> description[0];
            case "setDescription" -> set(description, 0, a[0]);
            default -> NO;
        });
        MinecraftVersion clientVersion = standIn(MinecraftVersion.class, protocol, (self, m, a) -> m.equals("protocolVersion") ? protocol : NO);
        StatusClient client = standIn(StatusClient.class, null, (self, m, a) -> m.equals("version") ? clientVersion : NO);
        fire(standIn(ClientPingServerEvent.class, null, (self, m, a) -> switch (m) {
            case "client" -> client;
            case "response" -> response;
            default -> NO;
        }));
        List<String> sample = new ArrayList<>();
        for (GameProfile profile : profiles) {
            sample.add(profile.name().orElse(""));
        }
        printPing(counts[0], counts[1], (String) version[0], (int) version[1],
                GsonComponentSerializer.gson().serialize(description[0]), sample);
    }

    /** Stores a value given to a setter; a setter returns nothing. */
    private static <T> Object set(T[] values, int index, Object value) {
        @SuppressWarnings("unchecked") T typed = (T) value;
        values[index] = typed;
        return null;
    }

    private static Object set(int[] values, int index, Object value) {
        values[index] = (int) value;
        return null;
    }

    @Override
    protected void join(String name, boolean op) throws Exception {
        ServerPlayer player = standIn(ServerPlayer.class, name, (self, m, a) -> switch (m) {
            case "name" -> name;
            case "hasPermission" -> op;
            case "sendMessage" -> send(name, a);
            default -> NO;
        });
        game.players.add(player);
        fire(standIn(ServerSideConnectionEvent.Join.class, null, (self, m, a) -> m.equals("player") ? player : NO));
    }

    @Override
    protected void quit(String name) throws Exception {
        game.players.remove(online(name));
        // The profile's UUID is hashed from the name alone rather than taken from the player who
        // joined.
        GameProfile profile = SpongeGame.profile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name);
        fire(standIn(ServerSideConnectionEvent.Disconnect.class, null, (self, m, a) -> m.equals("profile") ? Optional.of(profile) : NO));
    }

    private ServerPlayer online(String name) {
        return game.players.stream().filter(player -> state(player).equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(name + " is not online"));
    }

    /** Prints the component a sendMessage call carries (its last argument) as JSON. */
    private static Object send(String name, Object[] args) {
        to(name, GsonComponentSerializer.gson().serialize((Component) args[args.length - 1]));
        return null;
    }

    @Override
    protected void command(String player, String line) throws Exception {
        String[] words = line.split(" +");
        Command.Parameterized command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            to(player, "Unknown command: " + words[0]);
            return;
        }
        SpongeGame.BuiltCommand built = (SpongeGame.BuiltCommand) state(command);
        // Each parameter (a string, one word) takes the next word; an optional one may be missing.
        Map<Object, Object> parsed = new IdentityHashMap<>();
        int next = 1;
        for (Parameter parameter : built.parameters()) {
            // Words beyond the parameters are ignored, whereas Sponge rejects a command line with
            // unparsed input.
            if (next < words.length) {
                parsed.put(parameter, words[next++]);
            } else if (!((SpongeGame.BuiltParameter) state(parameter)).optional()) {
                to(player, "Not enough arguments for " + words[0]);
                return;
            }
        }
        // Every permission check gives the player's operator flag, whatever permission is named,
        // and the console is always allowed; Sponge checks the named permission instead.
        boolean allowed = player == null || online(player).hasPermission(UUID.randomUUID().toString());
        CommandCause cause = standIn(CommandCause.class, player, (self, m, a) -> switch (m) {
            case "hasPermission" -> allowed;
            case "sendMessage" -> send(player, a);
            default -> NO;
        });
        built.executor().execute(standIn(CommandContext.class, player, (self, m, a) -> switch (m) {
            case "one" -> Optional.ofNullable(parsed.get(a[0]));
            case "cause" -> cause;
            case "hasPermission" -> allowed;
            case "sendMessage" -> send(player, a);
            default -> NO;
        }));
    }

    @Override
    public void stop() throws Exception {
        if (plugin != null) {
            fire(standIn(StoppingEngineEvent.class, null, NONE));
            game.serverAvailable = false;
        }
    }
}
