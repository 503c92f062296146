// Stand-in for Minecraft 26.1 (net.minecraft.world.inventory.ContainerInput): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.inventory;

/** The kind of a click on a container slot. */
public enum ContainerInput {
    PICKUP, QUICK_MOVE, THROW, QUICK_CRAFT
}
