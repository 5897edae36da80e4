/*
 * Stand-in for the BungeeCord proxy's start-up and its part in pings, logins and commands: loads
 * the plugins of <dir>/plugins through the API's own PluginManager (bungee.yml), fires the API's
 * events by callEvent, runs commands by dispatchCommand and prints what clients and senders get.
 * Start: java -cp stubs/target/classes:$(cat stubs/target/classpath.txt) host.BungeeHost <dir> [--latest 9.9]
 */
package host;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.chat.ComponentSerializer;

public class BungeeHost extends Host {

    private BungeeProxy proxy;

    public BungeeHost(Path dir, String mode) {
        super(dir, mode);
    }

    public static void main(String[] args) throws Exception {
        Host.main(args, "bungeecord", BungeeHost::new);
    }

    @Override
    public void start() {
        proxy = new BungeeProxy(dir.resolve("plugins").toFile());
        ProxyServer.setInstance(proxy);
        PluginManager plugins = proxy.getPluginManager();
        plugins.detectPlugins(proxy.getPluginsFolder());
        plugins.loadPlugins();
        plugins.enablePlugins();
    }

    @Override
    protected void ping(int protocol, int max) {
        // The description here is fixed text and the maximum comes from the caller, whereas
        // BungeeCord takes both from its listener's configuration.
        ServerPing response = new ServerPing(new ServerPing.Protocol("BungeeCord stand-in", protocol),
                new ServerPing.Players(max, proxy.getOnlineCount(), new ServerPing.PlayerInfo[0]),
                new TextComponent("A Minecraft Server"), null);
        proxy.getPluginManager().callEvent(new ProxyPingEvent(BungeeProxy.connection(protocol), response, (event, error) -> {
            ServerPing ping = event.getResponse();
            List<String> sample = new ArrayList<>();
            for (ServerPing.PlayerInfo info : ping.getPlayers().getSample()) {
                sample.add(info.getName());
            }
            printPing(ping.getPlayers().getOnline(), ping.getPlayers().getMax(), ping.getVersion().getName(),
                    ping.getVersion().getProtocol(), ComponentSerializer.toString(ping.getDescriptionComponent()), sample);
        }));
    }

    @Override
    protected void join(String name, boolean op) {
        ProxiedPlayer player = BungeeProxy.sender(ProxiedPlayer.class, name, op);
        proxy.playerMap().put(name, player);
        proxy.getPluginManager().callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
    }

    @Override
    protected void quit(String name) {
        ProxiedPlayer player = proxy.playerMap().remove(name);
        if (player != null) {
            proxy.getPluginManager().callEvent(new PlayerDisconnectEvent(player));
        }
    }

    @Override
    protected void command(String player, String line) {
        CommandSender sender = player == null ? proxy.getConsole() : proxy.getPlayer(player);
        if (sender == null) {
            out.println("[host] no player " + player);
        } else if (!proxy.getPluginManager().dispatchCommand(sender, line)) {
            out.println("[host] no command: " + line);
        }
    }

    @Override
    public void stop() throws ReflectiveOperationException {
        for (Plugin plugin : proxy.getPluginManager().getPlugins()) {
            plugin.onDisable();
            proxy.getPluginManager().unregisterCommands(plugin);
            proxy.getPluginManager().unregisterListeners(plugin);
        }
        // The proxy is gone: ProxyServer.setInstance takes only a first instance, so it is cleared for
        // the next host in this JVM (tests start several).
        Field instance = ProxyServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
