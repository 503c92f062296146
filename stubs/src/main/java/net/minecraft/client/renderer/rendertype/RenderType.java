// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.rendertype.RenderType): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** How geometry is drawn: a pipeline name and its texture. */
public record RenderType(String name, Identifier texture) {
}
