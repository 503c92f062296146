// Stand-in for Minecraft 26.1 (net.minecraft.core.registries.BuiltInRegistries): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** The static registries; each fills itself from its constants class on first read. */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, () -> init(Blocks.class));
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, () -> init(Items.class));
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID, () -> init(Fluids.class));
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>(Registries.MOB_EFFECT, () -> init(MobEffects.class));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE =
            new Registry<>(Registries.DATA_COMPONENT_TYPE, () -> init(DataComponents.class));

    /**
     * Class.forName with initialize set to true runs the constants class's static initializer.
     * This stub fills each registry lazily on first read, unlike the game, where a bootstrap step
     * fills and freezes the built-in registries up front.
     */
    private static void init(Class<?> constants) {
        try {
            Class.forName(constants.getName(), true, constants.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
