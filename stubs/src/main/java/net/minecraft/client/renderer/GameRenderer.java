// Stand-in for Minecraft 26.1 (net.minecraft.client.renderer.GameRenderer): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;

/** A frame: what the player looks at, the first-person hands (submitted to the node storage) and the open screen. */
public class GameRenderer {
    public final ItemInHandRenderer itemInHandRenderer;
    private final Minecraft minecraft;
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final Matrix4fStack modelViewStack = new Matrix4fStack(16);
    private final CameraRenderState cameraState = new CameraRenderState();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft);
    }

    public SubmitNodeStorage getSubmitNodeStorage() {
        return submitNodeStorage;
    }

    public void tick() {
        itemInHandRenderer.tick();
    }

    /** Sets minecraft.hitResult: the block within 4.5 blocks, or a nearer entity within 3 blocks, along the view. */
    public void pick(float partialTick) {
        LocalPlayer player = minecraft.player;
        // The reach here comes from two fixed constants, while vanilla reads the player's block
        // and entity interaction range attributes, so effects that change reach do nothing in this
        // stub.
        HitResult hit = player.pick(Player.BLOCK_INTERACTION_RANGE, partialTick, false);
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 end = eye.add(player.getViewVector(partialTick).scale(Player.ENTITY_INTERACTION_RANGE));
        double best = Math.min(hit.getLocation().distanceToSqr(eye), Player.ENTITY_INTERACTION_RANGE * Player.ENTITY_INTERACTION_RANGE);
        // Every entity except the player and its vehicle is tested against its plain bounding box.
        // Vanilla also drops spectators and entities that are not pickable, and it widens each box
        // by the entity's pick radius; this stub does neither.
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == player || entity == player.getVehicle()) {
                continue;
            }
            Vec3 at = clip(entity.getBoundingBox(), eye, end);
            if (at != null && at.distanceToSqr(eye) < best) {
                best = at.distanceToSqr(eye);
                hit = new EntityHitResult(entity, at);
            }
        }
        minecraft.hitResult = hit;
    }

    /** Where the segment from-to first enters the box, or null. */
    private static Vec3 clip(AABB box, Vec3 from, Vec3 to) {
        double t0 = 0.0;
        double t1 = 1.0;
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-9) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            double a = (min[axis] - start[axis]) / delta[axis];
            double b = (max[axis] - start[axis]) / delta[axis];
            t0 = Math.max(t0, Math.min(a, b));
            t1 = Math.min(t1, Math.max(a, b));
            if (t0 > t1) {
                return null;
            }
        }
        return from.add(delta[0] * t0, delta[1] * t0, delta[2] * t0);
    }

    /** Draws one frame: the hands into the node storage (cleared first), then the screen into the returned GUI frame. */
    public GuiGraphicsExtractor render(float partialTick, int mouseX, int mouseY) {
        submitNodeStorage.endFrame();
        if (minecraft.player != null) {
            renderItemInHand(cameraState, partialTick, new Matrix4f());
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        if (minecraft.screen != null) {
            minecraft.screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        return graphics;
    }

    private void renderItemInHand(CameraRenderState camera, float partialTick, Matrix4fc projection) {
        PoseStack poseStack = new PoseStack();
        modelViewStack.pushMatrix();
        modelViewStack.mul(projection);
        LocalPlayer player = minecraft.player;
        if (minecraft.options.getCameraType().isFirstPerson() && !player.isSleeping() && !minecraft.options.hideGui
                && minecraft.gameMode.getPlayerMode() != GameType.SPECTATOR) {
            itemInHandRenderer.renderHandsWithItems(partialTick, poseStack, submitNodeStorage, player,
                    minecraft.getEntityRenderDispatcher().getPackedLightCoords(player, partialTick));
        }
        modelViewStack.popMatrix();
    }
}
