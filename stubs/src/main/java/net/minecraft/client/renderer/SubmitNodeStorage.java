// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.SubmitNodeStorage): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Keeps this frame's submissions in order. A model part is recorded with its pose fields and the matrix it is
 * drawn at (the pose stack after {@link ModelPart#translateAndRotate}); custom geometry is run against a vertex
 * counter. Nothing is drawn.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<Node> nodes = new ArrayList<>();

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int packedLight, int packedOverlay,
            TextureAtlasSprite sprite) {
        if (!part.visible) {
            return;
        }
        poseStack.pushPose();
        part.translateAndRotate(poseStack);
        nodes.add(new Node("model_part", part, part.storePose(), new Matrix4f(poseStack.last().pose()), 0, null));
        poseStack.popPose();
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int packedLight, int packedOverlay, int outlineColor,
            int[] tintLayers, List<BakedQuad> quads, RenderType renderType, ItemStackRenderState.FoilType foilType) {
        nodes.add(new Node("item", displayContext, null, new Matrix4f(poseStack.last().pose()), quads.size(), null));
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        VertexCounter counter = new VertexCounter();
        renderer.render(poseStack.last().copy(), counter);
        nodes.add(new Node("custom_geometry", renderType, null, new Matrix4f(poseStack.last().pose()), counter.vertices,
                counter.sum.div(Math.max(1, counter.vertices))));
    }

    /** Drops this frame's submissions. */
    public void endFrame() {
        nodes.clear();
    }

    /** Stand-in side: this frame's submissions in order. */
    public List<Node> nodes() {
        return List.copyOf(nodes);
    }

    /**
     * One submission: its kind ("model_part", "item", "custom_geometry"), what was submitted (the part, the item
     * display context or the render type), the part's pose fields, the matrix, a count (quads or vertices) and, for
     * custom geometry, the centre of its vertices.
     */
    public record Node(String kind, Object subject, PartPose partPose, Matrix4f pose, int count, Vector3f centre) {
    }

    private static final class VertexCounter implements VertexConsumer {
        private int vertices;
        private final Vector3f sum = new Vector3f();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            sum.add(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
