// Stand-in for Minecraft 26.1 (net.minecraft.world.item.MaceItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

/** A mace (attack-only). */
public class MaceItem extends Item {
    public MaceItem(Properties properties) {
        super(properties);
    }
}
