// Stand-in for Minecraft 26.1 (net.minecraft.world.item.BucketItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** A bucket: an empty one scoops a source block, a full one pours its fluid where the player looks. */
public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        BlockHitResult hit = getPlayerPOVHitResult(level, player,
                content == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE);
        if (hit.getType() != HitResult.Type.BLOCK) {
            return InteractionResult.PASS;
        }
        BlockPos pos = hit.getBlockPos();
        if (content == Fluids.EMPTY) {
            FluidState fluid = level.getFluidState(pos);
            Item filled = fluid.is(Fluids.WATER) ? Items.WATER_BUCKET : fluid.is(Fluids.LAVA) ? Items.LAVA_BUCKET : null;
            if (filled == null || !fluid.isSource()) {
                return InteractionResult.FAIL;
            }
            level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            player.setItemInHand(hand, exchange(stack, player, new ItemStack(filled)));
            return InteractionResult.SUCCESS;
        }
        BlockPos target = level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(hit.getDirection());
        if (!level.getBlockState(target).canBeReplaced()) {
            return InteractionResult.FAIL;
        }
        // Water is always placed here, while Minecraft makes water poured in an ultrawarm
        // dimension such as the Nether evaporate.
        level.setBlockAndUpdate(target, (content == Fluids.LAVA ? Blocks.LAVA : Blocks.WATER).defaultBlockState());
        player.setItemInHand(hand, exchange(stack, player, new ItemStack(Items.BUCKET)));
        return InteractionResult.SUCCESS;
    }

    /** The stack left in hand after trading one of this for the result (creative keeps the original). */
    private static ItemStack exchange(ItemStack stack, Player player, ItemStack result) {
        // Creative players get nothing added here, while Minecraft also puts the resulting bucket
        // into the inventory when it holds none already.
        if (player.getAbilities().instabuild) {
            return stack;
        }
        stack.shrink(1);
        if (stack.isEmpty()) {
            return result;
        }
        player.getInventory().add(result);
        return stack;
    }
}
