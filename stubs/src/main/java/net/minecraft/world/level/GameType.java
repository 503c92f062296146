// Stand-in for Minecraft 26.1 (net.minecraft.world.level.GameType): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level;

/** Game mode. */
public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public boolean isCreative() {
        return this == CREATIVE;
    }
}
