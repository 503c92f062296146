// Stand-in for Minecraft 26.1 (net.minecraft.world.item.enchantment.Enchantment): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item.enchantment;

/** An enchantment definition (data-driven in the game; the stand-in keeps only its id, in the registry). */
public record Enchantment() {
}
