// Stand-in for NeoForge's loader (FML) and the game's start: the real ones cannot be had here. It builds the mod,
// posts the loader's events, makes a world, a player and a client, and runs player actions given one a line.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.JeiStandIn;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * {@code StandInLauncher game = StandInLauncher.boot();} loads the mod (once per JVM: registries are static) and
 * makes a fresh world, player and client; {@code game.run("place 0 70 0 planetaryterraforming:terraformer")}
 * runs actions (one a line) and returns what they print. {@code main} does the same from standard input.
 */
public final class StandInLauncher {
    public static final String HELP = "commands: give <item> [count] | hand <0-8> | equip <head|chest|legs|feet|curio:<slot>> <item|none>"
        + " | tp <x> <y> <z> | place <x> <y> <z> <block> [north|south|east|west] | use <x> <y> <z> [up|down|north|south|east|west] [sneak] | useitem [sneak]"
        + " | break <x> <y> <z> [sneak] | button <id> | slot <index> [shift|right] | click <x> <y> [right] [shift] | type <text>"
        + " | craft <item|-> ... (up to 9 cells row by row, 4 or fewer a 2x2 grid; each cell takes one from the first inventory stack of that item, hotbar first)"
        + " | smith <template|-> <base> <addition|-> | anvil <left 0-8> <right 0-8> | setblock <x> <y> <z> <block>[<property>=<value>,...]"
        + " | screen [mouseX mouseY] | close | key <mapping> [ctrl|shift] | hud | tick [n] | block <x> <y> <z> | height <x> <z> | player | chat"
        + " | gamemode <survival|creative> | respawn"
        + " | spawn <entity> <x> <y> <z> [natural|chunk_generation|spawn_egg|command|dispenser|structure|patrol] | explode <x> <y> <z> <power>";
    private static final Set<String> INPUTS = Set.of("place", "use", "useitem", "break", "button", "slot", "click", "type", "close", "key", "respawn");
    private static final StringBuilder LOAD_LOG = new StringBuilder();
    private static final List<KeyMapping> KEYS = new ArrayList<>();
    private static final List<net.neoforged.neoforge.common.world.chunk.TicketController> TICKET_CONTROLLERS = new ArrayList<>();
    private static final Map<ResourceLocation, LayeredDraw.Layer> LAYERS = new LinkedHashMap<>();
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> TABS = new LinkedHashMap<>();
    private static String modId;
    private static IEventBus modBus;
    private static ModContainer container;
    private static IModPlugin jeiPlugin;
    private static RuntimeException loadFailure;
    private static StandInLauncher current;

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Level clientLevel;
    private ServerPlayer player;
    private final Minecraft client = Minecraft.getInstance();
    private final JeiStandIn jei = new JeiStandIn();
    private final StringBuilder out = new StringBuilder();
    private final String bootLog;
    private AbstractContainerMenu shownMenu;
    private Screen shownScreen;
    private int messagesSeen;

    /** Loads the mod if this JVM has not yet, stops the previous game and starts a fresh one. */
    public static StandInLauncher boot() {
        if (current != null) current.stop();
        loadMod();
        current = new StandInLauncher();
        return current;
    }

    public static void main(String[] args) throws IOException {
        StandInLauncher game = boot();
        System.out.print(game.bootLog());
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.replaceFirst("\\s*#.*$", "");
            if (line.isBlank()) continue;
            System.out.println("> " + line.trim());
            try {
                System.out.print(game.run(line));
            } catch (RuntimeException e) {
                System.out.print(game.out);
                System.out.println("error: " + e);
                e.printStackTrace(System.out);
            }
            System.out.flush();
        }
        game.stop();
    }

    public MinecraftServer server() { return server; }
    public ServerLevel level() { return level; }
    public ServerPlayer player() { return player; }
    public Minecraft client() { return client; }
    public JeiStandIn jei() { return jei; }
    public String bootLog() { return bootLog; }
    public static String modId() { return modId; }
    public static IEventBus modBus() { return modBus; }
    public static List<KeyMapping> keyMappings() { return KEYS; }
    /** The chunk-loading ticket controllers the mod registered (their tickets are the forced chunks). */
    public static List<net.neoforged.neoforge.common.world.chunk.TicketController> ticketControllers() { return TICKET_CONTROLLERS; }
    public static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs() { return TABS; }

    // ---- the loader's part, once per JVM

    private static synchronized void loadMod() {
        if (loadFailure != null) throw new IllegalStateException("the mod failed to load earlier", loadFailure);
        if (modBus != null) return;
        // The event bus logs through log4j's API; its simple logger stands in for log4j-core.
        if (System.getProperty("log4j2.loggerContextFactory") == null)
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        try {
            Object[] vanilla = {Items.AIR, Fluids.EMPTY, MobEffects.WEAKNESS, RecipeType.CRAFTING, RecipeSerializer.SHAPED_RECIPE, EntityType.ITEM};
            RegistryAccess access = new RegistryAccess();
            Biomes.bootstrap(access.registryOrThrow(Registries.BIOME));
            NoiseGeneratorSettings.bootstrap(access.registryOrThrow(Registries.NOISE_SETTINGS));
            List<Class<?>> classes = modClasses();
            modBus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
            container = new ModContainer(modId, modBus);
            Class<?> main = classes.stream().filter(c -> c.isAnnotationPresent(Mod.class) && c.getAnnotation(Mod.class).value().equals(modId))
                .findFirst().orElseThrow(() -> new IllegalStateException("no @Mod(\"" + modId + "\") class"));
            construct(main);
            log("mod " + modId + ": " + main.getName() + " (" + vanilla.length + " vanilla bootstraps)");
            int subscribers = 0;
            for (Class<?> type : classes) {
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                // The annotation's dists are not checked in this stub: every matching class is
                // subscribed, where NeoForge's loader skips a class whose value leaves out the
                // running dist.
                if (subscriber != null && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))) subscribers += subscribe(type);
            }
            log("subscribers: " + subscribers + " methods");
            for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
                modBus.post(new RegisterEvent(registry.key(), registry));
                long own = registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).count();
                if (own > 0) log("registered " + registry.key().location() + ": " + own);
            }
            // No FMLCommonSetupEvent or FMLClientSetupEvent is posted in this stub, unlike
            // NeoForge's loader, so listeners on them never run.
            modBus.post(new RegisterCapabilitiesEvent());
            modBus.post(new RegisterPayloadHandlersEvent());
            TICKET_CONTROLLERS.addAll(modBus.post(new RegisterTicketControllersEvent()).getControllers());
            log("ticket controllers: " + TICKET_CONTROLLERS.size());
            modBus.post(new RegisterMenuScreensEvent());
            KEYS.addAll(modBus.post(new RegisterKeyMappingsEvent()).mappings);
            log("key mappings: " + KEYS.stream().map(KeyMapping::getName).toList());
            LAYERS.putAll(modBus.post(new RegisterGuiLayersEvent()).layers);
            log("gui layers: " + LAYERS.keySet());
            log("block entity renderers: " + modBus.post(new EntityRenderersEvent.RegisterRenderers()).blockEntityRenderers.size());
            for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
                ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab));
                tab.buildContents(new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, true, access));
                List<ItemStack> items = new ArrayList<>(tab.getDisplayItems());
                items.addAll(modBus.post(new BuildCreativeModeTabContentsEvent(key)).getEntries());
                TABS.put(key, items);
                log("creative tab " + key.location() + ": " + items.size() + " stacks");
            }
            Class<?> plugin = classes.stream().filter(c -> c.isAnnotationPresent(JeiPlugin.class)).findFirst().orElse(null);
            // Only the first @JeiPlugin class is built in this stub; JEI loads every class that
            // carries the annotation.
            if (plugin != null) jeiPlugin = (IModPlugin) construct(plugin);
        } catch (RuntimeException e) {
            loadFailure = e;
            throw e;
        }
    }

    private static void log(String line) { LOAD_LOG.append(line).append('\n'); }

    /** The classes next to META-INF/neoforge.mods.toml (its folder or jar) that carry a loader annotation; sets the mod id. */
    private static List<Class<?>> modClasses() {
        try {
            URL toml = StandInLauncher.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
            if (toml == null) throw new IllegalStateException("META-INF/neoforge.mods.toml is not on the classpath");
            Matcher id = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
            if (!id.find()) throw new IllegalStateException("no modId in " + toml);
            // Only the first modId in the file is taken in this stub; NeoForge's loader loads each
            // mod that the file lists.
            modId = id.group(1);
            Path root = toml.getProtocol().equals("jar")
                ? FileSystems.newFileSystem(URI.create(toml.toString().substring(0, toml.toString().indexOf("!/"))), Map.of()).getPath("/")
                : Path.of(toml.toURI()).getParent().getParent();
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                    String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                    if (!bytes.contains("Lnet/neoforged/fml/common/") && !bytes.contains("Lmezz/jei/api/JeiPlugin;")) continue;
                    String name = root.relativize(file).toString().replace('\\', '/').replace('/', '.');
                    classes.add(Class.forName(name.substring(0, name.length() - 6), false, StandInLauncher.class.getClassLoader()));
                }
            }
            return classes;
        } catch (IOException | ReflectiveOperationException | java.net.URISyntaxException e) {
            throw new IllegalStateException("cannot scan the mod's classes", e);
        }
    }

    /** Builds the class through its first public constructor, giving it the mod bus, container or dist it asks for. */
    private static Object construct(Class<?> type) {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes())
            .map(p -> p == IEventBus.class ? modBus : p == ModContainer.class ? container : p == Dist.class ? Dist.CLIENT : null).toArray();
        try {
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each static @SubscribeEvent method goes to the mod bus if its event is an IModBusEvent, else to NeoForge.EVENT_BUS. */
    private static int subscribe(Class<?> type) {
        int count = 0;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1)
                throw new IllegalStateException("@SubscribeEvent method must be static with one event parameter: " + method);
            Class<? extends Event> event = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            listen(IModBusEvent.class.isAssignableFrom(event) ? modBus : NeoForge.EVENT_BUS, subscribe, event, method);
            count++;
        }
        return count;
    }

    private static <T extends Event> void listen(IEventBus bus, SubscribeEvent subscribe, Class<T> event, Method method) {
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), event, e -> {
            try {
                method.invoke(null, e);
            } catch (InvocationTargetException ex) {
                throw unwrap(ex);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    private static RuntimeException unwrap(InvocationTargetException e) {
        if (e.getCause() instanceof RuntimeException r) return r;
        if (e.getCause() instanceof Error err) throw err;
        return new IllegalStateException(e.getCause());
    }

    /** Each config back to its defaults, then the values set in config/<file> (key = value, [section] headers), if it exists. */
    private static void loadConfigs() {
        for (ModConfig config : container.getConfigs()) {
            Path file = FMLPaths.CONFIGDIR.get().resolve(config.fileName());
            Map<String, String> set = new HashMap<>();
            String section = "";
            try {
                // A missing file is not written out with the defaults in this stub, as NeoForge's
                // config tracker does.
                for (String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
                    line = line.strip();
                    if (line.startsWith("[")) section = line.replaceAll("[\\[\\]\"\\s]", "") + ".";
                    else if (line.contains("=") && !line.startsWith("#"))
                        set.put(section + line.substring(0, line.indexOf('=')).strip(), line.substring(line.indexOf('=') + 1).strip());
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
            for (ModConfigSpec.ConfigValue<?> value : config.spec().getValues()) {
                reset(value);
                String text = set.get(String.join(".", value.getPath()));
                // Only boolean values are read from the file in this stub; any other value keeps
                // its default, where NeoForge reads every type the spec holds.
                if (text != null && value instanceof ModConfigSpec.BooleanValue flag) flag.set(Boolean.parseBoolean(text));
            }
        }
    }

    private static <T> void reset(ModConfigSpec.ConfigValue<T> value) { value.set(value.getDefault()); }

    // ---- the game's part: a fresh server, world, player and client per boot

    private StandInLauncher() {
        loadConfigs();
        RegistryAccess access = new RegistryAccess();
        server = new MinecraftServer(access, new RecipeManager());
        StandInData.loadAll(server);
        var listeners = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners();
        listeners.forEach(listener -> listener.reload(StandInData.resourceManager()));
        say("data: " + server.getRecipeManager().getRecipes().size() + " recipes, " + listeners.size() + " reload listeners");
        long seed = Long.getLong("pt.seed", 0L);
        // Only the overworld and the End are made in this stub; the game also makes the Nether.
        // The seed is 0 unless pt.seed is set, where a new world in the game gets a random seed.
        level = new ServerLevel(server, Level.OVERWORLD, StandInData.overworldGenerator(), seed);
        // The End, as the vanilla data pack makes it (noise settings minecraft:end, biome minecraft:the_end).
        new ServerLevel(server, Level.END, new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator(
            new net.minecraft.world.level.biome.CheckerboardColumnBiomeSource(List.of(access.registryOrThrow(Registries.BIOME).getHolder(Biomes.THE_END).orElseThrow()), 0),
            access.registryOrThrow(Registries.NOISE_SETTINGS).getHolder(NoiseGeneratorSettings.END).orElseThrow()), seed);
        clientLevel = new Level(Level.OVERWORLD, access, server.getRecipeManager(), true, level.getMinBuildHeight(), level.getHeight()) {
            // The client's copy of the world, for the client's side of an action: it reads the server's chunks and changes nothing.
            @Override public LevelChunk getChunk(int x, int z) { return level.getChunk(x, z); }
            @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return false; }
            @Override public boolean addFreshEntity(Entity entity) { return false; }
        };
        say("overworld: " + level.getChunkSource().getGenerator().getClass().getSimpleName() + ", seed " + seed + ", sea level " + level.getSeaLevel());
        // Only ServerStartedEvent is posted in this stub; the game also posts
        // ServerAboutToStartEvent and ServerStartingEvent before it.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        BlockPos spawn = spawnPlayer(null);
        client.level = level;
        client.setScreen(null);
        // No PlayerEvent.PlayerLoggedInEvent or ClientPlayerNetworkEvent.LoggingIn is posted for
        // the new player in this stub, as the game does when a player joins.
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(List.of(player)));
        if (jeiPlugin != null) {
            jei.load(jeiPlugin);
            say("jei: " + jei.categories.size() + " categories, " + jei.recipes.values().stream().mapToInt(List::size).sum() + " recipes");
        }
        say("player Dev at " + spawn.getX() + " " + spawn.getY() + " " + spawn.getZ());
        syncScreen();
        bootLog = LOAD_LOG + out.toString();
        out.setLength(0);
    }

    /** The player logs out and the server stops (the events the mod uses to drop its per-world state). */
    public void stop() {
        if (current != this) return;
        current = null;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        if (jeiPlugin != null) jeiPlugin.onRuntimeUnavailable();
        client.setScreen(null);
        client.player = null;
        client.level = null;
        // No PlayerEvent.PlayerLoggedOutEvent or LevelEvent.Unload is posted before these in this
        // stub, as the game does when the player leaves and the levels close.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    // ---- commands

    /** Runs the actions (one a line) and returns what they printed. */
    public String run(String lines) {
        out.setLength(0);
        for (String line : lines.split("\n")) {
            String[] a = line.trim().split("\\s+");
            if (a[0].isEmpty()) continue;
            boolean input = INPUTS.contains(a[0]);
            try {
                // A player's input happens inside a client tick, between its Pre and Post events.
                if (input) NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
                command(a);
                if (input) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            } catch (Usage e) {
                say("error: " + e.getMessage());
            } finally {
                player.setShiftKeyDown(false);
                Screen.setModifiers(false, false);
            }
            syncScreen();
            if (player.messages.size() > messagesSeen) say((player.messages.size() - messagesSeen) + " new message(s): chat");
            messagesSeen = player.messages.size();
        }
        return out.toString();
    }

    private void command(String[] a) {
        switch (a[0]) {
            case "give" -> {
                ItemStack stack = new ItemStack(item(arg(a, 1)), a.length > 2 ? integer(a[2]) : 1);
                // The stack replaces whatever the selected slot held, where the game's /give adds
                // it to the inventory.
                player.getInventory().items.set(player.getInventory().selected, stack);
                say("hand " + player.getInventory().selected + ": " + stack);
            }
            case "hand" -> {
                int slot = integer(arg(a, 1));
                if (slot < 0 || slot > 8) throw new Usage("hand <0-8>");
                player.getInventory().selected = slot;
                say("hand " + slot + ": " + player.getMainHandItem());
            }
            case "equip" -> equip(arg(a, 1), arg(a, 2).equals("none") ? ItemStack.EMPTY : new ItemStack(item(a[2])));
            case "tp" -> {
                player.teleportTo(number(arg(a, 1)), number(arg(a, 2)), number(arg(a, 3)));
                say("player at " + player.getX() + " " + player.getY() + " " + player.getZ());
            }
            case "place" -> place(pos(a, 1), a);
            case "use" -> {
                BlockPos pos = pos(a, 1);
                boolean faced = a.length > 4 && !a[4].equals("sneak");
                Direction face = faced ? Direction.byName(a[4]) : Direction.UP;
                if (face == null) throw new Usage("not a face: " + a[4]);
                player.setShiftKeyDown(a.length > (faced ? 5 : 4));
                InteractionResult result = rightClick(hit(pos, face));
                say("use " + str(pos) + ": " + result + ", hand: " + player.getMainHandItem());
            }
            case "useitem" -> {
                player.setShiftKeyDown(a.length > 1);
                InteractionResult result = rightClick(null);
                say("useitem: " + result + ", hand: " + player.getMainHandItem());
            }
            case "break" -> {
                player.setShiftKeyDown(a.length > 4);
                breakBlock(pos(a, 1));
            }
            case "button" -> {
                AbstractContainerMenu menu = menu();
                int id = integer(arg(a, 1));
                boolean done = menu.clickMenuButton(player, id);
                if (done) menu.broadcastChanges();
                say("button " + id + ": " + (done ? "done" : "ignored"));
            }
            case "slot" -> {
                AbstractContainerMenu menu = menu();
                int index = integer(arg(a, 1));
                if (index < 0 || index >= menu.slots.size()) throw new Usage("slot index 0-" + (menu.slots.size() - 1));
                boolean shift = a.length > 2 && a[2].equals("shift");
                client.gameMode.handleInventoryMouseClick(menu.containerId, index, a.length > 2 && a[2].equals("right") ? 1 : 0,
                    shift ? ClickType.QUICK_MOVE : ClickType.PICKUP, player);
                say("slot " + index + ": " + menu.getSlot(index).getItem() + ", carried: " + menu.getCarried());
            }
            case "click" -> {
                Screen screen = screen();
                Screen.setModifiers(Arrays.asList(a).contains("shift"), false);
                boolean handled = screen.mouseClicked(number(arg(a, 1)), number(arg(a, 2)), Arrays.asList(a).contains("right") ? 1 : 0);
                say("click: " + (handled ? "handled" : "ignored"));
            }
            case "type" -> {
                Screen screen = screen();
                String text = String.join(" ", Arrays.copyOfRange(a, 1, a.length));
                text.chars().forEach(c -> screen.charTyped((char) c, 0));
                say("typed " + text.length() + " characters");
            }
            case "screen" -> {
                Screen screen = screen();
                GuiGraphics graphics = new GuiGraphics(client.guiWidth, client.guiHeight);
                screen.render(graphics, a.length > 2 ? integer(a[1]) : -1, a.length > 2 ? integer(a[2]) : -1, 0.0F);
                say("screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
                graphics.texts.forEach(text -> say("text: " + text));
            }
            case "close" -> {
                if (client.screen != null) client.screen.onClose();
                if (player.containerMenu != null) player.closeContainer();
                say("closed");
            }
            case "key" -> {
                String modifier = a[a.length - 1];
                boolean held = a.length > 2 && (modifier.equals("shift") || modifier.equals("ctrl"));
                key(String.join(" ", Arrays.copyOfRange(a, 1, held ? a.length - 1 : a.length)), held && modifier.equals("shift"), held && modifier.equals("ctrl"));
            }
            case "height" -> {
                int x = integer(arg(a, 1)), z = integer(arg(a, 2));
                say("height " + x + " " + z + ": " + level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z));
            }
            case "craft" -> craft(Arrays.copyOfRange(a, 1, a.length));
            case "smith" -> {
                if (a.length != 4) throw new Usage("smith <template|-> <base> <addition|->");
                int[] from = new int[3];
                List<ItemStack> cells = takeCells(Arrays.copyOfRange(a, 1, 4), from);
                make("smith", RecipeType.SMITHING, new SmithingRecipeInput(cells.get(0), cells.get(1), cells.get(2)), from);
            }
            case "anvil" -> anvil(integer(arg(a, 1)), integer(arg(a, 2)));
            case "setblock" -> {
                // As the game's /setblock command: the block state as given, set with the usual flags; no player and no events.
                BlockPos pos = pos(a, 1);
                if (!level.hasChunkAt(pos)) throw new Usage("that position is not loaded");
                if (!level.setBlock(pos, blockState(arg(a, 4)), Block.UPDATE_ALL)) throw new Usage("could not set the block at " + str(pos));
                say("setblock " + str(pos) + ": " + level.getBlockState(pos));
            }
            case "hud" -> {
                for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : LAYERS.entrySet()) {
                    GuiGraphics graphics = new GuiGraphics(client.guiWidth, client.guiHeight);
                    // Only the layers the mod registered are drawn in this stub, each on its own
                    // graphics; the game draws the vanilla layers with them, in one pass.
                    layer.getValue().render(graphics, DeltaTracker.ONE);
                    graphics.texts.forEach(text -> say("hud " + layer.getKey() + ": " + text));
                }
            }
            case "tick" -> {
                int n = a.length > 1 ? integer(a[1]) : 1;
                for (int i = 0; i < n; i++) tick();
                say("ticked " + n + ", game time " + level.getGameTime());
            }
            case "block" -> {
                BlockPos pos = pos(a, 1);
                BlockState state = level.getBlockState(pos);
                say("block " + str(pos) + ": " + state);
                if (!state.getFluidState().isEmpty()) say("fluid: " + state.getFluidState());
                say("biome: " + level.getBiome(pos).unwrapKey().map(k -> k.location().toString()).orElse("?"));
                BlockEntity entity = level.getBlockEntity(pos);
                if (entity != null) say("nbt: " + entity.saveWithFullMetadata(level.registryAccess()));
            }
            case "player" -> printPlayer();
            case "chat" -> {
                for (Player.Message message : player.messages) say((message.actionBar() ? "actionbar: " : "chat: ") + message.text().getString());
                if (player.messages.isEmpty()) say("no new messages");
                player.messages.clear();
                messagesSeen = 0;
            }
            case "respawn" -> {
                // The death screen's button: the server makes a new player at the world spawn that takes over the dead one.
                if (player.isAlive()) throw new Usage("the player is not dead");
                ServerPlayer dead = player;
                dead.closeContainer();
                server.getPlayerList().getPlayers().remove(dead);
                dead.discard();
                BlockPos spawn = spawnPlayer(dead);
                messagesSeen = 0;
                say("respawned at " + str(spawn));
            }
            case "gamemode" -> {
                player.setCreative(arg(a, 1).equals("creative"));
                say("gamemode " + (player.isCreative() ? "creative" : "survival"));
            }
            case "spawn" -> spawn(BuiltInRegistries.ENTITY_TYPE.get(id(BuiltInRegistries.ENTITY_TYPE, arg(a, 1))), pos(a, 2),
                a.length > 5 ? Arrays.stream(MobSpawnType.values()).filter(t -> t.name().equalsIgnoreCase(a[5])).findFirst()
                    .orElseThrow(() -> new Usage("not a spawn type: " + a[5])) : MobSpawnType.NATURAL);
            case "explode" -> {
                BlockPos pos = pos(a, 1);
                // The game's explosion (as TNT's), centred on the block.
                level.explode(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, (float) number(arg(a, 4)), Level.ExplosionInteraction.TNT);
                say("explode " + str(pos) + ": " + level.getBlockState(pos));
            }
            default -> say(HELP);
        }
    }

    /** As the game's natural spawner (the placement check first, for natural and chunk-generation spawns) and a spawn egg or
     * command: the mob is made, FinalizeSpawnEvent is posted, and the mob joins the level unless a step refused it. The
     * placement check's default answer is plain: solid ground below, and the spot and the one above it free. */
    private void spawn(EntityType<?> type, BlockPos pos, MobSpawnType spawnType) {
        String line = "spawn " + type + " " + str(pos) + " " + spawnType.name().toLowerCase() + ": ";
        if (spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION) {
            MobSpawnEvent.SpawnPlacementCheck.Result check = NeoForge.EVENT_BUS.post(new MobSpawnEvent.SpawnPlacementCheck(type, level, spawnType, pos)).getResult();
            boolean fits = level.getBlockState(pos.below()).isSolid() && Stream.of(pos, pos.above())
                .allMatch(p -> !level.getBlockState(p).blocksMotion() && level.getFluidState(p).isEmpty());
            if (check == MobSpawnEvent.SpawnPlacementCheck.Result.FAIL || check == MobSpawnEvent.SpawnPlacementCheck.Result.DEFAULT && !fits) {
                say(line + "refused by the placement check (" + check + ")");
                return;
            }
        }
        if (!(type.create(level) instanceof Mob mob)) throw new Usage(type + " is not a mob");
        mob.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        if (NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(mob, level, mob.getX(), mob.getY(), mob.getZ(), spawnType)).isSpawnCancelled()) {
            say(line + "refused by FinalizeSpawnEvent");
            return;
        }
        // The mob's finalizeSpawn is not called in this stub; the game runs it after
        // FinalizeSpawnEvent unless that event is cancelled.
        level.addFreshEntity(mob);
        say(line + "added");
    }

    /** One game tick: the server's levels, the players' tick events, then the client's. */
    public void tick() {
        server.tickServer();
        // Only PlayerTickEvent.Post is posted in this stub; the game also posts
        // PlayerTickEvent.Pre before each player's tick.
        for (ServerPlayer each : server.getPlayerList().getPlayers()) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(each));
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        syncScreen();
    }

    /** The client follows the server's open menu: the screen registered for its type opens, and closes with it. */
    private void syncScreen() {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu != shownMenu) {
            shownMenu = menu;
            if (menu == null && client.screen instanceof AbstractContainerScreen) client.setScreen(null);
            if (menu != null) {
                say("menu " + BuiltInRegistries.MENU.getKey(menu.getType()) + " opened, " + menu.slots.size() + " slots");
                client.setScreen(MenuScreens.create(menu.getType(), menu, player.getInventory(), player.menuTitle));
            } else {
                say("menu closed");
            }
        }
        if (client.screen != shownScreen) {
            shownScreen = client.screen;
            say(shownScreen == null ? "screen closed" : "screen " + shownScreen.getClass().getSimpleName() + " \"" + shownScreen.getTitle().getString() + "\" opened");
        }
    }

    private void place(BlockPos pos, String[] a) {
        Item item = block(arg(a, 4)).asItem();
        if (item == Items.AIR) throw new Usage(a[4] + " has no item to place it with");
        if (!level.getBlockState(pos).canBeReplaced()) throw new Usage(str(pos) + " holds " + level.getBlockState(pos));
        if (a.length > 5) player.setYRot(direction(a[5]).get2DDataValue() * 90.0F);
        if (!player.getMainHandItem().is(item)) player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        // As a player does: sneak-click the face of a neighbour that holds the new block up (or the spot itself in the air).
        Direction against = Stream.of(Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.UP)
            .filter(d -> !level.getBlockState(pos.relative(d)).canBeReplaced()).findFirst().orElse(null);
        BlockHitResult hit = against == null ? hit(pos, Direction.UP) : hit(pos.relative(against), against.getOpposite());
        player.setShiftKeyDown(true);
        InteractionResult result = rightClick(hit);
        say("place " + str(pos) + ": " + result + ", block: " + level.getBlockState(pos));
    }

    /** A right click as the client and the server's game mode do it: per hand, the block (unless sneaking with an item), the item on the block, then the item in the air. */
    private InteractionResult rightClick(BlockHitResult hit) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (hit != null) {
                InteractionResult result = useItemOn(hand, stack, hit);
                if (result.consumesAction() || result == InteractionResult.FAIL) return result;
            }
            if (!stack.isEmpty()) {
                onClient(() -> stack.getItem().use(clientLevel, player, hand));
                // No PlayerInteractEvent.RightClickItem is posted before the item's use in this
                // stub, where NeoForge posts it and lets it cancel the use.
                InteractionResultHolder<ItemStack> used = stack.getItem().use(level, player, hand);
                if (used.getObject() != stack) player.setItemInHand(hand, used.getObject());
                if (used.getResult().consumesAction()) return used.getResult();
            }
        }
        return InteractionResult.PASS;
    }

    /** The client's side of an item use (client-only effects such as opening a screen); what it did to the shared inventory is
     * undone, as the server's answer would override it. */
    private void onClient(Runnable action) {
        Inventory inventory = player.getInventory();
        ItemStack[] stacks = new ItemStack[inventory.getContainerSize()];
        int[] counts = new int[stacks.length];
        for (int i = 0; i < stacks.length; i++) counts[i] = (stacks[i] = inventory.getItem(i)).getCount();
        action.run();
        for (int i = 0; i < stacks.length; i++) {
            inventory.setItem(i, stacks[i]);
            if (stacks[i] != ItemStack.EMPTY) stacks[i].setCount(counts[i]);
        }
    }

    private InteractionResult useItemOn(InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos()));
        if (event.isCanceled()) return event.getCancellationResult();
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean holding = !player.getMainHandItem().isEmpty() || !player.getItemInHand(InteractionHand.OFF_HAND).isEmpty();
        if (event.getUseBlock() == TriState.TRUE || event.getUseBlock() == TriState.DEFAULT && !(player.isShiftKeyDown() && holding)) {
            ItemInteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.result().consumesAction()) return result.result();
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(level, player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        // The event's useItem answer is not consulted in this stub, and the item's onItemUseFirst
        // does not run before the block; in creative the stack's count is not restored after
        // useOn, as the game's server game mode restores it.
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, hand, hit));
    }

    /** As the server's game mode: BreakEvent, then the block goes and (outside creative) its drops go to the player. */
    private void breakBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) throw new Usage("no block at " + str(pos));
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) {
            say("break " + str(pos) + ": cancelled, block: " + level.getBlockState(pos));
            return;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        // Only the block is removed in this stub: the block's playerWillDestroy and playerDestroy,
        // tool damage and the player's exhaustion, which the game's break runs, are left out.
        level.removeBlock(pos, false);
        say("break " + str(pos) + ": " + state + " -> " + level.getBlockState(pos));
        if (player.isCreative()) return;
        // The drops go straight into the inventory in this stub and are popped only when it is
        // full; the game spawns them as item entities and gives none when the block needs a tool
        // the player lacks.
        for (ItemStack drop : Block.getDrops(state, level, pos, entity)) {
            say("drop: " + drop);
            if (!player.getInventory().add(drop)) Block.popResource(level, pos, drop);
        }
    }

    /** The crafting grid (2x2 for up to four cells, else 3x3), filled from the inventory; the recipe manager finds the recipe. */
    private void craft(String[] names) {
        if (names.length == 0 || names.length > 9) throw new Usage("craft <item|-> ... (up to 9 cells, row by row)");
        int size = names.length <= 4 ? 2 : 3;
        int[] from = new int[names.length];
        List<ItemStack> grid = new ArrayList<>(takeCells(names, from));
        while (grid.size() < size * size) grid.add(ItemStack.EMPTY);
        CraftingInput input = CraftingInput.of(size, size, grid);
        // What the crafting remainders leave in the grid goes back to the player.
        for (ItemStack remainder : make("craft", RecipeType.CRAFTING, input, from).getRemainingItems(input)) {
            if (remainder.isEmpty()) continue;
            say("remainder: " + remainder);
            give(remainder);
        }
    }

    /** One item of each named cell ("-" is empty), copied with its data from the first inventory stack of that item (hotbar first);
     * from[i] is that stack's slot, or -1. Nothing is taken out yet. */
    private List<ItemStack> takeCells(String[] names, int[] from) {
        Inventory inventory = player.getInventory();
        int[] taken = new int[inventory.items.size()];
        List<ItemStack> cells = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            from[i] = -1;
            if (names[i].equals("-")) {
                cells.add(ItemStack.EMPTY);
                continue;
            }
            Item item = item(names[i]);
            for (int slot = 0; slot < taken.length && from[i] < 0; slot++) {
                if (inventory.items.get(slot).is(item) && inventory.items.get(slot).getCount() > taken[slot]) from[i] = slot;
            }
            if (from[i] < 0) throw new Usage("not enough " + names[i] + " in the inventory");
            taken[from[i]]++;
            cells.add(inventory.items.get(from[i]).copyWithCount(1));
        }
        return cells;
    }

    /** As the crafting and smithing menus: the first recipe that matches assembles the result, which the player takes; each filled cell loses one item. */
    private <I extends RecipeInput, T extends Recipe<I>> T make(String action, RecipeType<T> type, I input, int[] from) {
        T recipe = level.getRecipeManager().getRecipeFor(type, input, level).map(RecipeHolder::value).orElse(null);
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.assemble(input, level.registryAccess());
        if (result.isEmpty()) throw new Usage("no " + action + "ing recipe for these items");
        for (int slot : from) if (slot >= 0) player.getInventory().items.get(slot).shrink(1);
        say(action + ": " + result);
        // No PlayerEvent.ItemCraftedEvent is posted and the result's onCraftedBy is not called in
        // this stub, as the game's result slot does when the result is taken.
        give(result);
        return recipe;
    }

    /** Into the inventory, or thrown out when it is full. */
    private void give(ItemStack stack) {
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** As the anvil menu with these two hotbar stacks in its slots: NeoForge's AnvilUpdateEvent decides the output (the stand-in has no
     * vanilla repairing or enchanting); taking it replaces the left stack, and the right loses the event's material cost. The base cost
     * is the inputs' repair cost, which nothing here raises. */
    private void anvil(int left, int right) {
        if (left < 0 || left > 8 || right < 0 || right > 8 || left == right) throw new Usage("anvil <left 0-8> <right 0-8>: two hotbar slots");
        Inventory inventory = player.getInventory();
        ItemStack leftStack = inventory.items.get(left), rightStack = inventory.items.get(right);
        if (leftStack.isEmpty() || rightStack.isEmpty()) throw new Usage("the anvil needs a stack in both slots");
        AnvilUpdateEvent event = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(leftStack, rightStack, "", 0, player));
        if (event.isCanceled() || event.getOutput().isEmpty()) throw new Usage("the anvil offers nothing for " + leftStack + " and " + rightStack);
        inventory.items.set(left, event.getOutput());
        // A material cost of 0 leaves the right stack whole in this stub, where the game's anvil
        // empties the right slot; the player's levels are neither checked nor taken, and no
        // AnvilRepairEvent is posted.
        rightStack.shrink(event.getMaterialCost());
        say("anvil: " + event.getOutput() + ", cost " + event.getCost() + " levels, right: " + rightStack);
    }

    private void equip(String slot, ItemStack stack) {
        if (slot.startsWith("curio:")) {
            IItemHandlerModifiable stacks = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(slot.substring(6))
                .orElseThrow(() -> new Usage("no curio slot " + slot.substring(6))).getStacks();
            stacks.setStackInSlot(0, stack);
        } else {
            EquipmentSlot target = switch (slot) {
                case "head" -> EquipmentSlot.HEAD;
                case "chest" -> EquipmentSlot.CHEST;
                case "legs" -> EquipmentSlot.LEGS;
                case "feet" -> EquipmentSlot.FEET;
                default -> throw new Usage("equip <head|chest|legs|feet|curio:<slot>> <item|none>");
            };
            player.setItemSlot(target, stack);
        }
        say("equip " + slot + ": " + stack);
    }

    private void key(String name, boolean shift, boolean ctrl) {
        KeyMapping key = KEYS.stream().filter(k -> k.getName().toLowerCase().contains(name.toLowerCase())).findFirst()
            .orElseThrow(() -> new Usage("no key mapping " + name + "; mappings: " + KEYS.stream().map(KeyMapping::getName).toList()));
        Screen.setModifiers(shift, ctrl);
        key.press();
        say("key " + key.getName() + (shift ? " +shift" : ctrl ? " +ctrl" : ""));
    }

    private void printPlayer() {
        Inventory inventory = player.getInventory();
        say("player " + player.getName().getString() + " at " + player.getX() + " " + player.getY() + " " + player.getZ() + (player.isCreative() ? " creative" : ""));
        say("health " + player.getHealth() + "/" + player.getMaxHealth() + " air " + player.getAirSupply() + "/" + player.getMaxAirSupply());
        for (MobEffectInstance effect : player.getActiveEffects()) say("effect: " + effect);
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            say("armour " + slot.name().toLowerCase() + ": " + player.getItemBySlot(slot));
        }
        CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getCurios().forEach((id, handler) -> {
            for (int i = 0; i < handler.getStacks().getSlots(); i++) say("curio " + id + ": " + handler.getStacks().getStackInSlot(i));
        }));
        say("hand " + inventory.selected + ": " + player.getMainHandItem() + ", offhand: " + player.getItemInHand(InteractionHand.OFF_HAND));
        for (int i = 0; i < inventory.items.size(); i++) if (!inventory.items.get(i).isEmpty()) say("slot " + i + ": " + inventory.items.get(i));
        if (player.containerMenu != null) say("menu: " + BuiltInRegistries.MENU.getKey(player.containerMenu.getType()));
        server.getAdvancements().getAllAdvancements().stream().filter(done -> player.getAdvancements().getOrStartProgress(done).isDone())
            .map(done -> done.id().toString()).sorted().forEach(id -> say("advancement done: " + id));
        say("weather: rain " + level.isRaining() + ", thunder " + level.isThundering());
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ItemEntity item && item.isAlive() && item.distanceToSqr(player.position()) <= 16 * 16)
                say("item entity at " + item.getX() + " " + item.getY() + " " + item.getZ() + ": " + item.getItem());
        }
    }

    // ---- small helpers

    /** A new player at the world spawn (taking over from a dead one, if given) that the server, network and client use. */
    private BlockPos spawnPlayer(ServerPlayer dead) {
        player = new ServerPlayer(server, level, "Dev");
        if (dead != null) player.restoreFrom(dead, false);
        // The world spawn is always used in this stub; the game respawns a player at a set bed or
        // anchor point and posts PlayerEvent.PlayerRespawnEvent.
        BlockPos spawn = level.getSharedSpawnPos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        level.addFreshEntity(player);
        server.getPlayerList().placeNewPlayer(player);
        PacketDistributor.connectedPlayer = player;
        client.player = player;
        return spawn;
    }

    private AbstractContainerMenu menu() {
        if (player.containerMenu == null) throw new Usage("no menu is open");
        return player.containerMenu;
    }

    private Screen screen() {
        if (client.screen == null) throw new Usage("no screen is open");
        return client.screen;
    }

    private static BlockHitResult hit(BlockPos pos, Direction face) {
        return new BlockHitResult(new Vec3(pos.getX() + 0.5 + 0.5 * face.getStepX(), pos.getY() + 0.5 + 0.5 * face.getStepY(),
            pos.getZ() + 0.5 + 0.5 * face.getStepZ()), face, pos, false);
    }

    private void say(String line) { out.append(line).append('\n'); }

    private static String str(BlockPos pos) { return pos.getX() + " " + pos.getY() + " " + pos.getZ(); }

    private static String arg(String[] a, int i) {
        if (i >= a.length) throw new Usage("missing argument " + i + " of " + a[0] + "; " + HELP);
        return a[i];
    }

    private static BlockPos pos(String[] a, int i) { return new BlockPos(integer(arg(a, i)), integer(arg(a, i + 1)), integer(arg(a, i + 2))); }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Usage("not a whole number: " + text);
        }
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new Usage("not a number: " + text);
        }
    }

    private static Direction direction(String name) {
        Direction direction = Direction.byName(name);
        if (direction == null || direction.getStepY() != 0) throw new Usage("not a horizontal direction: " + name);
        return direction;
    }

    private static Item item(String name) { return BuiltInRegistries.ITEM.get(id(BuiltInRegistries.ITEM, name)); }

    private static Block block(String name) { return BuiltInRegistries.BLOCK.get(id(BuiltInRegistries.BLOCK, name)); }

    /** A block state as /setblock reads it: {@code name} or {@code name[property=value,...]}. */
    private static BlockState blockState(String text) {
        int open = text.indexOf('[');
        BlockState state = block(open < 0 ? text : text.substring(0, open)).defaultBlockState();
        if (open < 0) return state;
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] kv = pair.split("=", 2);
            Property<?> property = state.getBlock().getStateDefinition().getProperty(kv[0].strip());
            if (property == null || kv.length < 2) throw new Usage("no property " + pair + " on " + state.getBlock());
            state = withValue(state, property, kv[1].strip());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getPossibleValues().stream().filter(v -> property.getName(v).equals(value)).findFirst()
            .orElseThrow(() -> new Usage(property + " has no value " + value)));
    }

    /** namespace:path as given; a bare path names the mod's entry, else the game's. */
    private static ResourceLocation id(Registry<?> registry, String name) {
        ResourceLocation id = name.contains(":") ? ResourceLocation.tryParse(name)
            : registry.containsKey(ResourceLocation.fromNamespaceAndPath(modId, name)) ? ResourceLocation.fromNamespaceAndPath(modId, name)
            : ResourceLocation.withDefaultNamespace(name);
        if (id == null || !registry.containsKey(id)) throw new Usage("unknown " + registry.key().location().getPath() + " " + name);
        return id;
    }

    /** A mistake in a command: printed as one "error:" line, the game goes on. */
    private static final class Usage extends RuntimeException {
        Usage(String message) { super(message); }
    }
}
