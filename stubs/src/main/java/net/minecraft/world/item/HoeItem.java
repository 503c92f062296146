// Stand-in for Minecraft 26.1 (net.minecraft.world.item.HoeItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A hoe: tills grass, dirt and paths into farmland when the block above is free. */
public class HoeItem extends Item {
    private static final Set<Block> TILLABLES = Set.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.DIRT_PATH);

    public HoeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!TILLABLES.contains(context.getLevel().getBlockState(context.getClickedPos()).getBlock())
                || context.getClickedFace() == Direction.DOWN
                || !context.getLevel().getBlockState(context.getClickedPos().above()).isAir()) {
            return InteractionResult.PASS;
        }
        context.getLevel().setBlockAndUpdate(context.getClickedPos(), Blocks.FARMLAND.defaultBlockState());
        return InteractionResult.SUCCESS;
    }
}
