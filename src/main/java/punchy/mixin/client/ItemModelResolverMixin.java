/*
 * Runs after vanilla fills an item render state for a stack, for every display context and not
 * only hands. It works out which hand holds the stack from the context's side and the owner's main
 * arm, then passes the stack, the filled state, that hand and the context to
 * CreatureBucketAnimator.apply.
 */
package punchy.mixin.client;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.CreatureBucketAnimator;

/** Hands each freshly filled item render state to CreatureBucketAnimator. */
@Mixin(ItemModelResolver.class)
public class ItemModelResolverMixin {
    @Inject(method = "updateForTopItem", at = @At("TAIL"))
    private void punchy$animateCreatureBucket(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                              Level level, LivingEntity owner, int seed, CallbackInfo ci) {
        // Any context that is not a left-hand one, GUI and ground included, counts as the right
        // arm.
        HumanoidArm arm = displayContext.leftHand() ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        // With no owner the stack counts as main hand; a left-handed owner seen in a right-hand
        // context gives OFF_HAND.
        InteractionHand hand = owner != null && owner.getMainArm() != arm ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        CreatureBucketAnimator.apply(stack, state, hand, displayContext);
    }
}
