package punchy.client.tuning;

import org.lwjgl.glfw.GLFW;

import punchy.client.input.AnimationKeybinds;

/**
 * A key (unbound at first) opens the Mix Packs screen.
 */
public final class MixPackKeybinds {
    private MixPackKeybinds() {
    }

    public static void register() {
        AnimationKeybinds.bind("key.punchy.mix_packs", GLFW.GLFW_KEY_UNKNOWN,
                client -> client.setScreen(new MixThePacksScreen(client.screen)));
    }
}
