// Stand-in launcher for the Fabric loader: boots the stand-in client and plays scripts, not Fabric code.
package standin.launch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.block.Blocks;

/**
 * The stand-in game for one JVM: loader state, the mods' client entrypoints, resources (the stand-in's own
 * "vanilla" pack, each mod's class path root under its mod id, then each pack folder as "file/&lt;name&gt;"), a
 * flat world with the player, and a game loop of 20 ticks a second with no waiting. Each tick renders one frame
 * (partial tick 1.0) and prints what changed. Used by {@link Main} and by tests.
 */
public final class StandInGame {
    private static StandInGame instance;
    private static Consumer<String> echoNext = line -> { };

    private final List<String> output = new ArrayList<>();
    private final Map<KeyMapping, Integer> releases = new HashMap<>();
    private final Minecraft minecraft;
    private final Script script = new Script(this);
    private final View view = new View();
    private List<Path> packDirs;
    private final Consumer<String> echo = echoNext;
    private int ticks;
    int mouseX = -1;
    int mouseY = -1;

    private StandInGame(List<Path> packDirs) {
        if (!Agent.isBooted()) {
            throw new IllegalStateException("Start the JVM with -javaagent:<punchy-host-standin jar> so that the mixins apply");
        }
        this.packDirs = packDirs;
        Path gameDir = gameDirectory();
        FabricLoader loader = FabricLoader.getInstance();
        loader.setGameDir(gameDir);
        loader.addMod("minecraft", "Minecraft");
        for (ModJson mod : ModJson.all()) {
            loader.addMod(mod.id(), mod.name());
        }
        minecraft = new Minecraft(gameDir.toFile());
        print("[standin] game folder " + gameDir);
        for (ModJson mod : ModJson.all()) {
            for (String entrypoint : mod.clientEntrypoints()) {
                runEntrypoint(mod, entrypoint);
            }
        }
        reloadResources();
        newWorld();
    }

    /** Boots the game once per JVM (entrypoints, first reload, world); a different pack list reloads resources. */
    public static synchronized StandInGame boot(Path... packDirs) {
        List<Path> packs = List.of(packDirs);
        if (instance == null) {
            instance = new StandInGame(packs);
        } else if (!instance.packDirs.equals(packs)) {
            instance.packDirs = packs;
            instance.reloadResources();
        }
        return instance;
    }

    /** Runs script lines (a line may hold several, separated by newlines). */
    public void run(String... scriptLines) {
        for (String text : scriptLines) {
            for (String line : text.split("\n")) {
                script.execute(line);
            }
        }
    }

    /** Every line printed so far (or since clearOutput). */
    public List<String> output() {
        return List.copyOf(output);
    }

    public void clearOutput() {
        output.clear();
    }

    public Minecraft minecraft() {
        return minecraft;
    }

    /** Also hands every printed line to {@code echo}, for the game booted next. */
    static void echoNext(Consumer<String> echo) {
        echoNext = echo;
    }

    void print(String line) {
        output.add(line);
        echo.accept(line);
    }

    private static Path gameDirectory() {
        String configured = System.getProperty("standin.gameDir");
        try {
            Path dir = configured != null ? Path.of(configured) : Files.createTempDirectory("standin-game");
            Files.createDirectories(dir.resolve("config"));
            return dir.toAbsolutePath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void runEntrypoint(ModJson mod, String className) {
        Class<?> type;
        try {
            type = Class.forName(className);
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            print("[standin] client entrypoint " + className + " of mod " + mod.id() + " is not in the build: skipped (" + e + ")");
            return;
        }
        try {
            ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start client entrypoint " + className, e);
        }
        checkMixins();
    }

    /** Rebuilds the resource manager and runs the built-in, then the mods' reload listeners. */
    void reloadResources() {
        List<PackResources> packs = new ArrayList<>();
        packs.add(PathPackResources.forCodeSource("vanilla", Minecraft.class));
        for (ModJson mod : ModJson.all()) {
            packs.add(new PathPackResources(mod.id(), root(mod)));
        }
        for (Path dir : packDirs) {
            packs.add(new PathPackResources("file/" + dir.getFileName(), dir.toAbsolutePath()));
        }
        List<String> ids = packs.stream().map(PackResources::packId).toList();
        minecraft.setResources(new MultiPackResourceManager(packs), new PackRepository(ids));
        print("[standin] resources reloaded: " + String.join(", ", ids));
        for (SimpleSynchronousResourceReloadListener listener : ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).listeners()) {
            listener.onResourceManagerReload(minecraft.getResourceManager());
        }
        checkMixins();
    }

    /** The folder or jar root that holds the mod's fabric.mod.json. */
    static Path root(ModJson mod) {
        try {
            if ("jar".equals(mod.source().getProtocol())) {
                String jar = mod.source().getPath().substring("file:".length(), mod.source().getPath().indexOf("!/"));
                return FileSystems.newFileSystem(Path.of(jar)).getPath("/");
            }
            return Path.of(mod.source().toURI()).getParent();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh world: grass from -16 to 16 at y -1, the player standing at 0.5 0 0.5 looking south, survival, no screen. */
    void newWorld() {
        minecraft.setScreen(null);
        KeyMapping.releaseAll();
        releases.clear();
        ClientLevel level = new ClientLevel();
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                level.setBlock(new BlockPos(x, -1, z), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
        }
        LocalPlayer player = new LocalPlayer(level);
        player.input = new KeyboardInput(minecraft.options);
        player.setPos(0.5, 0.0, 0.5);
        level.addEntity(player);
        minecraft.level = level;
        minecraft.player = player;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft);
        minecraft.hitResult = null;
        view.reset();
        frame();
    }

    /** Holds a key for a number of ticks (0: until released). */
    void hold(KeyMapping key, int forTicks) {
        key.setDown(true);
        if (forTicks > 0) {
            releases.put(key, forTicks);
        } else {
            releases.remove(key);
        }
    }

    void release(KeyMapping key) {
        key.setDown(false);
        releases.remove(key);
    }

    /** One game tick, then a frame. */
    void tick() {
        ticks++;
        minecraft.tick();
        releases.replaceAll((key, left) -> left - 1);
        releases.entrySet().removeIf(e -> {
            if (e.getValue() <= 0) {
                e.getKey().setDown(false);
                return true;
            }
            return false;
        });
        frame();
    }

    /** Renders a frame and prints what changed. */
    void frame() {
        view.observe(ticks, minecraft, minecraft.gameRenderer.render(1.0F, mouseX, mouseY), this::print);
        checkMixins();
    }

    private static void checkMixins() {
        List<String> failures = Agent.failures();
        if (!failures.isEmpty()) {
            throw new IllegalStateException("Mixin failed: " + String.join("; ", failures));
        }
    }
}
