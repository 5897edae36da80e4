/*
 * Stand-in for a Paper, Spigot or Folia server (modes paper, spigot, folia): reads plugin.yml from
 * the plugin jar, loads its main class in an own class loader (mode spigot hides Paper's and Folia's
 * classes from it, mode paper hides Folia's RegionizedServer), gives it the data folder
 * <dir>/plugins/<name>, registers the plugin.yml commands in the command map and enables it. The
 * server part it plays: Server with a public getCommandMap (whose map has getKnownCommands), the
 * plugin manager's event calls, the main-thread scheduler (refused on Folia) and Folia's global
 * region scheduler, players and the console as command senders, and the server-list ping.
 */
package host;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.destroystokyo.paper.profile.PlayerProfile;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class BukkitHost extends Host {

    private final String platform;
    private final StandInServer server;
    private JavaPlugin plugin;

    public static void main(String[] args) throws Exception {
        Host.main(args, "paper", BukkitHost::new);
    }

    public BukkitHost(Path dir, String mode) {
        super(dir, mode);
        switch (mode) {
            case "paper" -> platform = "Paper";
            case "spigot" -> platform = "Spigot";
            case "folia" -> platform = "Folia";
            default -> throw new IllegalArgumentException("mode must be paper, spigot or folia: " + mode);
        }
        server = new StandInServer(platform);
    }

    /** The enabled plugin's main object. */
    public JavaPlugin plugin() {
        return plugin;
    }

    @Override
    public void start() throws Exception {
        Bukkit.setServer(server);
        Path jar = pluginJar();
        Map<String, Object> yaml = new Yaml().load(jarText(jar, "plugin.yml"));
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        ClassLoader loader = new PluginClassLoader(jar, mode);
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, dir.resolve("plugins").resolve(description.getName()).toFile());
        for (String name : description.getCommands().keySet()) {
            server.commandMap.register(description.getName().toLowerCase(Locale.ROOT), plugin.getCommand(name));
        }
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        // Only onEnable is called here, whereas a Bukkit server calls the plugin's onLoad before
        // enabling it.
        plugin.onEnable();
    }

    @Override
    protected void ping(int protocol, int max) {
        Component description = Component.text("A Minecraft Server");
        int online = server.players.size();
        String version = platform + " stand-in";
        if (mode.equals("spigot")) {
            ServerListPingEvent event = new ServerListPingEvent(description, online, max);
            server.events.callEvent(event);
            printPing(event.getNumPlayers(), event.getMaxPlayers(), version, protocol, json(event.motd()), List.of());
            return;
        }
        PaperServerListPingEvent event = new PaperServerListPingEvent(() -> protocol, description, online, max, version, protocol);
        server.events.callEvent(event);
        List<String> sample = new ArrayList<>();
        event.getListedPlayers().forEach(entry -> sample.add(entry.name()));
        event.getPlayerSample().forEach(profile -> sample.add(profile.getName()));
        printPing(event.getNumPlayers(), event.getMaxPlayers(), event.getVersion(), event.getProtocolVersion(),
                json(event.motd()), sample);
    }

    @Override
    protected void join(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(name, op);
        server.players.put(name, player);
        server.events.callEvent(new PlayerJoinEvent(player));
    }

    @Override
    protected void quit(String name) {
        StandInPlayer player = server.players.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        server.events.callEvent(new PlayerQuitEvent(player));
        server.players.remove(name);
    }

    /** A player not online types as a non-op player. */
    @Override
    protected void command(String player, String line) {
        CommandSender sender = player == null ? new Console() : server.players.getOrDefault(player, new StandInPlayer(player, false));
        String[] words = line.split(" +");
        Command command = server.commandMap.getKnownCommands().get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            to(player, "Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public void stop() {
        if (plugin == null) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.onDisable();
    }

    private static String json(Component component) {
        return GsonComponentSerializer.gson().serialize(component);
    }

    /** The plugin's own class loader; hides the classes the mode's server does not have. */
    private static final class PluginClassLoader extends URLClassLoader {

        private final String mode;

        PluginClassLoader(Path jar, String mode) throws Exception {
            super(new URL[] {jar.toUri().toURL()}, BukkitHost.class.getClassLoader());
            this.mode = mode;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            boolean hidden = switch (mode) {
                case "spigot" -> name.startsWith("com.destroystokyo.paper.") || name.startsWith("io.papermc.paper.");
                case "paper" -> name.equals("io.papermc.paper.threadedregions.RegionizedServer");
                default -> false;
            };
            if (hidden) throw new ClassNotFoundException(name);
            return super.loadClass(name, resolve);
        }
    }

    /** The server object; public with a public getCommandMap, as the plugin reaches it by reflection. */
    public static final class StandInServer implements Server {

        private final String name;
        private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
        private final StandInCommandMap commandMap = new StandInCommandMap();
        private final Events events = new Events();
        private final ExecutorService mainThread = Executors.newSingleThreadExecutor(task -> daemon(task, "Server thread"));
        private final ExecutorService globalRegion = Executors.newSingleThreadExecutor(task -> daemon(task, "Region Scheduler Thread"));

        StandInServer(String name) {
            this.name = name;
        }

        public StandInCommandMap getCommandMap() {
            return commandMap;
        }

        @Override
        public PluginManager getPluginManager() {
            return events;
        }

        @Override
        public Collection<? extends Player> getOnlinePlayers() {
            return List.copyOf(players.values());
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getVersion() {
            return name + " stand-in (MC: 1.21.10)";
        }

        @Override
        public String getBukkitVersion() {
            return "1.21.10-R0.1-SNAPSHOT";
        }

        @Override
        public boolean getOnlineMode() {
            // Fixed true, whereas a real server answers from the online-mode setting in its
            // server.properties.
            return true;
        }

        /** Folia has no main thread and refuses the classic scheduler. */
        @Override
        public BukkitScheduler getScheduler() {
            return (plugin, task) -> {
                if (name.equals("Folia")) throw new UnsupportedOperationException("Folia: use the region schedulers");
                mainThread.execute(task);
            };
        }

        @Override
        public PlayerProfile createProfileExact(UUID id, String name) {
            return new Profile(name, id);
        }

        @Override
        public GlobalRegionScheduler getGlobalRegionScheduler() {
            return (plugin, task) -> globalRegion.execute(task);
        }

        private static Thread daemon(Runnable task, String name) {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        }
    }

    private record Profile(String getName, UUID getId) implements PlayerProfile {
    }

    /** The server's command map: name, "<prefix>:<name>" and aliases, none replacing a taken label. */
    public static final class StandInCommandMap implements CommandMap {

        private final Map<String, Command> knownCommands = new LinkedHashMap<>();

        @Override
        public boolean register(String fallbackPrefix, Command command) {
            String name = command.getName().toLowerCase(Locale.ROOT);
            boolean registered = knownCommands.putIfAbsent(name, command) == null;
            knownCommands.putIfAbsent(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command);
            for (String alias : command.getAliases()) {
                knownCommands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
            command.register(this);
            return registered;
        }

        public Map<String, Command> getKnownCommands() {
            return knownCommands;
        }
    }

    /** Records listeners; calls their @EventHandler methods for an event, by priority. */
    private static final class Events implements PluginManager {

        private record Handler(Listener listener, Method method, EventHandler annotation) {
        }

        private final List<Handler> handlers = new ArrayList<>();

        @Override
        public void registerEvents(Listener listener, Plugin plugin) {
            // Only public methods are scanned here, whereas Bukkit also registers a listener's
            // non-public @EventHandler methods, found through getDeclaredMethods.
            for (Method method : listener.getClass().getMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation != null && method.getParameterCount() == 1
                        && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    handlers.add(new Handler(listener, method, annotation));
                }
            }
            handlers.sort(Comparator.comparing(handler -> handler.annotation().priority()));
        }

        @Override
        public void callEvent(Event event) {
            for (Handler handler : handlers) {
                // Bukkit skips a handler marked ignoreCancelled when the event is already
                // cancelled, but this loop ignores that flag and calls every matching handler in
                // priority order.
                if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException error) {
                    Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
                    Logger.getLogger("").log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                            + " to " + handler.listener().getClass().getName(), cause);
                }
            }
        }
    }

    /** A player: op has every permission, otherwise none. */
    private static final class StandInPlayer implements Player {

        private final String name;
        private final boolean op;

        StandInPlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        @Override
        public boolean isOp() {
            return op;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Bukkit answers from each permission's default, so a non-op still holds default-true
            // permissions and an op lacks default-false ones; here the op flag alone decides.
            return op;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            to(name, message);
        }

        @Override
        public void sendMessage(Component message) {
            to(name, json(message));
        }
    }

    /** The console: every permission. */
    private static final class Console implements CommandSender {

        @Override
        public boolean hasPermission(String permission) {
            // A Bukkit console counts as an op and so lacks permissions whose default is false,
            // whereas this stub grants every permission.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            to(null, message);
        }

        @Override
        public void sendMessage(Component message) {
            to(null, json(message));
        }
    }
}
