// Stand-in for Minecraft 26.1 (net.minecraft.world.entity.player.Input): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.entity.player;

/** The movement keys held this tick. */
public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift, boolean sprint) {
    public static final Input EMPTY = new Input(false, false, false, false, false, false, false);
}
