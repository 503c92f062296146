package punchy.client.tuning;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

import punchy.client.input.AnimationKeybinds;
import punchy.platform.Services;

/**
 * F9 opens the hand-tuning workbench ({@link TuningWorkbenchScreen}, which closes itself on F9).
 */
public final class TuningEditorKeybinds {
    private static KeyMapping openEditor;

    private TuningEditorKeybinds() {
    }

    /** Registers the key and its tick handler once; later calls do nothing. */
    public static void register() {
        if (openEditor != null) {
            return;
        }
        openEditor = Services.CLIENT.registerKeyMapping(
                new KeyMapping("key.punchy.tuning_editor", GLFW.GLFW_KEY_F9, AnimationKeybinds.CATEGORY));
        Services.CLIENT.registerClientTickEnd(client -> {
            while (openEditor.consumeClick()) {
                client.setScreen(new TuningWorkbenchScreen());
            }
        });
    }
}
