// Stand-in for Minecraft 26.1 (net.minecraft.world.level.biome.Biome): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level.biome;

/** A biome (data-driven in the game; the stand-in keeps whether it rains). */
public record Biome(boolean hasPrecipitation) {
}
