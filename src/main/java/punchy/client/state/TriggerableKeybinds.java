/*
 * register creates four key mappings with no default key under one category. reload rebuilds the
 * entry list from the tuning config, keeping non-null entries whose trimmed type equals
 * "triggerable" in any case, in config order. Each tick drains every click of each key; a key
 * whose index has no entry is drained and ignored, and several clicks in one tick leave only the
 * last recorded entry pending. Until reload runs, the list is empty and presses do nothing.
 */
package punchy.client.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/** The triggerable animation keys (unbound at first): key N plays the N-th tuning entry of type "triggerable". */
public final class TriggerableKeybinds {
    private static final int KEY_COUNT = 4;
    private static final KeyMapping[] KEYS = new KeyMapping[KEY_COUNT];
    private static List<PunchyTuningConfig.CustomAnimationEntry> entries = List.of();

    private TriggerableKeybinds() {
    }

    public static void register() {
        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("punchy", "triggerable_animations"));
        for (int i = 0; i < KEY_COUNT; i++) {
            KEYS[i] = Services.CLIENT.registerKeyMapping(
                    new KeyMapping("key.punchy.triggerable_" + (i + 1), GLFW.GLFW_KEY_UNKNOWN, category));
        }
    }

    public static void tick() {
        for (int i = 0; i < KEY_COUNT; i++) {
            while (KEYS[i].consumeClick()) {
                if (i < entries.size()) {
                    TriggerableActionTracker.record(entries.get(i));
                }
            }
        }
    }

    public static void reload() {
        List<PunchyTuningConfig.CustomAnimationEntry> found = new ArrayList<>();
        for (PunchyTuningConfig.CustomAnimationEntry entry : PunchyTuningConfig.getCustomAnimationEntries(true)) {
            if (entry != null && entry.type != null && "triggerable".equalsIgnoreCase(entry.type.trim())) {
                found.add(entry);
            }
        }
        entries = found;
    }
}
