/*
 * Shield variant of the held-use machine: holds the "use_shield" pose under the sustained-use
 * source while the item being used is a shield.
 */
package punchy.client.state;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

import punchy.client.animation.AnimationIntentCoordinator;

public class ShieldStateMachine extends HeldUseStateMachine {
    public ShieldStateMachine() {
        super("use_shield", AnimationIntentCoordinator.Source.SUSTAINED_USE);
    }

    @Override
    boolean isUseStack(ItemStack stack) {
        return stack.getItem() instanceof ShieldItem;
    }
}
