package punchy.client.tuning;

import org.lwjgl.glfw.GLFW;

import punchy.client.input.AnimationKeybinds;

/**
 * F9 opens the hand-tuning workbench, which closes itself on F9.
 */
public final class TuningEditorKeybinds {
    private TuningEditorKeybinds() {
    }

    public static void register() {
        AnimationKeybinds.bind("key.punchy.tuning_editor", GLFW.GLFW_KEY_F9,
                client -> client.setScreen(new TuningWorkbenchScreen()));
    }
}
