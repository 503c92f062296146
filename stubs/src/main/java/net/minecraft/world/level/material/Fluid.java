// Stand-in for Minecraft 26.1 (net.minecraft.world.level.material.Fluid): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

/** A fluid type. */
public class Fluid {
    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.FLUID.getKey(this));
    }
}
