// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.entity.EntityRenderDispatcher): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.entity;

import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;

/** Entity rendering. The stand-in has no light engine: full sky light, and full block light while burning. */
public class EntityRenderDispatcher {
    public int getPackedLightCoords(Entity entity, float partialTick) {
        return LightCoordsUtil.pack(entity.isOnFire() ? 15 : 0, 15);
    }
}
