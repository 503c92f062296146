// Stand-in for Minecraft 26.1 (net.minecraft.world.item.ShovelItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A shovel: flattens grass and dirt into a path when the block above is free. */
public class ShovelItem extends Item {
    private static final Map<Block, Block> FLATTENABLES = Map.of(Blocks.GRASS_BLOCK, Blocks.DIRT_PATH, Blocks.DIRT, Blocks.DIRT_PATH);

    public ShovelItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Block path = FLATTENABLES.get(context.getLevel().getBlockState(context.getClickedPos()).getBlock());
        if (path == null || context.getClickedFace() == Direction.DOWN
                || !context.getLevel().getBlockState(context.getClickedPos().above()).isAir()) {
            return InteractionResult.PASS;
        }
        context.getLevel().setBlockAndUpdate(context.getClickedPos(), path.defaultBlockState());
        return InteractionResult.SUCCESS;
    }
}
