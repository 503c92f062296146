// Stand-in for Minecraft 26.1 (net.minecraft.world.Container): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Numbered item slots. */
public interface Container {
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);
}
