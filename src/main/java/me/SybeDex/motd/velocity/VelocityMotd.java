/*
 * Adapts the Velocity proxy to the shared MOTD core. On proxy start it loads the core, routes
 * builder reports here, registers the command, and starts metrics and update checking; on shutdown
 * it stops those two services. Each ping passes the proxy's real player counts and the client's
 * protocol to the core. Only the parts the core reports as enabled are then copied onto the
 * existing ping. The same instance is the ServerPlatform that the core, metrics and update checker
 * call back into for logging, resources, software and player data, and task scheduling.
 */
package me.SybeDex.motd.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyPingEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.network.ProtocolVersion;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerPing;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.SybeDex.motd.adventure.AdventureBuilder;
import me.SybeDex.motd.core.MotdCore;
import me.SybeDex.motd.core.PingData;
import me.SybeDex.motd.core.PluginInfo;
import me.SybeDex.motd.core.ServerPlatform;
import me.SybeDex.motd.metrics.Metrics;
import me.SybeDex.motd.update.UpdateChecker;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

/**
 * Velocity front end. The MOTD logic lives in {@link MotdCore}; Velocity
 * only supplies player data and registers {@link #onPing}, which runs last
 * and only overrides what the core reports as configured.
 */
@Plugin(
        id = "motd",
        name = "MOTD",
        version = "1.3-hotfix",
        description = "MOTD für Paper, Purpur, Folia, Spigot, Sponge, Velocity, BungeeCord und Waterfall",
        authors = "MotdAuthor"
)
public class VelocityMotd implements ServerPlatform {

    private final ProxyServer proxy;
    private final Logger logger;
    private final Path dataFolder;

    private final MotdCore core;

    private Metrics metrics;
    private UpdateChecker updateChecker;

    /** Only report a broken hover sample once, not on every ping. */
    private volatile boolean sampleReported;

    /** The command aliases currently registered, so a reload can unregister them. */
    private String commandName;
    private String commandAlias;

    @Inject
    public VelocityMotd(ProxyServer proxy, Logger logger, @DataDirectory Path dataFolder) {
        this.proxy = proxy;
        this.logger = logger;
        this.dataFolder = dataFolder;
        // The core is built here with this instance as its platform, but its config is only loaded
        // in onStart and on a reload command.
        this.core = new MotdCore(this);
    }

    @Subscribe
    public void onStart(ProxyInitializeEvent event) {
        // Loading runs before registerCommand, which asks the core for the command name and alias,
        // and before the services below are handed the core.
        core.load();

        // Route AdventureBuilder's reports into this plugin's log.
        AdventureBuilder.reporter(this);

        registerCommand();

        // Both stay null until assigned here, which is why shutdown, join and the command test
        // them before use.
        metrics = Metrics.start(this, core);
        updateChecker = UpdateChecker.start(this, core);

        logger.info("MOTD aktiviert ({}).", softwareName());
    }

    @Subscribe
    public void onShutdown(ProxyShutdownEvent event) {
        if (metrics != null) {
            metrics.stop();
        }
        if (updateChecker != null) {
            updateChecker.stop();
        }
    }

    @Subscribe
    public void onJoin(PostLoginEvent event) {
        // Joins are ignored when there is no checker or no newer version; the permission is then
        // checked per player.
        if (updateChecker == null || !updateChecker.updateAvailable()) {
            return;
        }
        Player player = event.getPlayer();
        if (!player.hasPermission(UpdateChecker.PERMISSION)) {
            return;
        }
        sendUpdate(player);
    }

    /**
     * LAST makes this listener run after the others, so it edits the ping as they left it rather
     * than the proxy's untouched answer.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPing(ProxyPingEvent event) {
        ServerPing ping = event.getPing();

        // A ping without a players section gives 0 for both counts, so the core is then called as
        // ping(0, 0, protocol).
        int realOnline = ping.getPlayers().map(ServerPing.Players::getOnline).orElse(0);
        int realMax = ping.getPlayers().map(ServerPing.Players::getMax).orElse(0);
        int protocol = event.getConnection().getProtocolVersion().getProtocol();

        // Unlike description, sample and version, the counts from the core are always written
        // back.
        PingData data = core.ping(realOnline, realMax, protocol);

        // asBuilder starts from the current ping, so anything not set below, such as the favicon,
        // is kept.
        ServerPing.Builder builder = ping.asBuilder()
                .onlinePlayers(data.online())
                .maximumPlayers(data.max());

        if (data.hasDescription()) {
            builder.description(AdventureBuilder.build(data.description()));
        }

        if (data.hasSample()) {
            // Any failure here only skips the sample; counts, description and version are still
            // applied.
            try {
                List<ServerPing.SamplePlayer> sample = new ArrayList<>();
                for (String line : data.sample()) {
                    // Lines become plain strings, each with a fresh random UUID on every ping.
                    sample.add(new ServerPing.SamplePlayer(AdventureBuilder.legacyToString(line), UUID.randomUUID()));
                }
                // Clearing first makes the core's lines replace the existing sample instead of
                // adding to it.
                builder.clearSamplePlayers().samplePlayers(sample.toArray(new ServerPing.SamplePlayer[0]));
            } catch (Throwable error) {
                // Report once instead of on every ping.
                if (!sampleReported) {
                    // The flag is set before warning so that later pings skip straight past the
                    // message.
                    sampleReported = true;
                    warn("Die Hover-Liste konnte nicht gesetzt werden und bleibt deshalb leer. "
                            + "Der Rest der MOTD ist davon nicht betroffen.", error);
                }
            }
        }

        if (data.versionEnabled()) {
            // Replaces both the protocol number and the shown text of the version.
            builder.version(new ServerPing.Version(data.versionProtocol(),
                    AdventureBuilder.legacyToString(data.versionText())));
        }

        // The builder works on a copy, so the ping must be set back for the client to see the
        // changes.
        event.setPing(builder.build());
    }

    /**
     * Callers only reach this after checking that updateChecker is non-null.
     */
    private void sendUpdate(CommandSource target) {
        String json = core.updateMessageJson(updateChecker.latestVersion(), pluginVersion());
        // The JSON form is preferred; if the core returns null or the JSON yields no component,
        // the legacy update message is sent instead.
        Component component = json == null ? null : AdventureBuilder.fromJson(json);

        target.sendMessage(component != null ? component
                : AdventureBuilder.legacy(core.updateMessage(updateChecker.latestVersion(), pluginVersion())));
    }

    /**
     * Registers the command under the name and alias configured in the core.
     * When they change, the previously registered names are unregistered
     * first; when they are unchanged, nothing happens.
     */
    private void registerCommand() {
        CommandManager manager = proxy.getCommandManager();

        String newName = core.commandName();
        String newAlias = core.commandAlias();
        // On the first call both fields are null, so equals is false and registration goes ahead.
        // After a reload with the same name and alias this returns early and the command stays
        // registered.
        if (newName.equals(commandName) && newAlias.equals(commandAlias)) {
            return;
        }

        // The old names are freed before registering, so a renamed command does not leave the
        // previous name active.
        if (commandName != null) {
            manager.unregister(commandName);
        }
        if (commandAlias != null) {
            manager.unregister(commandAlias);
        }

        commandName = newName;
        commandAlias = newAlias;

        CommandMeta meta = manager.metaBuilder(commandName)
                .aliases(commandAlias)
                .plugin(this)
                .build();
        manager.register(meta, new MotdCommand());
    }

    /**
     * An inner class, so it reads core and updateChecker as they are at call time, including after
     * a reload.
     */
    private class MotdCommand implements SimpleCommand {

        @Override
        public void execute(Invocation aufruf) {
            CommandSource sender = aufruf.source();

            // Every call that the core does not recognise as a reload shows the info lines. The
            // update notice is added only for holders of motd.update.
            if (!core.isReload(aufruf.alias(), aufruf.arguments())) {
                for (String line : PluginInfo.lines(pluginVersion(), core.commandName())) {
                    sender.sendMessage(AdventureBuilder.legacy(line));
                }
                if (updateChecker != null && updateChecker.updateAvailable()
                        && sender.hasPermission(UpdateChecker.PERMISSION)) {
                    sendUpdate(sender);
                }
                return;
            }

            // Reloading needs the permission named by the core, separate from motd.update.
            if (!sender.hasPermission(core.commandPermission())) {
                sender.sendMessage(AdventureBuilder.legacy(
                        core.message("no-permission", "&cDazu hast du keine Rechte.")));
                return;
            }
            // The reload is followed by re-registration, so a changed command name or alias takes
            // effect without a proxy restart.
            core.load();
            registerCommand();
            sender.sendMessage(AdventureBuilder.legacy(core.message("reloaded", "&aConfig neu geladen.")));
        }
    }

    // --- ServerPlatform -------------------------------------------------------

    @Override
    public Path dataFolder() {
        return dataFolder;
    }

    @Override
    public InputStream bundledResource(String name) {
        // The leading slash resolves the name from the root of the plugin jar; a missing resource
        // yields null.
        return getClass().getResourceAsStream("/" + name);
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message, Throwable error) {
        // A null error logs the message alone, without a stack trace.
        if (error == null) {
            logger.warn(message);
        } else {
            logger.warn(message, error);
        }
    }

    @Override
    public String softwareName() {
        return proxy.getVersion().getName();
    }

    @Override
    public String softwareVersion() {
        return proxy.getVersion().getVersion();
    }

    @Override
    public String softwareVendor() {
        return proxy.getVersion().getVendor();
    }

    @Override
    public String minecraftVersion() {
        try {
            // Any failure reading the newest supported version falls back to the fixed text.
            return ProtocolVersion.MAXIMUM_VERSION.getMostRecentSupportedVersion();
        } catch (Throwable ignored) {
            return "unbekannt";
        }
    }

    @Override
    public boolean isProxy() {
        return true;
    }

    @Override
    public String bstatsPlatform() {
        return "velocity";
    }

    @Override
    public int playerCount() {
        return proxy.getPlayerCount();
    }

    @Override
    public List<String> playerNames() {
        // A fresh list of usernames as they are at the moment of the call.
        List<String> names = new ArrayList<>();
        for (Player player : proxy.getAllPlayers()) {
            names.add(player.getUsername());
        }
        return names;
    }

    @Override
    public int managedServers() {
        return proxy.getAllServers().size();
    }

    @Override
    public boolean onlineMode() {
        return proxy.getConfiguration().isOnlineMode();
    }

    @Override
    public String pluginVersion() {
        // Reads the version from the plugin description; if the container or its version is
        // absent, the same text as in the annotation is returned.
        return proxy.getPluginManager().fromInstance(this)
                .map(container -> container.getDescription().getVersion().orElse("1.3-hotfix"))
                .orElse("1.3-hotfix");
    }

    @Override
    public void runTask(Runnable task) {
        // Built with no delay, so the task runs soon on the proxy scheduler rather than on the
        // caller's thread.
        proxy.getScheduler().buildTask(this, task).schedule();
    }
}
