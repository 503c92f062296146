/*
 * On an inspect key press, copies the main-hand stack and triggers the one-shot "inspect" clip;
 * switching to a different item stops it and drops any pending start.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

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
