/*
 * Drives the mace fall pose: a downward tilt of the arm that holds a mace during a long enough
 * fall. tick runs once per client tick. It detects a fall and measures how far the player has
 * fallen plus how far the ground lies below. It then blends pitch toward either -50 or 0 degrees.
 * At render time, either applyTo overload interpolates between the last two ticked values using
 * the partial tick and rotates that arm's transform about X. One shared instance holds all this
 * state, so each render sees the latest tick's values.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import punchy.config.PunchyTuningConfig;

/**
 * Refined Mace visual state.
 * Tracks falling state and blends towards a -50 degree pitch while a long enough fall with a mace is in progress.
 */
public class MacePhysics {
    /**
     * The single instance shared by tick and both applyTo calls; separate instances would not
     * share the pitch history.
     */
    private static final MacePhysics INSTANCE = new MacePhysics();
    
    // State
    private float pitch = 0f;
    private float prevPitch = 0f;
    private float targetPitch = 0f;
    
    // Constants
    private static final float FALL_THRESHOLD = -0.15f;
    private static final float TARGET_PITCH_UP = -50.0f;
    private static final float BLEND_SPEED = 0.25f;
    private static final double MIN_FALL_DIST = 5.0;

    /**
     * NaN means no fall is in progress; the first falling tick replaces it with the player's Y.
     */
    private double fallStartY = Double.NaN;

    public static MacePhysics get() {
        return INSTANCE;
    }

    public void tick(LocalPlayer player) {
        // Saving the old pitch first gives applyTo a previous and current value to interpolate
        // between within one tick.
        prevPitch = pitch;
        
        if (player == null) {
            pitch = 0f;
            targetPitch = 0f;
            fallStartY = Double.NaN;
            return;
        }

        Vec3 velocity = player.getDeltaMovement();
        // Delta movement is in blocks per tick, so only a downward speed beyond 0.15 counts, and
        // only while airborne with gravity on.
        boolean falling = velocity.y < FALL_THRESHOLD && !player.onGround() && !player.isNoGravity();
        
        if (falling) {
            // Only the first falling tick records the start, so the start height stays fixed and
            // the fallen distance grows each tick.
            if (Double.isNaN(fallStartY)) fallStartY = player.getY();
        } else {
            fallStartY = Double.NaN;
        }

        double currentFallDist = Double.isNaN(fallStartY) ? 0.0 : (fallStartY - player.getY());
        double distToGround = getDistanceToGround(player);
        // Example: fallen 2 blocks with 4 more to the ground gives 6, which exceeds 5 and raises
        // the mace.
        double totalPotentialFall = currentFallDist + distToGround;

        boolean holdingMace = isHoldingMace(player);
        
        // Target the raised pitch if the potential fall distance is > 5.0
        if (holdingMace && falling && totalPotentialFall > MIN_FALL_DIST) {
            targetPitch = TARGET_PITCH_UP;
        } else {
            targetPitch = 0f;
        }

        // Each tick closes a quarter of the gap. Starting from 0 toward -50, pitch goes to -12.5,
        // then -21.875, and approaches -50 without jumping.
        pitch = Mth.lerp(BLEND_SPEED, pitch, targetPitch);
    }

    private double getDistanceToGround(LocalPlayer player) {
        Vec3 start = player.position();
        // Scan down up to 20 blocks
        Vec3 end = start.add(0, -20, 0);
        // Traces 20 blocks straight down against block collision shapes, ignoring fluids; a miss
        // counts as the full 20 blocks.
        BlockHitResult hit = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() == HitResult.Type.MISS) return 20.0;
        return start.y - hit.getLocation().y;
    }

    public void applyTo(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, float pt) {
        float p = Mth.lerp(pt, prevPitch, pitch);
        // Skips the rotation when there is no player or the tilt is under 0.01 degrees, so an idle
        // arm is left untouched.
        if (player == null || Math.abs(p) < 0.01f) return;

        if (!shouldApplyToArm(player, arm)) return;

        // Rotate around the X axis by the interpolated pitch
        poseStack.mulPose(Axis.XP.rotationDegrees(p));
    }

    /**
     * Applies the rotation directly to a Matrix4f.
     */
    public void applyTo(Matrix4f matrix, LocalPlayer player, HumanoidArm arm, float pt) {
        // Same interpolation as the PoseStack variant; the degrees become radians because JOML's
        // rotateX takes radians.
        float p = Mth.lerp(pt, prevPitch, pitch);
        if (player == null || Math.abs(p) < 0.01f) return;

        if (!shouldApplyToArm(player, arm)) return;

        // Rotate around the X axis by the interpolated pitch
        matrix.rotateX((float) Math.toRadians(p));
    }

    /**
     * Either hand sets the target pitch, while shouldApplyToArm limits the rotation to the arm
     * actually holding the mace.
     */
    private boolean isHoldingMace(LocalPlayer player) {
        return player.getMainHandItem().getItem() instanceof MaceItem || 
               player.getOffhandItem().getItem() instanceof MaceItem;
    }

    private boolean shouldApplyToArm(LocalPlayer player, HumanoidArm arm) {
        ItemStack stack = getStackForArm(player, arm);
        if (stack.isEmpty() || !(stack.getItem() instanceof MaceItem)) return false;
        // Even with a mace in hand, the config can turn the animation off for that particular
        // stack.
        return !PunchyTuningConfig.isMaceFallAnimationDisabledForStack(stack);
    }

    private ItemStack getStackForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) return ItemStack.EMPTY;
        boolean playerRight = player.getMainArm() == HumanoidArm.RIGHT;
        // Maps a screen side to a hand. For a left-handed player, the RIGHT arm gives false ==
        // false, so it is not the main arm and the off hand is used.
        boolean isMain = (arm == HumanoidArm.RIGHT) == playerRight;
        return player.getItemInHand(isMain ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
    }
}
