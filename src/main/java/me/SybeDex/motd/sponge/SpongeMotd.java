/*
 * Adapts the platform-independent MotdCore to Sponge by implementing ServerPlatform, so the core
 * can read files, log, query server facts and schedule work, and by feeding Sponge events into
 * that core. The constructor builds the core around this adapter, and plugin construction loads
 * the config. Command registration then uses the names the core read. Engine start creates metrics
 * and the update checker, and engine stop shuts them down again. Each server ping passes the real
 * counts and client protocol to MotdCore.ping and writes the returned PingData back into the
 * response, while join and disconnect keep the name list that playerNames hands out.
 */
package me.SybeDex.motd.sponge;

import com.google.inject.Inject;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import me.SybeDex.motd.adventure.AdventureBuilder;
import me.SybeDex.motd.core.MotdCore;
import me.SybeDex.motd.core.PingData;
import me.SybeDex.motd.core.PluginInfo;
import me.SybeDex.motd.core.ServerPlatform;
import me.SybeDex.motd.metrics.Metrics;
import me.SybeDex.motd.update.UpdateChecker;

import net.kyori.adventure.text.Component;

import org.apache.logging.log4j.Logger;
import org.spongepowered.api.Platform;
import org.spongepowered.api.Server;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.command.parameter.CommandContext;
import org.spongepowered.api.command.parameter.Parameter;
import org.spongepowered.api.config.ConfigDir;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.event.Listener;
import org.spongepowered.api.event.Order;
import org.spongepowered.api.event.lifecycle.ConstructPluginEvent;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.event.lifecycle.StartedEngineEvent;
import org.spongepowered.api.event.lifecycle.StoppingEngineEvent;
import org.spongepowered.api.event.network.ServerSideConnectionEvent;
import org.spongepowered.api.event.server.ClientPingServerEvent;
import org.spongepowered.api.network.status.StatusResponse;
import org.spongepowered.api.profile.GameProfile;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.builtin.jvm.Plugin;

/**
 * Dünner Sponge-Adapter für den plattformfreien Kern.
 */
@Plugin("motd")
public final class SpongeMotd implements ServerPlatform {

    private final PluginContainer container;
    private final Logger logger;
    private final Path dataFolder;
    private final MotdCore core;
    /**
     * Set only in onStart, so it stays null before the engine has started; onShutdown checks for
     * that.
     */
    private Metrics metrics;
    /**
     * Null before onStart and also whenever UpdateChecker.start returns null because checking is
     * disabled, so every use is guarded by a null check.
     */
    private UpdateChecker updateChecker;
    /**
     * Volatile because pings may arrive on different threads; once true, later sample failures
     * stay silent for the rest of the run.
     */
    private volatile boolean sampleReported;

    // Namen der Spieler, selbst mitgezählt über Join und Disconnect.
    private final List<String> online = new CopyOnWriteArrayList<>();

    /**
     * Sponge injects the container, logger and private config directory. The core is created here
     * with this adapter, but it is not loaded until onConstruct.
     */
    @Inject
    public SpongeMotd(final PluginContainer container,
            final Logger logger,
            @ConfigDir(sharedRoot = false) final Path dataFolder) {
        this.container = container;
        this.logger = logger;
        this.dataFolder = dataFolder;
        this.core = new MotdCore(this);
    }

    @Listener
    public void onConstruct(final ConstructPluginEvent event) {
        // Hands this adapter to AdventureBuilder before the first config load.
        AdventureBuilder.reporter(this);
        // First config load; command names read here are the ones onRegisterCommands registers.
        this.core.load();
    }

    // --- Befehle --------------------------------------------------------------

    @Listener
    public void onRegisterCommands(final RegisterCommandEvent<Command.Parameterized> event) {
        // Optional single string argument; when it is absent, the executor falls back to an empty
        // string, which shows the info text.
        final Parameter.Value<String> aktion =
                Parameter.string().key("aktion").optional().build();

        final Command.Parameterized haupt =
                Command.builder()
                        .shortDescription(AdventureBuilder.legacy("&7Zeigt Infos zum Plugin."))
                        .addParameter(aktion)
                        .executor(context -> {
                            final String value = context.one(aktion).orElse("");
                            // Only the word reload, in any case, is treated as an action. Any
                            // other argument shows the info lines just like no argument.
                            if (value.equalsIgnoreCase("reload")) {
                                return this.reload(context);
                            }
                            for (final String line : PluginInfo.lines(this.pluginVersion(),
                                    this.core.commandName())) {
                                context.sendMessage(AdventureBuilder.legacy(line));
                            }
                            // Update-Hinweis nur für Berechtigte.
                            if (this.updateChecker != null && this.updateChecker.updateAvailable()
                                    && context.cause().hasPermission(UpdateChecker.PERMISSION)) {
                                context.sendMessage(this.updateComponent());
                            }
                            return CommandResult.success();
                        })
                        .build();

        // The label comes from the config loaded in onConstruct. Sponge fires this event once at
        // startup, which is why reload can only warn about a changed name.
        event.register(this.container, haupt, this.core.commandName());

        // Der zweite Alias ist ein eigener Befehl und kann so nur .reload
        // ausführen.
        final String alias = this.core.commandAlias();
        // Skips a null, empty or case-insensitively identical alias, so the main label is never
        // registered twice. Example: name "motd" and alias "MOTD" gives one command.
        if (alias != null && !alias.isEmpty() && !alias.equalsIgnoreCase(this.core.commandName())) {
            final Command.Parameterized aliasCommand =
                    Command.builder()
                            .shortDescription(AdventureBuilder.legacy("&7Lädt die MOTD-Config neu."))
                            .executor(this::reload)
                            .build();
            event.register(this.container, aliasCommand, alias);
        }
    }

    /**
     * Callers must have checked that updateChecker is not null. It prefers the core's JSON
     * message, and if that is null or AdventureBuilder.fromJson returns null, it falls back to the
     * legacy-formatted text.
     */
    private Component updateComponent() {
        final String json = this.core.updateMessageJson(
                this.updateChecker.latestVersion(), this.pluginVersion());
        final Component built =
                json == null ? null : AdventureBuilder.fromJson(json);
        return built != null ? built : AdventureBuilder.legacy(
                this.core.updateMessage(this.updateChecker.latestVersion(), this.pluginVersion()));
    }

    /**
     * Shared by the main command's reload argument and the alias command. Names are captured
     * before load so they can be compared after it.
     */
    private CommandResult reload(final CommandContext context) {
        // Sponge registriert Befehle nur beim Serverstart. Ein geändertes
        // belegtes Label ließe sich also nicht nachziehen, bliebe aber in der
        // Config stehen. Deshalb wird der Unterschied erkannt und gemeldet.
        final String oldName = this.core.commandName();
        final String oldAlias = this.core.commandAlias();

        // A denied reload still returns success; the sender gets the configured no-permission
        // message instead of a command failure.
        if (!context.cause().hasPermission(this.core.commandPermission())) {
            context.sendMessage(AdventureBuilder.legacy(
                    this.core.message("no-permission", "&cDazu hast du keine Rechte.")));
            return CommandResult.success();
        }
        // Reloads the config in place; the registered command labels are not touched.
        this.core.load();

        // Compares the labels the running commands use with the freshly loaded ones. The warning
        // names the old labels because those stay active until restart.
        if (!oldName.equals(this.core.commandName())
                || !oldAlias.equals(this.core.commandAlias())) {
            this.logger.warn("Befehlsname oder Alias wurden geändert. "
                    + "Sponge registriert Befehle nur beim Start - bis zum Neustart gilt weiter /{} und /{}.",
                    oldName, oldAlias);
        }

        context.sendMessage(AdventureBuilder.legacy(
                this.core.message("reloaded", "&aConfig neu geladen.")));
        return CommandResult.success();
    }

    // --- Lebenszyklus ----------------------------------------------------------

    @Listener
    public void onStart(final StartedEngineEvent<Server> event) {
        // Both start only after the engine is running. Metrics.start and UpdateChecker.start both
        // receive the loaded core, and the update checker runs its first check a few seconds later
        // on its own thread.
        this.metrics = Metrics.start(this, this.core);
        this.updateChecker = UpdateChecker.start(this, this.core);
        this.logger.info("MOTD aktiviert ({}).", this.softwareName());
    }

    @Listener
    public void onShutdown(final StoppingEngineEvent<Server> event) {
        // Both may be null if start never ran or checking is off.
        if (this.metrics != null) {
            this.metrics.stop();
        }
        if (this.updateChecker != null) {
            this.updateChecker.stop();
        }
    }

    @Listener
    public void onJoin(final ServerSideConnectionEvent.Join event) {
        final String name = event.player().name();
        // The contains check keeps the name unique if a join is seen twice for the same player.
        if (!this.online.contains(name)) {
            this.online.add(name);
        }
        // Players with the update permission are told on every join while a newer version is
        // known.
        if (this.updateChecker != null && this.updateChecker.updateAvailable()) {
            final ServerPlayer player = event.player();
            if (player.hasPermission(UpdateChecker.PERMISSION)) {
                player.sendMessage(this.updateComponent());
            }
        }
    }

    @Listener
    public void onDisconnect(final ServerSideConnectionEvent.Disconnect event) {
        // Removes by profile name, and only when both the profile and its name are present;
        // otherwise the list keeps the entry.
        event.profile().ifPresent(profile -> profile.name().ifPresent(this.online::remove));
    }

    // --- Ping -------------------------------------------------------------------

    @Listener(order = Order.LAST)
    public void onPing(final ClientPingServerEvent event) {
        // Order.LAST makes this listener run after other listeners, so the values written here are
        // the ones the client receives.
        final ClientPingServerEvent.Response response = event.response();
        final Optional<ClientPingServerEvent.Response.Players> players = response.players();

        // With no players section in the response, both real counts become 0 before the core sees
        // them.
        final int realOnline = players.map(StatusResponse.Players::online)
                .orElse(0);
        final int realMax = players.map(StatusResponse.Players::max)
                .orElse(0);
        final int protocol = event.client().version().protocolVersion();

        // The core decides all shown values from the real counts and protocol; this method only
        // copies its results into the response.
        final PingData data = this.core.ping(realOnline, realMax, protocol);

        // Counts are written only when the response has a players section; without one, the core's
        // online and max values are dropped.
        players.ifPresent(values -> {
            values.setOnline(data.online());
            values.setMax(data.max());
        });

        if (data.hasDescription()) {
            // The core's description text goes through AdventureBuilder.build before becoming the
            // response component.
            response.setDescription(AdventureBuilder.build(data.description()));
        }
        if (data.hasSample()) {
            players.ifPresent(values -> this.writeSample(values, data));
        }
        if (data.versionEnabled()) {
            final ClientPingServerEvent.Response.Version version = response.version();
            // The version label is a plain string, so legacy formatting is converted with
            // legacyToString first.
            version.setName(AdventureBuilder.legacyToString(data.versionText()));
            version.setProtocolVersion(data.versionProtocol());
        }
    }

    private void writeSample(final ClientPingServerEvent.Response.Players values, final PingData data) {
        try {
            // Clearing first makes the hover list contain only the configured lines. Any error,
            // even partway through, leaves whatever was added so far and is handled below.
            values.profiles().clear();
            for (final String line : data.sample()) {
                // Each line becomes a profile with a fresh random UUID, so the entries never match
                // a real player's identity.
                values.profiles().add(GameProfile.of(
                        UUID.randomUUID(), AdventureBuilder.legacyToString(line)));
            }
        } catch (final Throwable error) {
            // Der Fehler wird nur einmal gemeldet, damit jeder Ping das Log nicht flutet.
            if (!this.sampleReported) {
                // The flag is set before logging so that concurrent failures are unlikely to
                // report twice.
                this.sampleReported = true;
                this.warn("Die Hover-Liste konnte nicht gesetzt werden und bleibt deshalb leer. "
                        + "Der Rest der MOTD ist davon nicht betroffen.", error);
            }
        }
    }

    // --- ServerPlatform ----------------------------------------------------------

    @Override
    public Path dataFolder() {
        return this.dataFolder;
    }

    @Override
    public InputStream bundledResource(final String name) {
        // The leading slash resolves the name from the root of the classpath instead of relative
        // to this class's package.
        return this.getClass().getResourceAsStream("/" + name);
    }

    @Override
    public void info(final String message) {
        this.logger.info(message);
    }

    @Override
    public void warn(final String message, final Throwable error) {
        // Chooses the overload so that a null error logs just the message.
        if (error == null) {
            this.logger.warn(message);
        } else {
            this.logger.warn(message, error);
        }
    }

    @Override
    public String softwareName() {
        // Falls back to "Sponge" both when the name is absent and when the platform query throws.
        try {
            return Sponge.platform().container(Platform.Component.IMPLEMENTATION)
                    .metadata().name().orElse("Sponge");
        } catch (final Throwable error) {
            return "Sponge";
        }
    }

    @Override
    public String softwareVersion() {
        try {
            // String.valueOf turns the version object into text; any failure yields "unbekannt".
            return String.valueOf(Sponge.platform().container(Platform.Component.IMPLEMENTATION)
                    .metadata().version());
        } catch (final Throwable error) {
            return "unbekannt";
        }
    }

    @Override
    public String minecraftVersion() {
        try {
            return Sponge.platform().minecraftVersion().name();
        } catch (final Throwable error) {
            return "unbekannt";
        }
    }

    @Override
    public boolean isProxy() {
        // Always false, since this adapter only runs on a game server.
        return false;
    }

    @Override
    public String bstatsPlatform() {
        return "sponge";
    }

    @Override
    public int playerCount() {
        // Counts the server's live player list, unlike playerNames, which uses this adapter's own
        // join and disconnect list; before the server is available it reports 0.
        return Sponge.isServerAvailable() ? Sponge.server().onlinePlayers().size() : 0;
    }

    @Override
    public List<String> playerNames() {
        // Returns a copy, so callers cannot change the tracked list and later joins do not change
        // their result.
        return new ArrayList<>(this.online);
    }

    @Override
    public boolean onlineMode() {
        // False until the server is available.
        return Sponge.isServerAvailable() && Sponge.server().isOnlineModeEnabled();
    }

    @Override
    public boolean metricsAllowed() {
        try {
            // Asks Sponge's metrics configuration for this plugin's effective state and treats any
            // failure as not allowed.
            return Sponge.metricsConfigManager().effectiveCollectionState(this.container).asBoolean();
        } catch (final Throwable error) {
            return false;
        }
    }

    @Override
    public String pluginVersion() {
        return String.valueOf(this.container.metadata().version());
    }

    @Override
    public void runTask(final Runnable task) {
        // Submits to Sponge's asynchronous scheduler under this plugin, so the task runs off the
        // main server thread.
        Sponge.asyncScheduler().submit(Task.builder().plugin(this.container).execute(task).build());
    }

}
