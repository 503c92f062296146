package punchy.client.input;

import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

import punchy.client.state.InspectActionTracker;
import punchy.client.state.TriggerableKeybinds;
import punchy.platform.Services;

/** The animation keys: inspect (R) and the triggerable animation keys. */
public final class AnimationKeybinds {
    public static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("punchy", "general"));

    private AnimationKeybinds() {
    }

    public static void register() {
        bind("key.punchy.inspect", GLFW.GLFW_KEY_R, client -> InspectActionTracker.request());
        TriggerableKeybinds.register();
    }

    /** Registers a key of Punchy's category and runs onPress at the end of the client tick for each press. */
    public static void bind(String name, int key, Consumer<Minecraft> onPress) {
        KeyMapping mapping = Services.CLIENT.registerKeyMapping(new KeyMapping(name, key, CATEGORY));
        Services.CLIENT.registerClientTickEnd(client -> {
            while (mapping.consumeClick()) {
                onPress.accept(client);
            }
        });
    }
}
