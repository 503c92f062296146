// Stand-in for Minecraft 26.1 (net.minecraft.world.item.BlockItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

/** An item that places its block against the clicked face. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = context.getClickedPos();
        if (!level.getBlockState(pos).canBeReplaced()) {
            pos = pos.relative(context.getClickedFace());
        }
        if (!level.getBlockState(pos).canBeReplaced()) {
            return InteractionResult.FAIL;
        }
        BlockState state = block.defaultBlockState();
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction face = context.getClickedFace();
            // A side click sets the facing to the clicked face here, while Minecraft blocks such
            // as furnaces face the player.
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                    face.getAxis() != Direction.Axis.Y ? face : player.getDirection().getOpposite());
        }
        // Only the placing player's box blocks placement here; Minecraft refuses where any
        // colliding entity stands.
        if (state.blocksMotion() && player.getBoundingBox().intersects(
                new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1))) {
            return InteractionResult.FAIL;
        }
        level.setBlockAndUpdate(pos, state);
        context.getItemInHand().consume(1, player);
        return InteractionResult.SUCCESS;
    }
}
