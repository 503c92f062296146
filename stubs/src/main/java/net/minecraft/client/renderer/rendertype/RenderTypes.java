// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.rendertype.RenderTypes): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** The render types the host uses. */
public final class RenderTypes {
    public static RenderType entityTranslucent(Identifier texture) {
        return new RenderType("entity_translucent", texture);
    }

    public static RenderType entitySolid(Identifier texture) {
        return new RenderType("entity_solid", texture);
    }
}
