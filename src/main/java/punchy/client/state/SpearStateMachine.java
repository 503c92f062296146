package punchy.client.state;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;

/**
 * Spear charge: while the player holds use with a spear, plays its {@code spear_charge} animation.
 */
public class SpearStateMachine extends HeldUseStateMachine {
    private static final TagKey<Item> SPEARS =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "spears"));

    public SpearStateMachine() {
        super("spear_charge", AnimationIntentCoordinator.Source.TWO_HANDED_USE);
    }

    /** Whether the stack is a spear (item tag {@code minecraft:spears}). */
    public static boolean isSpearStack(ItemStack stack) {
        return stack.is(SPEARS);
    }

    @Override
    boolean isUseStack(ItemStack stack) {
        return isSpearStack(stack);
    }
}
