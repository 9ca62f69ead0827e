// Stand-in for the game launching NeoForge mods: finds the @Mod classes beside each META-INF/neoforge.mods.toml on
// the class path, constructs them, registers their @EventBusSubscriber classes, posts the registry and lifecycle
// events in NeoForge's order, starts a server (on the client dist with this process's client playing its operator,
// linked to it), runs typed commands as the operator and prints what came back, then stops the server.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

public final class StandInLauncher {
    /** The content of the host mods the stand-ins cover, registered as each loads (for KubeJS: its plugin loading). */
    private static final Map<String, List<String>> HOST_CONTENT = Map.of(
            "ae2", List.of("appeng.core.definitions.AEBlocks", "appeng.core.definitions.AEParts", "appeng.core.definitions.AEItems",
                    "appeng.core.network.InitNetwork", "appeng.hooks.ticking.TickHandler"),
            "ae2lt", List.of("com.moakiee.ae2lt.registry.ModBlocks"),
            "appflux", List.of("appflux.AppFlux"),
            "extendedae", List.of("com.glodblock.github.extendedae.common.ExPatternProviderItems"),
            "extendedae_plus", List.of("com.extendedae_plus.ExtendedAEPlus"),
            "neoecoae", List.of("cn.dancingsnow.neoecoae.registry.NEBlocks"),
            "useless_mod", List.of("com.sorrowmist.useless.registry.ModBlocks"),
            "kubejs", List.of("dev.latvian.mods.kubejs.plugin.KubeJSPlugins"));
    /** What the host mods register on the client only, such as their screens. */
    private static final Map<String, List<String>> HOST_CLIENT_CONTENT = Map.of("ae2", List.of("appeng.init.client.InitScreens"),
            "jei", List.of("mezz.jei.library.plugins.JeiPlugins"), "emi", List.of("dev.emi.emi.registry.EmiPlugins"));
    /**
     * Matches a modId only when it directly follows a [[mods]] header, with just whitespace
     * between them; any key before modId hides that mod.
     */
    private static final Pattern MOD_ID = Pattern.compile("\\[\\[mods]]\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static Game booted;

    private StandInLauncher() {}

    /**
     * Usage: [--dist client|server] [--gameDir DIR] [--mods id,id] [command ...]. Without commands it reads them
     * from standard input, one a line.
     */
    public static void main(String[] args) throws IOException {
        Dist dist = Dist.CLIENT;
        Path gameDir = Path.of("run");
        Set<String> mods = new LinkedHashSet<>();
        List<String> commands = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dist" -> dist = args[++i].equalsIgnoreCase("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--mods" -> mods.addAll(Arrays.asList(args[++i].split(",")));
                default -> commands.add(args[i]);
            }
        }
        Game game = boot(dist, gameDir, mods);
        game.printRegistered();
        Server server = game.startServer(gameDir.resolve("world"));
        server.printCommands();
        if (commands.isEmpty()) {
            var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (!line.isBlank()) commands.add(line.strip());
            }
        }
        for (String command : commands) {
            System.out.println("> " + command);
            server.run(command).forEach(line -> System.out.println("< " + line));
            server.settle(1500, 600_000).forEach(line -> System.out.println("< " + line));
        }
        server.stop();
    }

    /** Boots the game once per process: registries are global, as in the game. */
    public static synchronized Game boot(Dist dist, Path gameDir, Set<String> optionalMods) {
        if (booted != null) {
            // A second boot must ask for the same dist and the same optional mods; gameDir is not
            // compared.
            if (booted.dist != dist || !booted.optionalMods.equals(optionalMods)) {
                throw new IllegalStateException("The game is already booted as " + booted.dist + " with " + booted.optionalMods);
            }
            return booted;
        }
        Bootstrap.bootStrap();
        Map<String, Path> modRoots = findMods();
        // minecraft, neoforge and ae2 always count as loaded, even when no mods.toml names them.
        Set<String> loaded = new LinkedHashSet<>(List.of("minecraft", "neoforge", "ae2"));
        loaded.addAll(modRoots.keySet());
        loaded.addAll(optionalMods);
        ModList.get().setLoaded(loaded);
        for (String modId : loaded) {
            for (String content : HOST_CONTENT.getOrDefault(modId, List.of())) initialize(content);
            if (dist.isClient()) HOST_CLIENT_CONTENT.getOrDefault(modId, List.of()).forEach(StandInLauncher::initialize);
        }

        Game game = new Game(dist, gameDir, Set.copyOf(optionalMods));
        for (var mod : modRoots.entrySet()) {
            IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            ModContainer container = new ModContainer(mod.getKey(), bus);
            game.containers.add(container);
            for (Class<?> modClass : findModClasses(mod.getValue(), mod.getKey(), dist)) {
                construct(modClass, bus, container, dist);
                game.modClasses.add(modClass.getName());
            }
            registerSubscribers(mod.getValue(), mod.getKey(), dist, bus);
        }
        ConfigTracker.loadConfigs(game.configs(), ModConfig.Type.COMMON, gameDir.resolve("config"));
        if (dist.isClient()) ConfigTracker.loadConfigs(game.configs(), ModConfig.Type.CLIENT, gameDir.resolve("config"));
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            game.postModBus(new RegisterEvent(registry.key(), registry));
        }
        game.postModBus(new BlockEntityTypeAddBlocksEvent());
        game.postModBus(new RegisterCapabilitiesEvent());
        game.postModBus(new FMLCommonSetupEvent());
        game.postModBus(new RegisterPayloadHandlersEvent());
        if (dist.isClient()) {
            game.postModBus(new FMLClientSetupEvent());
            game.postModBus(new RegisterColorHandlersEvent.Item(game.itemColors));
            game.postModBus(new RegisterMenuScreensEvent());
        }
        booted = game;
        return game;
    }

    private static void initialize(String className) {
        try {
            Class.forName(className, true, StandInLauncher.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Path> findMods() {
        Map<String, Path> roots = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(StandInLauncher.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                // Only file: URLs count, so mods packed in jars are skipped; the toml's
                // grandparent is the root that holds META-INF.
                if (!"file".equals(url.getProtocol())) continue;
                Path toml = Path.of(url.toURI());
                Matcher matcher = MOD_ID.matcher(Files.readString(toml));
                while (matcher.find()) roots.put(matcher.group(1), toml.getParent().getParent());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return roots;
    }

    /** The classes under the mods' roots that carry the annotation, as the loader's scan of the mod files finds them. */
    public static List<Class<?>> annotatedClasses(Class<? extends java.lang.annotation.Annotation> annotation) {
        List<Class<?>> found = new ArrayList<>();
        for (Path root : new LinkedHashSet<>(findMods().values())) found.addAll(findAnnotated(root, annotation));
        return found;
    }

    /** The classes under a mod's root annotated @Mod for that id and this dist, common ones first. */
    private static List<Class<?>> findModClasses(Path root, String modId, Dist dist) {
        List<Class<?>> found = new ArrayList<>();
        for (Class<?> type : findAnnotated(root, Mod.class)) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(dist)) found.add(type);
        }
        // A stable sort keyed 0 for multi-dist classes and 1 for single-dist ones, so a [CLIENT,
        // DEDICATED_SERVER] class runs before a [CLIENT] class.
        found.sort((a, b) -> Integer.compare(a.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0,
                b.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0));
        return found;
    }

    /** Registers the mod's @EventBusSubscriber classes for this dist on the bus each names, as NeoForge does. */
    private static void registerSubscribers(Path root, String modId, Dist dist, IEventBus modBus) {
        for (Class<?> type : findAnnotated(root, EventBusSubscriber.class)) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (!subscriber.modid().equals(modId) || !Arrays.asList(subscriber.value()).contains(dist)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
    }

    /** The classes under a root that carry the annotation, by their names' order. */
    private static List<Class<?>> findAnnotated(Path root, Class<? extends java.lang.annotation.Annotation> annotation) {
        // The raw class bytes are searched for the annotation's descriptor, such as
        // Lnet/neoforged/fml/common/Mod; for @Mod, as a cheap filter; isAnnotationPresent then
        // confirms the match.
        byte[] marker = ("L" + annotation.getName().replace('.', '/') + ";").getBytes(StandardCharsets.UTF_8);
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).sorted().toList()) {
                if (indexOf(Files.readAllBytes(file), marker) < 0) continue;
                String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, StandInLauncher.class.getClassLoader());
                if (type.isAnnotationPresent(annotation)) found.add(type);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static int indexOf(byte[] data, byte[] marker) {
        outer:
        for (int i = 0; i + marker.length <= data.length; i++) {
            for (int j = 0; j < marker.length; j++) if (data[i + j] != marker[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** NeoForge hands a mod constructor any of its bus, its container and the dist, in any order. */
    private static void construct(Class<?> modClass, IEventBus bus, ModContainer container, Dist dist) {
        try {
            // Uses only the first public constructor, and getConstructors returns them in no
            // particular order; any other parameter type stops the boot.
            Constructor<?> constructor = modClass.getConstructors()[0];
            Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> {
                if (type == IEventBus.class) return bus;
                if (type == ModContainer.class) return container;
                if (type == Dist.class) return dist;
                throw new IllegalStateException("Unsupported mod constructor parameter " + type);
            }).toArray();
            constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct " + modClass.getName(), e.getCause() == null ? e : e.getCause());
        }
    }

    /** The loaded game: its mods, their buses and what they registered. */
    public static final class Game {
        private final Dist dist;
        private final Path gameDir;
        private final Set<String> optionalMods;
        private final List<ModContainer> containers = new ArrayList<>();
        private final List<String> modClasses = new ArrayList<>();
        private final net.minecraft.client.color.item.ItemColors itemColors = new net.minecraft.client.color.item.ItemColors();

        private Game(Dist dist, Path gameDir, Set<String> optionalMods) {
            this.dist = dist;
            this.gameDir = gameDir;
            this.optionalMods = optionalMods;
        }

        public List<ModContainer> containers() {
            return List.copyOf(containers);
        }

        public List<ModConfig> configs() {
            return containers.stream().flatMap(container -> container.getConfigs().stream()).toList();
        }

        public <E extends Event & IModBusEvent> E postModBus(E event) {
            // Each event goes to every mod bus in boot order, one after another.
            containers.forEach(container -> container.getEventBus().post(event));
            return event;
        }

        /** The ids the mods registered, per registry. */
        public Map<ResourceLocation, List<ResourceLocation>> registered() {
            Set<String> namespaces = new LinkedHashSet<>();
            containers.forEach(container -> namespaces.add(container.getModId()));
            Map<ResourceLocation, List<ResourceLocation>> result = new LinkedHashMap<>();
            for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
                List<ResourceLocation> ids = registry.keySet().stream()
                        .filter(id -> namespaces.contains(id.getNamespace())).sorted().toList();
                if (!ids.isEmpty()) result.put(registry.key().location(), ids);
            }
            return result;
        }

        public void printRegistered() {
            System.out.println("[dist] " + dist + ", mods " + ModList.get().getModIds());
            modClasses.forEach(name -> System.out.println("[mod] constructed " + name));
            for (ModConfig config : configs()) {
                System.out.println("[config] " + config.getFileName() + " (" + config.getType() + ")"
                        + (config.getSpec().isLoaded() ? " loaded from " + config.getFullPath() : ""));
            }
            registered().forEach((registry, ids) -> ids.forEach(id -> System.out.println("[registry " + registry + "] " + id)));
            NetworkRegistry.payloads().forEach((id, direction) -> System.out.println("[payload] " + id + " " + direction));
        }

        public Server startServer(Path worldDir) {
            MinecraftServer server = new MinecraftServer(worldDir);
            ServerLifecycleHooks.setCurrentServer(server);
            ConfigTracker.loadConfigs(configs(), ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
            server.getRecipeManager().loadPacks(worldDir.resolve("datapacks"), server.registryAccess());
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
            ServerPlayer operator = new ServerPlayer(server, server.overworld(), "Dev", 4);
            server.getPlayers().add(operator);
            Minecraft client = null;
            if (dist.isClient()) {
                client = new Minecraft(gameDir.toFile(), itemColors);
                client.level = new ClientLevel(server.overworld());
                client.player = new LocalPlayer(client.level, "Dev", 4);
                // The client player gets the operator's UUID, so NetworkRegistry can link the two.
                client.player.setUUID(operator.getUUID());
                NetworkRegistry.connect(operator, client.player, client);
            }
            return new Server(this, server, operator, client);
        }
    }

    /**
     * A running server with one operator player, who types the commands. On the client dist the operator is played by
     * this process's client, linked to the server so that menus and payloads pass between them.
     */
    public static final class Server {
        private final Game game;
        private final MinecraftServer server;
        private final ServerPlayer operator;
        private final @Nullable Minecraft client;

        private Server(Game game, MinecraftServer server, ServerPlayer operator, @Nullable Minecraft client) {
            this.game = game;
            this.server = server;
            this.operator = operator;
            this.client = client;
        }

        /** The client playing the operator; null on the dedicated server dist. */
        public @Nullable Minecraft client() {
            return client;
        }

        public MinecraftServer server() {
            return server;
        }

        public ServerPlayer operator() {
            return operator;
        }

        /** Runs one command as the operator, then one server tick; returns the feedback lines. */
        public List<String> run(String command) {
            int before = operator.receivedMessages().size();
            CommandSourceStack source = operator.createCommandSourceStack();
            server.getCommands().performPrefixedCommand(source, command);
            tick();
            return operator.receivedMessages().subList(before, operator.receivedMessages().size()).stream()
                    .map(Component::getString).toList();
        }

        /**
         * Keeps the server ticking, as a running game does, until nothing new arrived for
         * {@code quietMillis} (work handed back from other threads included) or {@code maxMillis} passed;
         * returns the feedback that arrived meanwhile.
         */
        public List<String> settle(long quietMillis, long maxMillis) {
            int before = operator.receivedMessages().size();
            long start = System.currentTimeMillis();
            long lastActivity = start;
            int seen = before;
            // Stops once quietMillis pass without pending tasks or new messages, or after
            // maxMillis. With 1500 and 600000, a task queued every second keeps it ticking for up
            // to ten minutes.
            while (System.currentTimeMillis() - lastActivity < quietMillis && System.currentTimeMillis() - start < maxMillis) {
                boolean pending = server.hasPendingTasks();
                tick();
                if (pending || operator.receivedMessages().size() != seen) {
                    seen = operator.receivedMessages().size();
                    lastActivity = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return operator.receivedMessages().subList(before, operator.receivedMessages().size()).stream()
                    .map(Component::getString).toList();
        }

        /** One server tick, then one client tick that runs what the server handed to the client. */
        public void tick() {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            if (client != null) client.tick();
        }

        public List<String> commands() {
            return server.getCommands().getDispatcher().getAllUsage(server.getCommands().getDispatcher().getRoot(),
                    operator.createCommandSourceStack()).stream().map(usage -> "/" + usage).toList();
        }

        public void printCommands() {
            Set<String> namespaces = new LinkedHashSet<>();
            game.containers.forEach(container -> namespaces.add(container.getModId()));
            commands().stream().filter(usage -> namespaces.stream().anyMatch(ns -> usage.startsWith("/" + ns)))
                    .forEach(usage -> System.out.println("[command] " + usage));
        }

        public void stop() {
            if (client != null) {
                client.setScreen(null);
                NetworkRegistry.disconnect(operator);
                client.player = null;
                client.level = null;
            }
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            server.saveEverything(false, true, true);
            ConfigTracker.unloadConfigs(game.configs(), ModConfig.Type.SERVER);
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            ServerLifecycleHooks.setCurrentServer(null);
        }
    }
}
