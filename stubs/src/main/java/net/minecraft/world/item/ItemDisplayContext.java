// Stand-in for Minecraft 26.1 (net.minecraft.world.item.ItemDisplayContext): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

/** Where an item is being displayed. */
public enum ItemDisplayContext {
    NONE, FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND;

    public boolean leftHand() {
        return this == FIRST_PERSON_LEFT_HAND;
    }
}
