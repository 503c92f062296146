// Stand-in for Minecraft 26.1 (net.minecraft.world.item.ShieldItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

/** A shield: raised to block while held. */
public class ShieldItem extends Item {
    public ShieldItem(Properties properties) {
        super(properties.use(ItemUseAnimation.BLOCK, 72000));
    }
}
