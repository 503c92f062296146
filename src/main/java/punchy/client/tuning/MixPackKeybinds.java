package punchy.client.tuning;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

import punchy.client.input.AnimationKeybinds;
import punchy.platform.Services;

/**
 * A key (unbound at first) opens the Mix Packs screen ({@link MixThePacksScreen}).
 */
public final class MixPackKeybinds {
    private static KeyMapping openMixPacks;

    private MixPackKeybinds() {
    }

    /** Registers the key and its tick handler once; later calls do nothing. */
    public static void register() {
        if (openMixPacks != null) {
            return;
        }
        openMixPacks = Services.CLIENT.registerKeyMapping(
                new KeyMapping("key.punchy.mix_packs", GLFW.GLFW_KEY_UNKNOWN, AnimationKeybinds.CATEGORY));
        Services.CLIENT.registerClientTickEnd(client -> {
            while (openMixPacks.consumeClick()) {
                client.setScreen(new MixThePacksScreen(client.screen));
            }
        });
    }
}
