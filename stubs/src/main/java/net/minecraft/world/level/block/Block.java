// Stand-in for Minecraft 26.1 (net.minecraft.world.level.block.Block): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

/** A block type: collision, fluid, interaction flags and its default state. */
public class Block {
    private final Properties properties;
    private final BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this, properties.stateDefaults);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    public boolean hasCollision() {
        return properties.collides;
    }

    public boolean isReplaceableBlock() {
        return properties.replaceable;
    }

    public boolean isAirBlock() {
        return properties.air;
    }

    public float getDestroyTime() {
        return properties.destroyTime;
    }

    public boolean requiresCorrectToolForDrops() {
        return properties.requiresCorrectToolForDrops;
    }

    /** True when the block has a selection outline (everything but air and bare liquids). */
    public boolean hasOutline() {
        return !properties.air && properties.fluid == null;
    }

    /** True for blocks bone meal acts on (grass, saplings, crops). */
    public boolean isBonemealable() {
        return properties.bonemealable;
    }

    public Holder.Reference<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    public String getDescriptionId() {
        var id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** The fluid in a state: the block's own liquid, or water when waterlogged. */
    public FluidState getFluidState(BlockState state) {
        if (properties.fluid != null) {
            return new FluidState(properties.fluid, state.getValue(BlockStateProperties.LEVEL) == 0);
        }
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED)) {
            return new FluidState(Fluids.WATER, true);
        }
        return FluidState.EMPTY;
    }

    /** Right-click with an empty-handed interaction: blocks with a menu open it. */
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // No menu is opened: a block flagged opensMenu only reports SUCCESS, whereas the game's
        // chest block opens its container screen.
        return properties.opensMenu ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }

    /** Block settings. */
    public static class Properties {
        boolean collides = true;
        boolean replaceable;
        boolean air;
        boolean opensMenu;
        boolean bonemealable;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        net.minecraft.world.level.material.Fluid fluid;
        final Map<Property<?>, Comparable<?>> stateDefaults = new LinkedHashMap<>();

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollision() {
            collides = false;
            return this;
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }

        public Properties air() {
            air = true;
            return noCollision().replaceable();
        }

        public Properties liquid(net.minecraft.world.level.material.Fluid fluid) {
            this.fluid = fluid;
            return noCollision().replaceable().state(BlockStateProperties.LEVEL, 0);
        }

        /** Hardness: seconds-scale break time with bare hands is hardness x 1.5 (x 5 when a tool is needed). */
        public Properties strength(float destroyTime) {
            // Only the hardness is stored; the game's strength(float) also sets explosion
            // resistance to the same value.
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties opensMenu() {
            opensMenu = true;
            return this;
        }

        public Properties bonemealable() {
            bonemealable = true;
            return this;
        }

        public <T extends Comparable<T>> Properties state(Property<T> property, T defaultValue) {
            stateDefaults.put(property, defaultValue);
            return this;
        }
    }
}
