// Stand-in launcher for the Fabric loader: the script language shared by Main and tests, not Fabric code.
package standin.launch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * Runs one script line. Plain text, one command a line, {@code #} starts a comment; the commands are in {@link #HELP}
 * (Main prints them when started without a script).
 */
final class Script {
    static final String HELP = """
            tick [N]                          advance N ticks (default 1)
            wait <seconds>                    let real time pass (the mod times a few things, such as a delayed screen, by the clock)
            give main|off <item> [count] [name=<text>] [damage=<n>] [enchant=<id>:<lvl>,...] [charged=<item>]
            hotbar <0-8> <item> [count] [...]  put an item in a hotbar slot;  slot <0-8>  select it
            press <key> [ticks]               hold a key for N ticks (default 1); with a screen open: a key event to it
            hold <key> / release <key>        key down until released
              keys: attack use drop jump sneak sprint forward back left right inventory, any key mapping name,
                    escape enter tab backspace f1..f12 or a GLFW key code
            block <x> <y> <z> <id> [prop=val ...]   place a block (minecraft:air removes)
            entity boat|horse <x> <y> <z>     spawn an entity
            aim block <x> <y> <z> | aim entity boat|horse | aim none   turn to look at it (none: straight up)
            look <yaw> <pitch> / tp <x> <y> <z>
            state water|underwater|dry|fire [s]|extinguish|ladder|crawl|stand|boat|horse|dismount|sleep|wake
                  |fall <blocks>|elytra|health <n>|food <n>|effect <id> [s]
            weather clear|rain|thunder / time <ticks> / gamemode survival|creative|spectator / camera first|third
            open inventory | open <Screen class, simple or full name>   (a constructor (Screen parent) gets the open screen)
                                              a container: block 0 0 2 minecraft:chest, aim block 0 0 2, press use
            click <label> | click <x> <y> [right] [shift] | click slot <n> [right] [shift]
            drag <slot> <slot> ... [right]    press on the first slot, drag over the others, release
            slider <label> <0..1>             drag a slider to a value
            type <text>                       type into the focused field
            reload                            reload resources;  reset  fresh world and player
            """;

    private final StandInGame game;

    Script(StandInGame game) {
        this.game = game;
    }

    void execute(String raw) {
        String line = raw.contains("#") ? raw.substring(0, raw.indexOf('#')) : raw;
        line = line.strip();
        if (line.isEmpty()) {
            return;
        }
        game.print("> " + line);
        String[] a = line.split("\\s+");
        try {
            run(a, line);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Script line \"" + line + "\": " + e.getMessage(), e);
        }
    }

    private Minecraft mc() {
        return game.minecraft();
    }

    private LocalPlayer player() {
        return mc().player;
    }

    private void run(String[] a, String line) {
        switch (a[0]) {
            case "tick" -> {
                int n = a.length > 1 ? Integer.parseInt(a[1]) : 1;
                for (int i = 0; i < n; i++) {
                    game.tick();
                }
            }
            case "wait" -> {
                try {
                    // Unlike the running game, which keeps ticking 20 times a second, this sleeps
                    // on the calling thread without running any ticks or frames, so only
                    // clock-based timers move forward.
                    Thread.sleep((long) (Double.parseDouble(a[1]) * 1000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "give" -> player().setItemInHand(hand(a[1]), stack(a, 2));
            case "hotbar" -> player().getInventory().setItem(Integer.parseInt(a[1]), stack(a, 2));
            case "slot" -> player().getInventory().setSelectedSlot(Integer.parseInt(a[1]));
            case "press" -> press(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
            case "hold" -> press(a[1], 0);
            case "release" -> game.release(mapping(a[1]));
            case "block" -> mc().level.setBlock(pos(a, 1), blockState(a), 3);
            case "entity" -> spawn(a[1], new Vec3(d(a[2]), d(a[3]), d(a[4])));
            case "aim" -> aim(a);
            case "look" -> look(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
            case "tp" -> player().setPos(d(a[1]), d(a[2]), d(a[3]));
            case "state" -> state(a);
            case "weather" -> {
                mc().level.setRaining(!a[1].equals("clear"));
                mc().level.setThundering(a[1].equals("thunder"));
            }
            case "time" -> mc().level.setOverworldClockTime(Long.parseLong(a[1]));
            case "gamemode" -> mc().gameMode.setLocalMode(GameType.valueOf(a[1].toUpperCase(Locale.ROOT)));
            case "camera" -> mc().options.setCameraType(a[1].equals("first") ? CameraType.FIRST_PERSON : CameraType.THIRD_PERSON_BACK);
            case "open" -> open(line.substring(line.indexOf(' ') + 1).strip());
            case "click" -> click(a);
            case "drag" -> drag(a);
            case "slider" -> slider(line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' ')).strip(), Double.parseDouble(a[a.length - 1]));
            case "type" -> screen().charTyped(line.substring(line.indexOf(' ') + 1));
            case "reload" -> game.reloadResources();
            case "reset" -> game.newWorld();
            default -> throw new IllegalArgumentException("unknown command; commands:\n" + HELP);
        }
        if (!a[0].equals("tick")) {
            // Every command except tick renders one frame afterwards. In the real game, frames
            // render continuously, not once per input.
            game.frame();
        }
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static InteractionHand hand(String s) {
        return switch (s) {
            case "main" -> InteractionHand.MAIN_HAND;
            case "off" -> InteractionHand.OFF_HAND;
            default -> throw new IllegalArgumentException("hand is main or off, not " + s);
        };
    }

    private static Item item(String id) {
        Identifier key = Identifier.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(key)) {
            throw new IllegalArgumentException("no item " + key);
        }
        return BuiltInRegistries.ITEM.getValue(key);
    }

    /** item [count] [component=value ...] starting at a[from]. */
    private static ItemStack stack(String[] a, int from) {
        Item item = item(a[from]);
        int next = from + 1;
        int count = 1;
        if (next < a.length && a[next].matches("\\d+")) {
            count = Integer.parseInt(a[next++]);
        }
        ItemStack stack = new ItemStack(item, count);
        for (int i = next; i < a.length; i++) {
            String key = a[i].substring(0, a[i].indexOf('='));
            String value = a[i].substring(a[i].indexOf('=') + 1);
            switch (key) {
                case "name" -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(value.replace('_', ' ')));
                case "damage" -> stack.set(DataComponents.DAMAGE, Integer.parseInt(value));
                case "enchant" -> {
                    Map<ResourceKey<Enchantment>, Integer> levels = new LinkedHashMap<>();
                    for (String entry : value.split(",")) {
                        int colon = entry.lastIndexOf(':');
                        levels.put(ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse(entry.substring(0, colon))),
                                Integer.parseInt(entry.substring(colon + 1)));
                    }
                    stack.set(DataComponents.ENCHANTMENTS, new ItemEnchantments(levels));
                }
                case "charged" -> stack.set(DataComponents.CHARGED_PROJECTILES, ChargedProjectiles.of(new ItemStack(item(value))));
                default -> throw new IllegalArgumentException("unknown component " + key + " (name, damage, enchant, charged)");
            }
        }
        return stack;
    }

    private static BlockState blockState(String[] a) {
        Identifier id = Identifier.parse(a[4]);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new IllegalArgumentException("no block " + id);
        }
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        for (int i = 5; i < a.length; i++) {
            String name = a[i].substring(0, a[i].indexOf('='));
            String value = a[i].substring(a[i].indexOf('=') + 1);
            Property<?> property = state.getProperties().stream().filter(p -> p.getName().equals(name)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(id + " has no property " + name));
            state = with(state, property, value);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return state.setValue(property, property.getValue(value)
                .orElseThrow(() -> new IllegalArgumentException(property.getName() + " cannot be " + value)));
    }

    private Entity spawn(String type, Vec3 at) {
        Entity entity = switch (type) {
            case "boat" -> new Boat(mc().level);
            case "horse" -> new Horse(mc().level);
            default -> throw new IllegalArgumentException("entity is boat or horse, not " + type);
        };
        entity.setPos(at);
        mc().level.addEntity(entity);
        return entity;
    }

    private void aim(String[] a) {
        switch (a[1]) {
            case "block" -> lookAt(pos(a, 2).getCenter());
            case "entity" -> {
                Class<?> type = switch (a[2]) {
                    case "boat" -> Boat.class;
                    case "horse" -> Horse.class;
                    default -> throw new IllegalArgumentException("entity is boat or horse, not " + a[2]);
                };
                Vec3 eye = player().getEyePosition();
                List<Entity> found = new ArrayList<>();
                mc().level.entitiesForRendering().forEach(e -> {
                    if (type.isInstance(e)) {
                        found.add(e);
                    }
                });
                Entity target = found.stream().min(Comparator.comparingDouble(e -> e.position().distanceToSqr(eye)))
                        .orElseThrow(() -> new IllegalArgumentException("no " + a[2] + " in the world (spawn one with: entity)"));
                lookAt(target.getBoundingBox().getCenter());
            }
            case "none" -> look(player().getYRot(), -90.0F);
            default -> throw new IllegalArgumentException("aim block|entity|none");
        }
    }

    private void lookAt(Vec3 target) {
        Vec3 d = target.subtract(player().getEyePosition());
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance()));
        look(yaw, pitch);
    }

    private void look(float yaw, float pitch) {
        LocalPlayer p = player();
        p.setYRot(yaw);
        p.setXRot(pitch);
        p.yRotO = yaw;
        p.xRotO = pitch;
        // Setting both the current and previous rotation removes interpolation. The pick runs at
        // once, so the hit result updates before the next tick rather than on it.
        mc().gameRenderer.pick(1.0F);
    }

    private void state(String[] a) {
        LocalPlayer p = player();
        BlockPos feet = p.blockPosition();
        switch (a[1]) {
            case "water" -> mc().level.setBlock(feet, Blocks.WATER.defaultBlockState(), 3);
            case "underwater" -> {
                mc().level.setBlock(feet, Blocks.WATER.defaultBlockState(), 3);
                mc().level.setBlock(feet.above(), Blocks.WATER.defaultBlockState(), 3);
            }
            case "dry" -> {
                for (BlockPos pos : List.of(feet, feet.above())) {
                    if (mc().level.getBlockState(pos).is(Blocks.WATER)) {
                        mc().level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
            case "fire" -> p.igniteForSeconds(a.length > 2 ? Float.parseFloat(a[2]) : 8.0F);
            case "extinguish" -> p.clearFire();
            case "ladder" -> mc().level.setBlock(feet, Blocks.LADDER.defaultBlockState(), 3);
            case "crawl" -> mc().level.setBlock(feet.above(), Blocks.STONE.defaultBlockState(), 3);
            case "stand" -> mc().level.setBlock(feet.above(), Blocks.AIR.defaultBlockState(), 3);
            case "boat", "horse" -> p.startRiding(spawn(a[1], p.position()));
            case "dismount" -> p.stopRiding();
            case "sleep" -> p.startSleeping(feet);
            case "wake" -> p.stopSleeping();
            case "fall" -> {
                p.setPos(p.getX(), p.getY() + Double.parseDouble(a[2]), p.getZ());
                p.resetFallDistance();
            }
            case "elytra" -> p.startFallFlying();
            case "health" -> p.setHealth(Float.parseFloat(a[2]));
            case "food" -> p.getFoodData().setFoodLevel(Integer.parseInt(a[2]));
            case "effect" -> p.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(a[2]))
                    .orElseThrow(() -> new IllegalArgumentException("no effect " + a[2])),
                    a.length > 3 ? (int) (Float.parseFloat(a[3]) * 20) : MobEffectInstance.INFINITE_DURATION));
            default -> throw new IllegalArgumentException("unknown state " + a[1]);
        }
    }

    // --- keys

    private static final Map<String, Integer> KEY_CODES = Map.ofEntries(
            Map.entry("escape", 256), Map.entry("enter", 257), Map.entry("tab", 258), Map.entry("backspace", 259),
            Map.entry("delete", 261), Map.entry("arrow_right", 262), Map.entry("arrow_left", 263),
            Map.entry("arrow_down", 264), Map.entry("arrow_up", 265));

    private KeyMapping mapping(String name) {
        Options o = mc().options;
        KeyMapping named = switch (name) {
            case "attack" -> o.keyAttack;
            case "use" -> o.keyUse;
            case "drop" -> o.keyDrop;
            case "jump" -> o.keyJump;
            case "sneak" -> o.keyShift;
            case "sprint" -> o.keySprint;
            case "forward" -> o.keyUp;
            case "back" -> o.keyDown;
            case "left" -> o.keyLeft;
            case "right" -> o.keyRight;
            case "inventory" -> o.keyInventory;
            default -> KeyMapping.get(name);
        };
        if (named != null) {
            return named;
        }
        int code = keyCode(name);
        return KeyMapping.all().stream().filter(k -> k.getDefaultKey() == code).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no key mapping " + name));
    }

    private static int keyCode(String name) {
        if (name.matches("-?\\d+")) {
            return Integer.parseInt(name);
        }
        if (name.matches("f([1-9]|1[0-2])")) {
            return 289 + Integer.parseInt(name.substring(1));
        }
        Integer code = KEY_CODES.get(name);
        if (code == null) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        return code;
    }

    private void press(String name, int ticks) {
        Screen screen = mc().screen;
        if (screen != null) {
            int code;
            try {
                code = keyCode(name);
            } catch (IllegalArgumentException e) {
                code = mapping(name).getDefaultKey();
            }
            // With a screen open, one keyPressed reaches the screen and the tick count is ignored.
            // The real keyboard handler later sends a keyReleased when the key comes up; this
            // sends none, and no key mapping goes down.
            screen.keyPressed(new KeyEvent(code));
            return;
        }
        // With no screen, the mapping is only set down and released after the given number of
        // ticks. The real game also queues a click for the mapping, which this does not do.
        game.hold(mapping(name), ticks);
    }

    // --- screens

    private Screen screen() {
        if (mc().screen == null) {
            throw new IllegalArgumentException("no screen is open");
        }
        return mc().screen;
    }

    private void open(String name) {
        if (name.equals("inventory")) {
            mc().setScreen(mc().gameMode.hasInfiniteItems() ? new CreativeModeInventoryScreen(player()) : new InventoryScreen(player()));
            return;
        }
        Class<?> type = findClass(name);
        if (!Screen.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException(type.getName() + " is not a Screen");
        }
        try {
            for (Constructor<?> c : type.getDeclaredConstructors()) {
                if (Arrays.equals(c.getParameterTypes(), new Class<?>[] {Screen.class})) {
                    c.setAccessible(true);
                    mc().setScreen((Screen) c.newInstance(mc().screen));
                    return;
                }
            }
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            mc().setScreen((Screen) c.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot open " + type.getName() + ": " + e, e);
        }
    }

    /** A class by full name, or by simple name: searched in the mods' roots, then the class path entries. */
    private static Class<?> findClass(String name) {
        try {
            if (name.contains(".")) {
                return Class.forName(name);
            }
            List<Path> roots = new ArrayList<>();
            ModJson.all().forEach(mod -> roots.add(StandInGame.root(mod)));
            for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
                Path path = Path.of(entry);
                if (Files.isDirectory(path)) {
                    roots.add(path);
                } else if (entry.endsWith(".jar") && Files.isRegularFile(path)) {
                    roots.add(FileSystems.newFileSystem(path).getPath("/"));
                }
            }
            for (Path root : roots) {
                try (Stream<Path> files = Files.walk(root)) {
                    String hit = files.map(f -> root.relativize(f).toString().replace(f.getFileSystem().getSeparator(), "/"))
                            .filter(f -> f.equals(name + ".class") || f.endsWith("/" + name + ".class")).findFirst().orElse(null);
                    if (hit != null) {
                        return Class.forName(hit.substring(0, hit.length() - ".class".length()).replace('/', '.'));
                    }
                }
            }
            throw new IllegalArgumentException("no class " + name + " on the class path");
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no class " + name, e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private AbstractWidget widget(String label) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : screen().children()) {
            if (child instanceof AbstractWidget w) {
                widgets.add(w);
            }
        }
        return widgets.stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .or(() -> widgets.stream().filter(w -> w.getMessage().getString().toLowerCase(Locale.ROOT)
                        .contains(label.toLowerCase(Locale.ROOT))).findFirst())
                .orElseThrow(() -> new IllegalArgumentException("no widget \"" + label + "\"; widgets: "
                        + widgets.stream().map(w -> "\"" + w.getMessage().getString() + "\"").toList()));
    }

    private void mouse(String action, double x, double y, int button, boolean shift) {
        game.mouseX = (int) x;
        game.mouseY = (int) y;
        // The modifier value 1 is the GLFW shift bit, which is the only modifier this ever sets.
        // The real mouse handler passes all held modifier bits.
        MouseButtonEvent event = new MouseButtonEvent(x, y, button, shift ? 1 : 0);
        Screen screen = screen();
        switch (action) {
            // The double-click flag is always false here. The real mouse handler sets it when two
            // presses come close together in time, so a script cannot produce a double click.
            case "press" -> screen.mouseClicked(event, false);
            // The drag deltas are always zero. The real mouse handler passes how far the cursor
            // moved since the last event, so any screen that acts on the delta instead of the
            // position sees no movement.
            case "drag" -> screen.mouseDragged(event, 0.0, 0.0);
            // A release is sent straight after the press, with no cursor-move events in between.
            // The real game reports movement as the cursor travels.
            default -> screen.mouseReleased(event);
        }
    }

    private void click(String[] a) {
        List<String> words = new ArrayList<>(Arrays.asList(a).subList(1, a.length));
        int button = words.remove("right") ? 1 : 0;
        boolean shift = words.remove("shift");
        double x;
        double y;
        if (words.size() == 2 && words.get(0).equals("slot")) {
            double[] at = slotCenter(Integer.parseInt(words.get(1)));
            x = at[0];
            y = at[1];
        } else if (words.size() == 2 && words.get(0).matches("-?\\d+") && words.get(1).matches("-?\\d+")) {
            x = Double.parseDouble(words.get(0));
            y = Double.parseDouble(words.get(1));
        } else {
            AbstractWidget w = widget(String.join(" ", words));
            x = w.getX() + w.getWidth() / 2.0;
            y = w.getY() + w.getHeight() / 2.0;
        }
        mouse("press", x, y, button, shift);
        if (mc().screen != null) {
            mouse("release", x, y, button, shift);
        }
    }

    private double[] slotCenter(int index) {
        if (!(screen() instanceof AbstractContainerScreen<?> container)) {
            throw new IllegalArgumentException("the open screen has no slots");
        }
        Slot slot = container.getMenu().getSlot(index);
        return new double[] {container.getGuiLeft() + slot.x + 8, container.getGuiTop() + slot.y + 8};
    }

    private void drag(String[] a) {
        List<String> words = new ArrayList<>(Arrays.asList(a).subList(1, a.length));
        int button = words.remove("right") ? 1 : 0;
        double[] first = slotCenter(Integer.parseInt(words.get(0)));
        mouse("press", first[0], first[1], button, false);
        double[] at = first;
        for (String word : words) {
            at = slotCenter(Integer.parseInt(word));
            mouse("drag", at[0], at[1], button, false);
        }
        mouse("release", at[0], at[1], button, false);
    }

    private void slider(String label, double value) {
        AbstractWidget w = widget(label);
        if (!(w instanceof AbstractSliderButton slider)) {
            throw new IllegalArgumentException("\"" + label + "\" is not a slider");
        }
        double y = w.getY() + w.getHeight() / 2.0;
        double travel = w.getWidth() - 8;
        double from = w.getX() + 4 + slider.getValue() * travel;
        double to = w.getX() + 4 + Math.clamp(value, 0.0, 1.0) * travel;
        mouse("press", from, y, 0, false);
        mouse("drag", to, y, 0, false);
        mouse("release", to, y, 0, false);
    }
}
