package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Plays the one-shot "inspect" clip for the held item when the inspect key is pressed, and stops it when
 * the player switches to another item.
 */
public class InspectStateMachine {
    private final MachineClip clip = new MachineClip("inspect", false);
    private ItemStack inspected = ItemStack.EMPTY;

    public void tick(Minecraft client) {
        ItemStack held = client.player.getMainHandItem();
        if (InspectActionTracker.consume()) {
            inspected = held.copy();
            clip.trigger();
        }
        clip.update(client, ItemStack.isSameItem(inspected, held));
    }
}
