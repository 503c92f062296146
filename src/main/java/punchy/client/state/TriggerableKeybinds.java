package punchy.client.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/**
 * The keys of the triggerable animations: key N plays the N-th tuning entry of type "triggerable" (its
 * {@code animation} or {@code name} clip).
 * The keys start unbound; the player binds them in the controls screen.
 */
public final class TriggerableKeybinds {
    private static final int KEY_COUNT = 4;
    private static final KeyMapping[] KEYS = new KeyMapping[KEY_COUNT];
    private static List<PunchyTuningConfig.CustomAnimationEntry> entries = List.of();

    private TriggerableKeybinds() {
    }

    /** Registers the key mappings once; later calls do nothing. */
    public static void register() {
        if (KEYS[0] != null) {
            return;
        }
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("punchy", "triggerable_animations"));
        for (int i = 0; i < KEY_COUNT; i++) {
            KEYS[i] = Services.CLIENT.registerKeyMapping(
                    new KeyMapping("key.punchy.triggerable_" + (i + 1), GLFW.GLFW_KEY_UNKNOWN, category));
        }
    }

    /** Records a press of a key that has an entry. Runs every client tick, also without a player. */
    public static void tick() {
        register();
        for (int i = 0; i < KEY_COUNT; i++) {
            while (KEYS[i].consumeClick()) {
                if (i < entries.size()) {
                    TriggerableActionTracker.record(entries.get(i));
                }
            }
        }
    }

    /** Reads the entries of type "triggerable" again after the tuning config was reloaded. */
    public static void reload() {
        register();
        List<PunchyTuningConfig.CustomAnimationEntry> found = new ArrayList<>();
        for (PunchyTuningConfig.CustomAnimationEntry entry : PunchyTuningConfig.getCustomAnimationEntries(true)) {
            if (entry != null && entry.type != null && "triggerable".equalsIgnoreCase(entry.type.trim())) {
                found.add(entry);
            }
        }
        entries = found;
    }
}
