// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.item.ItemStackRenderState): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Vector3fc;

/** What an item stack looks like this frame: its layers, each quads or a special renderer. */
public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private int activeLayerCount;
    private LayerRenderState[] layers = {new LayerRenderState()};

    public void clear() {
        displayContext = ItemDisplayContext.NONE;
        for (int i = 0; i < activeLayerCount; i++) {
            layers[i].clear();
        }
        activeLayerCount = 0;
    }

    public void setDisplayContext(ItemDisplayContext displayContext) {
        this.displayContext = displayContext;
    }

    public LayerRenderState newLayer() {
        if (activeLayerCount >= layers.length) {
            int old = layers.length;
            layers = Arrays.copyOf(layers, old * 2);
            for (int i = old; i < layers.length; i++) {
                layers[i] = new LayerRenderState();
            }
        }
        return layers[activeLayerCount++];
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, int packedOverlay, int outlineColor) {
        for (int i = 0; i < activeLayerCount; i++) {
            layers[i].submit(poseStack, collector, packedLight, packedOverlay, outlineColor);
        }
    }

    /** The item's enchantment glint. */
    public enum FoilType {
        /**
         * Only NONE exists in this stub. Minecraft also has standard and special glints, so
         * special renderers here always get hasFoil false.
         */
        NONE
    }

    /** One layer: quads with their transform, tints and glint, or a special renderer with its argument. */
    public class LayerRenderState {
        private final List<BakedQuad> quads = new ArrayList<>();
        boolean usesBlockLight;
        private Material.Baked particleMaterial;
        private ItemTransform itemTransform = ItemTransform.NO_TRANSFORM;
        private FoilType foilType = FoilType.NONE;
        private final IntList tintLayers = new IntArrayList();
        private SpecialModelRenderer<Object> specialRenderer;
        private Object argumentForSpecialRendering;
        private Supplier<Vector3fc[]> extents = () -> new Vector3fc[0];

        public void clear() {
            quads.clear();
            usesBlockLight = false;
            particleMaterial = null;
            itemTransform = ItemTransform.NO_TRANSFORM;
            foilType = FoilType.NONE;
            tintLayers.clear();
            specialRenderer = null;
            argumentForSpecialRendering = null;
            extents = () -> new Vector3fc[0];
        }

        public void setUsesBlockLight(boolean usesBlockLight) {
            this.usesBlockLight = usesBlockLight;
        }

        public void setExtents(Supplier<Vector3fc[]> extents) {
            this.extents = extents;
        }

        public void setParticleMaterial(Material.Baked particleMaterial) {
            this.particleMaterial = particleMaterial;
        }

        public List<BakedQuad> prepareQuadList() {
            return quads;
        }

        public void setItemTransform(ItemTransform itemTransform) {
            this.itemTransform = itemTransform;
        }

        public void setFoilType(FoilType foilType) {
            this.foilType = foilType;
        }

        public IntList tintLayers() {
            return tintLayers;
        }

        @SuppressWarnings("unchecked")
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument) {
            this.specialRenderer = (SpecialModelRenderer<Object>) renderer;
            this.argumentForSpecialRendering = argument;
        }

        void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, int packedOverlay, int outlineColor) {
            // Unlike Minecraft, which applies the layer's item transform and shifts the model by
            // -0.5 on each axis before submitting, this stub submits at the unchanged pose.
            poseStack.pushPose();
            if (specialRenderer != null) {
                specialRenderer.submit(argumentForSpecialRendering, displayContext, poseStack, collector, packedLight, packedOverlay,
                        foilType != FoilType.NONE, outlineColor);
            } else {
                // Minecraft passes the layer's own render type here. This stub passes null, so
                // collectors see no render type for quad layers.
                collector.submitItem(poseStack, displayContext, packedLight, packedOverlay, outlineColor, tintLayers.toIntArray(),
                        quads, null, foilType);
            }
            poseStack.popPose();
        }
    }
}
