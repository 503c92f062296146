// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.item.ItemModelResolver): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Fills an item's render state. The stand-in bakes no models: one layer without quads. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext, Level level,
            LivingEntity owner, int seed) {
        state.clear();
        if (!stack.isEmpty()) {
            state.setDisplayContext(displayContext);
            state.newLayer();
        }
    }
}
