/*
 * Stands in for the part of a Sponge server (SpongeVanilla) that the served Sponge API 12 leaves to
 * the server and SpongeMotd reaches through the API's static entry points: the Game set into
 * Sponge, its builders and factories (Command.builder, Parameter.string, CommandResult.success,
 * GameProfile.of, Task.builder, and the resource keys, registry types and references the API's own
 * constants are made of), Sponge.platform(), server(), metricsConfigManager() and asyncScheduler().
 * Each is a java.lang.reflect.Proxy answering only the methods called; any other call fails.
 */
package host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.spongepowered.api.Game;
import org.spongepowered.api.MinecraftVersion;
import org.spongepowered.api.Platform;
import org.spongepowered.api.ResourceKey;
import org.spongepowered.api.Server;
import org.spongepowered.api.Sponge;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandExecutor;
import org.spongepowered.api.command.CommandResult;
import org.spongepowered.api.command.parameter.Parameter;
import org.spongepowered.api.command.parameter.managed.ValueParameter;
import org.spongepowered.api.entity.living.player.server.ServerPlayer;
import org.spongepowered.api.profile.GameProfile;
import org.spongepowered.api.registry.BuilderProvider;
import org.spongepowered.api.registry.DefaultedRegistryReference;
import org.spongepowered.api.registry.DefaultedRegistryType;
import org.spongepowered.api.registry.FactoryProvider;
import org.spongepowered.api.registry.RegistryKey;
import org.spongepowered.api.registry.RegistryType;
import org.spongepowered.api.scheduler.ScheduledTask;
import org.spongepowered.api.scheduler.Scheduler;
import org.spongepowered.api.scheduler.Task;
import org.spongepowered.api.util.Tristate;
import org.spongepowered.api.util.metric.MetricsConfigManager;
import org.spongepowered.plugin.PluginContainer;
import org.spongepowered.plugin.metadata.PluginMetadata;

public final class SpongeGame {

    /** A built Parameter.Value: its key and whether it may be left out. */
    record BuiltParameter(String key, boolean optional) {
    }

    /** A built Command.Parameterized: its parameters in order and its executor. */
    record BuiltCommand(List<Parameter> parameters, CommandExecutor executor) {
    }

    /** The players online now. */
    final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    volatile boolean serverAvailable;

    /** Sets a new game where Sponge reads it (the server injects Sponge's static field). */
    static SpongeGame install() throws ReflectiveOperationException {
        SpongeGame stand = new SpongeGame();
        var field = Sponge.class.getDeclaredField("game");
        field.setAccessible(true);
        field.set(null, stand.game());
        return stand;
    }

    Game game() {
        Server server = standIn(Server.class, null, (self, m, a) -> switch (m) {
            case "onlinePlayers" -> List.copyOf(players);
            // Online mode is always reported as enabled here, while Sponge reports the server's
            // configured setting.
            case "isOnlineModeEnabled" -> true;
            default -> NO;
        });
        return standIn(Game.class, null, (self, m, a) -> switch (m) {
            case "builderProvider" -> standIn(BuilderProvider.class, null, (s, n, b) -> n.equals("provide") ? builder((Class<?>) b[0]) : NO);
            case "factoryProvider" -> standIn(FactoryProvider.class, null, (s, n, b) -> n.equals("provide") ? factory((Class<?>) b[0]) : NO);
            case "platform" -> platform();
            case "isServerAvailable" -> serverAvailable;
            case "server" -> server;
            case "metricsConfigManager" -> standIn(MetricsConfigManager.class, null,
                    (s, n, b) -> n.equals("effectiveCollectionState") ? Tristate.TRUE : NO);
            case "asyncScheduler" -> standIn(Scheduler.class, null, (s, n, b) -> n.equals("submit") ? submit((Task) b[0]) : NO);
            default -> NO;
        });
    }

    private static Object builder(Class<?> type) {
        if (type == Command.Builder.class) {
            List<Parameter> parameters = new ArrayList<>();
            CommandExecutor[] executor = new CommandExecutor[1];
            return standIn(Command.Builder.class, null, (self, m, a) -> switch (m) {
                // The short description is dropped and the built command keeps none, unlike
                // Sponge's, which shows it in help.
                case "shortDescription" -> self;
                case "addParameter" -> {
                    parameters.add((Parameter) a[0]);
                    yield self;
                }
                case "executor" -> {
                    executor[0] = (CommandExecutor) a[0];
                    yield self;
                }
                case "build" -> standIn(Command.Parameterized.class, new BuiltCommand(List.copyOf(parameters), executor[0]), NONE);
                default -> NO;
            });
        }
        if (type == Task.Builder.class) {
            Runnable[] run = new Runnable[1];
            return standIn(Task.Builder.class, null, (self, m, a) -> switch (m) {
                case "plugin" -> self;
                case "execute" -> {
                    run[0] = (Runnable) a[0];
                    yield self;
                }
                case "build" -> standIn(Task.class, run[0], NONE);
                default -> NO;
            });
        }
        throw new UnsupportedOperationException("no stand-in builder for " + type.getName());
    }

    private static Object factory(Class<?> type) {
        Answer answer;
        if (type == ResourceKey.Factory.class) {
            answer = (self, m, a) -> m.equals("of") ? standIn(ResourceKey.class, a[0] + ":" + a[1], NONE) : NO;
        } else if (type == RegistryType.Factory.class) {
            answer = (self, m, a) -> m.equals("create") ? standIn(RegistryType.class, a[1], (s, n, b) -> n.equals("asDefaultedType")
                    ? standIn(DefaultedRegistryType.class, a[1], NONE) : NO) : NO;
        } else if (type == RegistryKey.Factory.class) {
            // A reference to a value parameter (only "string" is reached) gives a parser of one word.
            answer = (self, m, a) -> m.equals("of") ? standIn(RegistryKey.class, a[1], (s, n, b) -> n.equals("asDefaultedReference")
                    ? standIn(DefaultedRegistryReference.class, a[1], (r, o, c) -> o.equals("get")
                            ? standIn(ValueParameter.class, a[1], NONE) : NO) : NO) : NO;
        } else if (type == Parameter.Factory.class) {
            answer = (self, m, a) -> m.equals("createParameterBuilder") ? parameterBuilder() : NO;
        } else if (type == CommandResult.Factory.class) {
            answer = (self, m, a) -> m.equals("success") ? standIn(CommandResult.class, "success", NONE) : NO;
        } else if (type == GameProfile.Factory.class) {
            answer = (self, m, a) -> m.equals("of") ? profile((UUID) a[0], (String) a[1]) : NO;
        } else {
            throw new UnsupportedOperationException("no stand-in factory for " + type.getName());
        }
        return standIn(type, null, answer);
    }

    private static Object parameterBuilder() {
        String[] key = new String[1];
        boolean[] optional = new boolean[1];
        return standIn(Parameter.Value.Builder.class, null, (self, m, a) -> switch (m) {
            // The parser given is dropped; SpongeHost hands each parameter one raw word instead of
            // running a parser.
            case "addParser" -> self;
            case "key" -> {
                key[0] = (String) a[0];
                yield self;
            }
            case "optional" -> {
                optional[0] = true;
                yield self;
            }
            case "build" -> standIn(Parameter.Value.class, new BuiltParameter(key[0], optional[0]), NONE);
            default -> NO;
        });
    }

    static GameProfile profile(UUID uuid, String name) {
        return standIn(GameProfile.class, name, (self, m, a) -> switch (m) {
            case "uuid" -> uuid;
            case "name" -> Optional.ofNullable(name);
            default -> NO;
        });
    }

    /**
     * The platform reports fixed names and versions rather than those of the running server.
     */
    private static Platform platform() {
        PluginMetadata metadata = standIn(PluginMetadata.class, null, (self, m, a) -> switch (m) {
            case "name" -> Optional.of("SpongeVanilla stand-in");
            case "version" -> new DefaultArtifactVersion("12.0.0");
            default -> NO;
        });
        PluginContainer implementation = standIn(PluginContainer.class, null, (self, m, a) -> m.equals("metadata") ? metadata : NO);
        MinecraftVersion minecraft = standIn(MinecraftVersion.class, null, (self, m, a) -> switch (m) {
            case "name" -> "1.21.10";
            case "protocolVersion" -> 773;
            default -> NO;
        });
        return standIn(Platform.class, null, (self, m, a) -> switch (m) {
            case "container" -> implementation;
            case "minecraftVersion" -> minecraft;
            default -> NO;
        });
    }

    /** The async scheduler runs a submitted task at once on its own daemon thread. */
    private static ScheduledTask submit(Task task) {
        Thread.ofPlatform().daemon().name("Sponge-Async").start((Runnable) state(task));
        return standIn(ScheduledTask.class, task, NONE);
    }

    // --- Proxies -----------------------------------------------------------------

    /** Returned by an answer for a method the stand-in does not answer. */
    static final Object NO = new Object();
    static final Answer NONE = (self, method, args) -> NO;

    interface Answer {
        Object answer(Object self, String method, Object[] args) throws Throwable;
    }

    /** A proxy of the type that answers by method name; state is what it stands for (see {@link #state}). */
    @SuppressWarnings("unchecked")
    static <T> T standIn(Class<T> type, Object state, Answer answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new StandIn(type, state, answer));
    }

    static Object state(Object proxy) {
        return ((StandIn) Proxy.getInvocationHandler(proxy)).state;
    }

    private record StandIn(Class<?> type, Object state, Answer answer) implements InvocationHandler {
        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            Object[] a = args == null ? new Object[0] : args;
            switch (method.getName() + "/" + a.length) {
                case "toString/0":
                    return type.getSimpleName() + "[" + state + "]";
                case "hashCode/0":
                    // Equality and hash go by proxy identity, so two ResourceKeys with the same
                    // namespace and value are not equal, whereas Sponge's keys compare by value.
                    return System.identityHashCode(self);
                case "equals/1":
                    return self == a[0];
                default:
                    Object result = answer.answer(self, method.getName(), a);
                    if (result == NO) {
                        throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in the stand-in");
                    }
                    return result;
            }
        }
    }
}
