/*
 * Binds O by default to open Punchy's settings screen, passing the current screen as the one to
 * return to.
 */
package punchy.client.tuning;

import org.lwjgl.glfw.GLFW;

import punchy.client.config.PunchyConfigScreen;
import punchy.client.input.AnimationKeybinds;

/**
 * A key (O) opens Punchy's settings screen.
 */
public final class TuningKeybinds {
    private TuningKeybinds() {
    }

    public static void register() {
        AnimationKeybinds.bind("key.punchy.settings", GLFW.GLFW_KEY_O,
                client -> client.setScreen(new PunchyConfigScreen(client.screen)));
    }
}
