/*
 * Stand-in for the BungeeCord proxy (net.md_5.bungee.api.ProxyServer, whose implementation is not
 * served): the members that BungeeMotd and the API's own PluginManager reach do their plain work,
 * every other one throws. The API's interfaces the proxy hands out (ProxiedPlayer, the console's
 * CommandSender, the ping's PendingConnection, ProxyConfig, TaskScheduler) are java.lang.reflect
 * proxies answering only the called methods.
 */
package host;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.chat.ComponentSerializer;

public class BungeeProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final File pluginsFolder;
    private final PluginManager pluginManager;
    private final Map<String, ProxiedPlayer> players = Collections.synchronizedMap(new LinkedHashMap<>());
    private final CommandSender console = sender(CommandSender.class, null, true);
    /**
     * Online mode and command logging are fixed values here, whereas BungeeCord reads online_mode
     * and log_commands from its config.yml.
     */
    private final ProxyConfig config = answering(ProxyConfig.class, Map.of(
            "isOnlineMode", args -> true,
            "isLogCommands", args -> false));
    /**
     * runAsync returns null, whereas BungeeCord returns the ScheduledTask, and every other
     * scheduler method throws.
     */
    private final TaskScheduler scheduler = answering(TaskScheduler.class, Map.of(
            // runs the task on its own thread; nobody here reads the returned task
            "runAsync", args -> {
                Thread.ofPlatform().daemon().start((Runnable) args[1]);
                return null;
            }));

    public BungeeProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        this.pluginManager = new PluginManager(this);
    }

    /** A player or the console (name null): hasPermission answers op, messages are printed by Host.to. */
    static <T extends CommandSender> T sender(Class<T> type, String name, boolean op) {
        return answering(type, Map.of(
                "getName", args -> name == null ? "CONSOLE" : name,
                "hasPermission", args -> op,
                "sendMessage", args -> {
                    Object text = args[0];
                    if (text instanceof BaseComponent[] parts) {
                        text = parts.length == 1 ? ComponentSerializer.toString(parts[0]) : ComponentSerializer.toString(parts);
                    } else if (text instanceof BaseComponent part) {
                        text = ComponentSerializer.toString(part);
                    }
                    Host.to(name, text);
                    return null;
                }));
    }

    /** The connection of a client that opens the server list with this protocol. */
    static PendingConnection connection(int protocol) {
        return answering(PendingConnection.class, Map.of("getVersion", args -> protocol));
    }

    /** An instance of the interface answering the named methods, and as itself toString, equals and hashCode. */
    static <T> T answering(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "toString": return type.getSimpleName() + "@stand-in";
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                default:
            }
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer == null) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
            return answer.apply(args);
        }));
    }

    Map<String, ProxiedPlayer> playerMap() {
        return players;
    }

    @Override public String getName() { return "BungeeCord"; }
    @Override public String getVersion() { return "1.21-R0.4 (stand-in)"; }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { synchronized (players) { return List.copyOf(players.values()); } }
    /**
     * The lookup here matches case exactly, whereas BungeeCord's player map ignores case.
     */
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    /**
     * There are no backend servers here, whereas BungeeCord lists the servers from its config.yml.
     */
    @Override public Map<String, ServerInfo> getServers() { return Map.of(); }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public String getGameVersion() { return "1.8.x-1.21.x"; }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    /**
     * Always empty here, whereas BungeeCord reads disabled_commands from its config.yml.
     */
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() { return config; }

    // not reached by the plugin or the PluginManager
    @Override public String getTranslation(String name, Object... args) { throw unsupported(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
    @Override public ServerInfo getServerInfo(String name) { throw unsupported(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
    @Override public ReconnectHandler getReconnectHandler() { throw unsupported(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
    @Override public void stop() { throw unsupported(); }
    @Override public void stop(String reason) { throw unsupported(); }
    @Override public void registerChannel(String channel) { throw unsupported(); }
    @Override public void unregisterChannel(String channel) { throw unsupported(); }
    @Override public Collection<String> getChannels() { throw unsupported(); }
    @Override public int getProtocolVersion() { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public void broadcast(String message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent... message) { throw unsupported(); }
    @Override public void broadcast(BaseComponent message) { throw unsupported(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { throw unsupported(); }
    @Override public Title createTitle() { throw unsupported(); }
    @Override public Unsafe unsafe() { throw unsupported(); }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not part of the BungeeCord stand-in");
    }
}
