// Stand-in for Minecraft 26.1 (net.minecraft.world.level.material.FluidState): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block: its type and whether it is a source. */
public record FluidState(Fluid getType, boolean isSource) {
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, false);

    public boolean is(TagKey<Fluid> tag) {
        return getType.builtInRegistryHolder().is(tag);
    }

    public boolean is(Fluid fluid) {
        return getType == fluid;
    }

    public boolean isEmpty() {
        return getType == Fluids.EMPTY;
    }
}
