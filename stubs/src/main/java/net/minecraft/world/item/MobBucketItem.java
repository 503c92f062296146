// Stand-in for Minecraft 26.1 (net.minecraft.world.item.MobBucketItem): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluids;

/** A water bucket holding a creature, released with the water. */
public class MobBucketItem extends BucketItem {
    public MobBucketItem(Properties properties) {
        super(Fluids.WATER, properties);
    }
}
