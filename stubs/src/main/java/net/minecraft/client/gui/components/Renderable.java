// Stand-in for Minecraft 26.1 (net.minecraft.client.gui.components.Renderable): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Something drawn each GUI frame. */
@FunctionalInterface
public interface Renderable {
    void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);
}
