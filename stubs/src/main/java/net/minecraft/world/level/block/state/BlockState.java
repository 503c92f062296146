// Stand-in for Minecraft 26.1 (net.minecraft.world.level.block.state.BlockState): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** A block with values for its properties. Equal when block and values are equal. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return block.builtInRegistryHolder().is(tag);
    }

    public boolean isAir() {
        return block.isAirBlock();
    }

    /** True when the block has a collision box (entities cannot pass it). */
    public boolean blocksMotion() {
        return block.hasCollision();
    }

    public boolean isSolid() {
        return block.hasCollision();
    }

    public boolean canBeReplaced() {
        return block.isReplaceableBlock();
    }

    public float getDestroySpeed() {
        return block.getDestroyTime();
    }

    /** Fraction of the block broken per tick by the player: tool speed / hardness / 30 (100 without the right tool). */
    public float getDestroyProgress(Player player, Level level, BlockPos pos) {
        float hardness = getDestroySpeed();
        if (hardness < 0.0F) {
            return 0.0F;
        }
        if (hardness == 0.0F) {
            return 1.0F;
        }
        boolean harvest = !block.requiresCorrectToolForDrops() || player.getMainHandItem().isCorrectToolForDrops(this);
        return player.getDestroySpeed(this) / hardness / (harvest ? 30.0F : 100.0F);
    }

    /** Right-click on the block with no item interaction. */
    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public FluidState getFluidState() {
        return block.getFluidState(this);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        }
        // Each call builds a new state object. The game keeps one shared instance per combination
        // of values, so here states must be compared with equals, not with ==.
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && block == s.block && values.equals(s.values);
    }

    @Override
    public int hashCode() {
        return 31 * block.hashCode() + values.hashCode();
    }

    @Override
    public String toString() {
        String base = "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}";
        return values.isEmpty() ? base : base + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + e.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }
}
