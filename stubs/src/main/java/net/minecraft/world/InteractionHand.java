// Stand-in for Minecraft 26.1 (net.minecraft.world.InteractionHand): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world;

/** Main or off hand. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
