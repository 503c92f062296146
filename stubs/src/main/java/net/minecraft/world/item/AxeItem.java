// Stand-in for Minecraft 26.1 (net.minecraft.world.item.AxeItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** An axe: strips logs. */
public class AxeItem extends Item {
    private static final Map<Block, Block> STRIPPABLES = Map.of(Blocks.OAK_LOG, Blocks.STRIPPED_OAK_LOG);

    public AxeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockState state = context.getLevel().getBlockState(context.getClickedPos());
        Block stripped = STRIPPABLES.get(state.getBlock());
        if (stripped == null) {
            return InteractionResult.PASS;
        }
        context.getLevel().setBlockAndUpdate(context.getClickedPos(),
                stripped.defaultBlockState().setValue(BlockStateProperties.AXIS, state.getValue(BlockStateProperties.AXIS)));
        return InteractionResult.SUCCESS;
    }
}
