/*
 * Mixin accessor that reads one render layer's private fields: foil type, item transform, tint
 * layers, particle material, extents supplier and the block-light flag. Mixin generates the getter
 * bodies, and the punchy$ prefix keeps them apart from the target class's own members.
 */
package punchy.mixin.client.accessor;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.function.Supplier;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.sprite.Material;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ItemStackRenderState.LayerRenderState.class)
public interface ItemStackRenderStateLayerAccessor {
    @Accessor("foilType")
    ItemStackRenderState.FoilType punchy$getFoilType();

    @Accessor("itemTransform")
    ItemTransform punchy$getItemTransform();

    @Accessor("tintLayers")
    IntList punchy$getTintLayers();

    @Accessor("particleMaterial")
    Material.Baked punchy$getParticleMaterial();

    @Accessor("extents")
    Supplier<Vector3fc[]> punchy$getExtents();

    @Accessor("usesBlockLight")
    boolean punchy$usesBlockLight();
}
