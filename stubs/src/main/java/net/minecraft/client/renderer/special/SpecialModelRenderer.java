// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.special.SpecialModelRenderer): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;

/** Draws an item layer in code instead of from quads. */
public interface SpecialModelRenderer<T> {
    void submit(T argument, ItemDisplayContext displayContext, PoseStack poseStack, SubmitNodeCollector collector,
            int packedLight, int packedOverlay, boolean hasFoil, int outlineColor);
}
