// Stand-in for Minecraft 26.1 (net.minecraft.world.item.ItemUseAnimation): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

/** How an item is held while being used. */
public enum ItemUseAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, TRIDENT, CROSSBOW, TOOT_HORN, SPEAR
}
