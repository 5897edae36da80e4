/*
 * Connects BungeeCord to MotdCore. On enable it loads the core and hands itself to the core and to
 * BungeeBuilder as the ServerPlatform. It then registers the ping and join listeners and the
 * configurable command. On each ping, the real player counts and the client protocol go to
 * core.ping, and the returned PingData overwrites the counts, description, hover sample and
 * version in the proxy's response. The command either prints plugin info or reloads the config,
 * then re-registers the commands so their names follow the new config.
 */
package me.SybeDex.motd.bungee;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import me.SybeDex.motd.core.MotdCore;
import me.SybeDex.motd.core.PingData;
import me.SybeDex.motd.core.PluginInfo;
import me.SybeDex.motd.core.ServerPlatform;
import me.SybeDex.motd.metrics.Metrics;
import me.SybeDex.motd.update.UpdateChecker;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.chat.ComponentSerializer;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/** Adapter: BungeeCord-API auf die Host-neutralen Ports des Motd-Kerns. */
public class BungeeMotd extends Plugin implements Listener, ServerPlatform {

    private MotdCore core;
    private Metrics metrics;
    private UpdateChecker updateChecker;
    private volatile boolean sampleReported;
    // werden bei jedem Neuladen ausgetauscht, damit eigene Befehle genau so heissen wie die Config
    private Command command;
    private Command aliasCommand;

    @Override
    public void onEnable() {
        core = new MotdCore(this);
        // registerCommand below reads the command name and alias from the core, so the config is
        // loaded first.
        core.load();
        BungeeBuilder.reporter(this);
        getProxy().getPluginManager().registerListener(this, this);
        registerCommand();
        metrics = Metrics.start(this, core);
        updateChecker = UpdateChecker.start(this, core);

        getLogger().info("MOTD aktiviert (" + softwareName() + ").");
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable after an enable that stopped before these fields were
        // set.
        if (metrics != null) metrics.stop();
        if (updateChecker != null) updateChecker.stop();
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPing(ProxyPingEvent event) {
        ServerPing response = event.getResponse();
        // Without a response there is nothing to rewrite, so the ping is left as the proxy built
        // it.
        if (response == null) return;

        ServerPing.Players players = response.getPlayers();
        // A response without a players block reports 0 online and 0 max to the core, and the
        // computed counts are not written back because there is nowhere to put them.
        int realOnline = players == null ? 0 : players.getOnline();
        int realMax = players == null ? 0 : players.getMax();
        int protocol = event.getConnection().getVersion();

        PingData data = core.ping(realOnline, realMax, protocol);

        if (players != null) {
            players.setOnline(data.online());
            players.setMax(data.max());
        }

        if (data.hasDescription()) {
            response.setDescriptionComponent(BungeeBuilder.build(data.description()));
        }

        // Each sample entry gets a fresh random UUID, so the hover list shows the configured lines
        // as names without pointing at any real player. Any failure here leaves the sample as it
        // was, and only the first failure is logged.
        if (data.hasSample() && players != null) {
            try {
                ServerPing.PlayerInfo[] sample = new ServerPing.PlayerInfo[data.sample().size()];
                for (int i = 0; i < sample.length; i++) {
                    sample[i] = new ServerPing.PlayerInfo(BungeeBuilder.colors(data.sample().get(i)), UUID.randomUUID());
                }
                players.setSample(sample);
            } catch (Throwable t) {
                if (!sampleReported) {
                    sampleReported = true;
                    warn("Die Hover-Liste konnte nicht gesetzt werden und bleibt deshalb leer. "
                            + "Der Rest der MOTD ist davon nicht betroffen.", t);
                }
            }
        }

        ServerPing.Protocol version = response.getVersion();
        // Applied only when the core enables it and the response carries a version block; both the
        // shown name and the protocol number are replaced.
        if (data.versionEnabled() && version != null) {
            version.setName(BungeeBuilder.colors(data.versionText()));
            version.setProtocol(data.versionProtocol());
        }

        // The same modified response object is stored back on the event.
        event.setResponse(response);
    }

    @EventHandler
    public void onJoin(PostLoginEvent event) {
        // A player hears about an update only when the checker was started, it has found one, and
        // the player holds motd.update.
        if (updateChecker == null || !updateChecker.updateAvailable()) return;
        ProxiedPlayer player = event.getPlayer();
        if (!player.hasPermission(UpdateChecker.PERMISSION)) return;
        sendUpdate(player);
    }

    /** Meldet beide Befehle neu an, mit den Namen aus der aktuellen Config. */
    private void registerCommand() {
        // The old commands are unregistered first, so a reload that changes the names does not
        // leave the old names active.
        if (command != null) getProxy().getPluginManager().unregisterCommand(command);
        if (aliasCommand != null) getProxy().getPluginManager().unregisterCommand(aliasCommand);

        command = new MotdCommand(core.commandName(), false);
        getProxy().getPluginManager().registerCommand(this, command);

        String alias = core.commandAlias();
        // A blank alias, or one equal to the main name ignoring case, is not registered.
        // aliasCommand is then cleared, so the next reload does not try to unregister a stale
        // command.
        if (alias != null && !alias.isEmpty() && !alias.equalsIgnoreCase(core.commandName())) {
            aliasCommand = new MotdCommand(alias, true);
            getProxy().getPluginManager().registerCommand(this, aliasCommand);
        } else {
            aliasCommand = null;
        }
    }

    /**
     * {@code alwaysReload} ist der benutzerdefinierte Zweitname aus der Config. Er lädt immer neu.
     */
    private class MotdCommand extends Command {

        private final boolean alwaysReload;

        MotdCommand(String name, boolean alwaysReload) {
            super(name);
            this.alwaysReload = alwaysReload;
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // The main name reloads only when core.isReload accepts the arguments; otherwise it
            // shows the info lines, plus the update notice to permitted senders. The alias skips
            // this check. Both reload paths still require the configured permission.
            if (!alwaysReload && !core.isReload(null, args)) {
                for (String line : PluginInfo.lines(pluginVersion(), core.commandName())) {
                    send(sender, line);
                }
                if (updateChecker != null && updateChecker.updateAvailable() && sender.hasPermission(UpdateChecker.PERMISSION)) {
                    sendUpdate(sender);
                }
                return;
            }

            if (!sender.hasPermission(core.commandPermission())) {
                send(sender, core.message("no-permission", "&cDazu hast du keine Rechte."));
                return;
            }
            // Config first, then re-registration, so a renamed command works at once. This command
            // object is unregistered in the process but still finishes this run and sends the
            // confirmation.
            core.load();
            registerCommand();
            send(sender, core.message("reloaded", "&aConfig neu geladen."));
        }
    }

    /** Schickt einem Sender den Update-Hinweis, klickbar als JSON, sonst als einfacher Text. */
    private void sendUpdate(CommandSender target) {
        // A null JSON, or any exception while parsing or sending it, falls through to the legacy
        // text message below.
        String json = core.updateMessageJson(updateChecker.latestVersion(), pluginVersion());
        if (json != null) {
            try {
                target.sendMessage(ComponentSerializer.parse(json));
                return;
            } catch (Throwable ignored) {
                // JSON nicht verstanden, dann reicht der Plaintext
            }
        }
        send(target, core.updateMessage(updateChecker.latestVersion(), pluginVersion()));
    }

    private void send(CommandSender receiver, String legacy) {
        // Every outgoing line passes through the &-code translation and legacy parsing, so config
        // messages may use &-colour codes.
        receiver.sendMessage(new TextComponent(TextComponent.fromLegacyText(BungeeBuilder.colors(legacy))));
    }

    @Override public Path dataFolder() { return getDataFolder().toPath(); }
    /**
     * Names are resolved from the root of the plugin's class path, so "lang/de_DE.yml" is looked
     * up as "/lang/de_DE.yml".
     */
    @Override public InputStream bundledResource(String name) { return getClass().getResourceAsStream("/" + name); }
    @Override public void info(String message) { getLogger().info(message); }
    /**
     * A null cause logs only the message; Language passes null for its missing-file warning.
     */
    @Override public void warn(String message, Throwable cause) { if (cause == null) getLogger().warning(message); else getLogger().log(Level.WARNING, message, cause); }
    @Override public String softwareName() { return getProxy().getName(); }
    @Override public String softwareVersion() { return getProxy().getVersion(); }
    @Override public String minecraftVersion() {
        // The value is split on commas and the last trimmed entry is returned, e.g. "1.8.x, 1.21"
        // gives "1.21"; null or empty gives "unbekannt".
        String versionen = getProxy().getGameVersion();
        if (versionen == null || versionen.isEmpty()) return "unbekannt";
        String[] s = versionen.split(",");
        return s[s.length - 1].trim();
    }
    @Override public boolean isProxy() { return true; }
    @Override public String bstatsPlatform() { return "bungeecord"; }
    @Override public int playerCount() { return getProxy().getPlayers().size(); }

    @Override
    public List<String> playerNames() {
        List<String> names = new ArrayList<>();
        for (ProxiedPlayer p : getProxy().getPlayers()) names.add(p.getName());
        return names;
    }

    @Override public int managedServers() { return getProxy().getServers().size(); }
    @Override public boolean onlineMode() { return getProxy().getConfig().isOnlineMode(); }
    @Override public String pluginVersion() { return getDescription().getVersion(); }
    /**
     * Tasks are always handed to the proxy's asynchronous scheduler, never run on the calling
     * thread.
     */
    @Override public void runTask(Runnable task) { getProxy().getScheduler().runAsync(this, task); }
}
