package punchy.client.state;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyTuningConfig;

/**
 * Plays the clip of a pressed triggerable animation once when the held item fits the entry's items, if it lists any.
 */
public class TriggerableStateMachine {
    private final MachineClip clip = new MachineClip("triggerable", false);
    private PunchyTuningConfig.CustomAnimationEntry entry;

    public void tick(Minecraft client) {
        PunchyTuningConfig.CustomAnimationEntry pressed = TriggerableActionTracker.consume();
        if (pressed != null && (pressed.items == null || pressed.items.isEmpty()
                || CustomAnimationResolver.matchesItemList(client.player.getMainHandItem(), pressed.items))) {
            if (pressed != entry) {
                clip.stop();
                entry = pressed;
            }
            clip.trigger();
        }
        clip.update(client, entry != null, null, entry);
    }
}
