// Stand-in for Minecraft 26.1 (net.minecraft.world.level.material.Fluids): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level.material;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;

/** The fluids. */
public final class Fluids {
    /**
     * No flowing variants are registered, unlike the game, which also has flowing water and
     * flowing lava.
     */
    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");
    public static final Fluid LAVA = register("lava");

    static {
        BuiltInRegistries.FLUID.bindTag(FluidTags.WATER, List.of(WATER));
        BuiltInRegistries.FLUID.bindTag(FluidTags.LAVA, List.of(LAVA));
    }

    private static Fluid register(String name) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(name), new Fluid());
    }
}
