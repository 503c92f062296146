/*
 * Spear variant of the held-use machine: while a stack in the minecraft:spears item tag is being
 * used, it holds the "spear_charge" pose under the two-handed use source. isSpearStack offers the
 * same tag test as a public static check.
 */
package punchy.client.state;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;

public class SpearStateMachine extends HeldUseStateMachine {
    private static final TagKey<Item> SPEARS =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "spears"));

    public SpearStateMachine() {
        super("spear_charge", AnimationIntentCoordinator.Source.TWO_HANDED_USE);
    }

    public static boolean isSpearStack(ItemStack stack) {
        return stack.is(SPEARS);
    }

    @Override
    boolean isUseStack(ItemStack stack) {
        return isSpearStack(stack);
    }
}
