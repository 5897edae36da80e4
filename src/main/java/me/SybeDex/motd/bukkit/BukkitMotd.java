/*
 * Plugin entry point for Bukkit-family servers and the ServerPlatform that the shared MotdCore
 * reads from. onEnable detects Folia and Paper, loads the core, then registers the listener and
 * commands and starts metrics and update checks. Each server-list ping asks the core for PingData
 * and writes it into the event, through PaperBridge on Paper and as a '§' MOTD otherwise.
 */
package me.SybeDex.motd.bukkit;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import me.SybeDex.motd.core.MotdCore;
import me.SybeDex.motd.core.PingData;
import me.SybeDex.motd.core.PluginInfo;
import me.SybeDex.motd.core.ServerPlatform;
import me.SybeDex.motd.metrics.Metrics;
import me.SybeDex.motd.update.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitMotd extends JavaPlugin implements Listener, CommandExecutor, ServerPlatform {

    private MotdCore core;
    private Metrics metrics;
    private UpdateChecker updateChecker;
    /**
     * Guards every PaperBridge call, so Paper types are only touched on servers where they exist.
     */
    private boolean paper;
    private boolean folia;
    private String software = "Bukkit";
    /**
     * The custom command now registered, or null when none is.
     */
    private CustomCommand extra;
    /**
     * Copy-on-write, so playerNames() can copy it while join and quit events change it.
     */
    private final List<String> online = new CopyOnWriteArrayList<>();

    @Override
    public void onEnable() {
        folia = classPresent("io.papermc.paper.threadedregions.RegionizedServer");
        paper = classPresent("com.destroystokyo.paper.event.server.PaperServerListPingEvent");
        software = detectSoftware();

        if (paper) {
            PaperBridge.reporter(this);
        }

        // Must come before registerExtraCommand, which reads the command name and alias from the
        // core.
        core = new MotdCore(this);
        core.load();

        getServer().getPluginManager().registerEvents(this, this);

        PluginCommand primary = getCommand("motd");
        if (primary != null) {
            primary.setExecutor(this);
        }
        registerExtraCommand();

        // Seeds players already online, e.g. after a plugin reload; otherwise names arrive only on
        // join.
        for (Player player : Bukkit.getOnlinePlayers()) {
            online.add(player.getName());
        }

        metrics = Metrics.start(this, core);
        updateChecker = UpdateChecker.start(this, core);

        if (!paper) {
            getLogger().info("Kein Paper erkannt: Sprites, Spielerzahl und Versionsanzeige sind "
                    + "über die Bukkit-API nicht möglich.");
        }
        getLogger().info("MOTD aktiviert (" + software + ").");
    }

    @Override
    public void onDisable() {
        if (metrics != null) metrics.stop();
        if (updateChecker != null) updateChecker.stop();
        // The extra command points at this instance; a re-enabled plugin registers its own.
        CommandMap map = extra != null ? commandMap() : null;
        if (map != null) removeExtraCommand(map);
    }

    /**
     * HIGHEST runs after lower-priority listeners, so values written here replace theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPing(ServerListPingEvent event) {
        int protocol = paper ? PaperBridge.protocol(event) : -1;
        PingData data = core.ping(event.getNumPlayers(), event.getMaxPlayers(), protocol);

        event.setMaxPlayers(data.max());

        // Becomes true only when PaperBridge set the MOTD as a component; otherwise the sections
        // are flattened to a '§' string in which sprites show their fallback text.
        boolean done = false;
        if (paper) {
            PaperBridge.setPlayerCount(event, data.online(), this);
            if (data.hasDescription()) {
                done = PaperBridge.description(event, data.description(), this);
            }
            if (data.versionEnabled()) {
                PaperBridge.versionDisplay(event, data.versionText(), data.versionProtocol(), this);
            }
            if (data.hasSample()) {
                PaperBridge.sample(event, data.sample(), this);
            }
        }

        if (!done && data.hasDescription()) {
            event.setMotd(LegacyBuilder.build(data.description()));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        String name = event.getPlayer().getName();
        if (!online.contains(name)) {
            online.add(name);
        }
        if (updateChecker == null || !updateChecker.updateAvailable()) return;
        Player player = event.getPlayer();
        if (player.isOp() || player.hasPermission(UpdateChecker.PERMISSION)) {
            sendUpdate(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        online.remove(event.getPlayer().getName());
    }

    /**
     * Always returns true, so Bukkit never prints the usage text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        execute(sender, label, args);
        return true;
    }

    /**
     * A reload is the label motdreload in any case, or whatever core.isReload accepts; anything
     * else prints info and possibly the update notice. Reload needs the core's permission, then
     * re-registers the custom command because its name or alias may have changed.
     */
    private void execute(CommandSender sender, String label, String[] args) {
        boolean reload = "motdreload".equalsIgnoreCase(label) || core.isReload(label, args);
        if (!reload) {
            for (String line : PluginInfo.lines(pluginVersion(), core.commandName())) {
                sender.sendMessage(LegacyBuilder.colors(line));
            }
            if (showUpdate(sender)) {
                sendUpdate(sender);
            }
            return;
        }
        if (!sender.hasPermission(core.commandPermission())) {
            sender.sendMessage(LegacyBuilder.colors(core.message("no-permission", "&cDazu hast du keine Rechte.")));
            return;
        }
        core.load();
        registerExtraCommand();
        sender.sendMessage(LegacyBuilder.colors(core.message("reloaded", "&aConfig neu geladen.")));
    }

    private void sendUpdate(CommandSender target) {
        // Prefers the JSON notice sent as a component; with no JSON, no Paper, or a failed send,
        // the colour-coded text is sent.
        String json = core.updateMessageJson(updateChecker.latestVersion(), pluginVersion());
        if (json != null
                && paper
                && PaperBridge.sendJson(target, json)) {
            return;
        }
        target.sendMessage(LegacyBuilder.colors(
                core.updateMessage(updateChecker.latestVersion(), pluginVersion())));
    }

    /**
     * Non-player senders always qualify; players need op or motd.update.
     */
    private boolean showUpdate(CommandSender sender) {
        return updateChecker != null && updateChecker.updateAvailable()
                && (!(sender instanceof Player) || ((Player) sender).isOp() || sender.hasPermission(UpdateChecker.PERMISSION));
    }

    private void registerExtraCommand() {
        String name = core.commandName();
        String alias = core.commandAlias();
        // Only the exact pair motd and motdreload wants nothing extra; name "info" with alias
        // "motdreload" would register /info with that alias.
        boolean wanted = !name.equals("motd") || !alias.equals("motdreload");

        try {
            CommandMap map = commandMap();
            if (map == null) {
                if (wanted) {
                    getLogger().info("/" + name + " konnte nicht angelegt werden - /motd bleibt nutzbar.");
                }
                return;
            }
            // Removal runs before the wanted check, so going back to the defaults also drops the
            // previous command.
            removeExtraCommand(map);
            if (!wanted) return;
            extra = new CustomCommand(name, alias);
            // The lower-cased plugin name is the fallback prefix for the command's namespaced
            // form.
            map.register(getName().toLowerCase(Locale.ROOT), extra);
        } catch (Throwable error) {
            getLogger().info("/" + name + " konnte nicht angelegt werden - /motd bleibt nutzbar.");
        }
    }

    /**
     * Reflective lookup on the runtime server class; any reflective failure gives null.
     */
    private CommandMap commandMap() {
        try {
            Method method = Bukkit.getServer().getClass().getMethod("getCommandMap");
            return (CommandMap) method.invoke(Bukkit.getServer());
        } catch (ReflectiveOperationException error) {
            return null;
        }
    }

    /**
     * Deletes by identity every known-commands entry that points at the old command, covering its
     * name, alias and prefixed keys. If that map is unreachable, those entries stay until restart,
     * though unregister still runs.
     */
    private void removeExtraCommand(CommandMap map) {
        if (extra == null) return;
        try {
            Method known = map.getClass().getMethod("getKnownCommands");
            Object value = known.invoke(map);
            if (value instanceof Map) {
                ((Map<?, ?>) value).values().removeIf(entry -> entry == extra);
            }
        } catch (ReflectiveOperationException ignored) {
            getLogger().info("Der alte Befehl /" + extra.getName() + " bleibt bis zum Neustart bestehen.");
        }
        extra.unregister(map);
        extra = null;
    }

    /**
     * Shares execute with /motd, so both names show info or reload in the same way.
     */
    private final class CustomCommand extends Command {

        private CustomCommand(String name, String alias) {
            super(name);
            setAliases(Collections.singletonList(alias));
            setDescription("Lädt die MOTD-Config neu.");
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            BukkitMotd.this.execute(sender, label, args);
            return true;
        }
    }

    /**
     * Catching Throwable also treats classes that fail to initialise as absent.
     */
    private static boolean classPresent(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Folia and Purpur are checked first because they also carry Paper's classes; with no match,
     * Bukkit's own name is used.
     */
    private static String detectSoftware() {
        if (classPresent("io.papermc.paper.threadedregions.RegionizedServer")) {
            return "Folia";
        }
        if (classPresent("org.purpurmc.purpur.PurpurConfig")) {
            return "Purpur";
        }
        if (classPresent("io.papermc.paper.configuration.Configuration")
                || classPresent("com.destroystokyo.paper.PaperConfig")) {
            return "Paper";
        }
        if (classPresent("org.spigotmc.SpigotConfig")) {
            return "Spigot";
        }
        return Bukkit.getName();
    }

    @Override
    public Path dataFolder() {
        return getDataFolder().toPath();
    }

    @Override
    public InputStream bundledResource(String path) {
        // The leading slash resolves the path from the jar root; a missing resource gives null.
        return getClass().getResourceAsStream("/" + path);
    }

    @Override
    public void info(String message) {
        getLogger().info(message);
    }

    @Override
    public void warn(String message, Throwable error) {
        // Without an error, no stack trace is logged.
        if (error == null) {
            getLogger().warning(message);
        } else {
            getLogger().log(Level.WARNING, message, error);
        }
    }

    @Override
    public String softwareName() {
        return software;
    }

    @Override
    public String softwareVersion() {
        return Bukkit.getVersion();
    }

    @Override
    public String minecraftVersion() {
        // Keeps the text before the first '-', so "1.2.3-suffix" gives "1.2.3".
        String version = Bukkit.getBukkitVersion();
        int dash = version.indexOf('-');
        return dash > 0 ? version.substring(0, dash) : version;
    }

    @Override
    public boolean isProxy() {
        return false;
    }

    @Override
    public String bstatsPlatform() {
        return "bukkit";
    }

    @Override
    public int playerCount() {
        // Counted live from Bukkit, whereas playerNames() returns a copy of the tracked list.
        return Bukkit.getOnlinePlayers().size();
    }

    @Override
    public List<String> playerNames() {
        return new ArrayList<>(online);
    }

    @Override
    public boolean onlineMode() {
        return Bukkit.getOnlineMode();
    }

    @Override
    public String pluginVersion() {
        return getDescription().getVersion();
    }

    @Override
    public void runTask(Runnable task) {
        // Folia rejects the classic Bukkit scheduler, so its global region scheduler is used.
        if (folia) {
            FoliaBridge.run(this, task);
        } else {
            Bukkit.getScheduler().runTask(this, task);
        }
    }
}
