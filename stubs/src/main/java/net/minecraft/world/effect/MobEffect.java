// Stand-in for Minecraft 26.1 (net.minecraft.world.effect.MobEffect): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.effect;

/** A status effect type. */
public class MobEffect {
}
