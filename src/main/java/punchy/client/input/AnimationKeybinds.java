package punchy.client.input;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

import punchy.client.state.InspectActionTracker;
import punchy.platform.Services;

/**
 * The animation keys: the inspect key (R) plays the held item's "inspect" clip.
 */
public final class AnimationKeybinds {
    /** The controls-screen category of Punchy's keys. */
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("punchy", "general"));

    private static KeyMapping inspect;

    private AnimationKeybinds() {
    }

    /** Registers the inspect key and its tick handler once; later calls do nothing. */
    public static void register() {
        if (inspect != null) {
            return;
        }
        inspect = Services.CLIENT.registerKeyMapping(new KeyMapping("key.punchy.inspect", GLFW.GLFW_KEY_R, CATEGORY));
        Services.CLIENT.registerClientTickEnd(client -> {
            while (inspect.consumeClick()) {
                InspectActionTracker.request();
            }
        });
    }
}
