package punchy.client.tuning;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

import punchy.client.config.PunchyConfigScreen;
import punchy.client.input.AnimationKeybinds;
import punchy.platform.Services;

/**
 * A key (O) opens Punchy's settings screen ({@link PunchyConfigScreen}).
 */
public final class TuningKeybinds {
    private static KeyMapping openSettings;

    private TuningKeybinds() {
    }

    /** Registers the key and its tick handler once; later calls do nothing. */
    public static void register() {
        if (openSettings != null) {
            return;
        }
        openSettings = Services.CLIENT.registerKeyMapping(
                new KeyMapping("key.punchy.settings", GLFW.GLFW_KEY_O, AnimationKeybinds.CATEGORY));
        Services.CLIENT.registerClientTickEnd(client -> {
            while (openSettings.consumeClick()) {
                client.setScreen(new PunchyConfigScreen(client.screen));
            }
        });
    }
}
