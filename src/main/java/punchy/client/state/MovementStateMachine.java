/*
 * A singleton that, once per tick, decays its impulse curves and eases a horizontal offset toward
 * the player's velocity expressed relative to their yaw. It sets jump, landing and shield-hit
 * impulses from changes in ground contact, hurt time and shield damage. For each arm it steps a
 * locomotion influence down while the main pose handler's clip owns that arm and back up
 * otherwise, keeping the previous value for interpolation. triggerActionAnimation sets an arm's
 * decaying action curve plus a kick that consumeActionAnimKick hands out once.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import punchy.client.PunchyClient;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;

/**
 * Procedural movement curves worked out each tick from the player's motion, read by the item and arm physics.
 */
public final class MovementStateMachine {
    private static final MovementStateMachine INSTANCE = new MovementStateMachine();
    private static final float OFFSET_SMOOTHING = 0.35f;
    /**
     * Impulses are multiplied by 0.75 each tick: 1.0 falls to 0.75, 0.56, 0.42 and reaches about
     * 0.1 after eight ticks.
     */
    private static final float CURVE_DECAY = 0.75f;
    /**
     * Influence moves by 0.25 per tick, so a full swing between 1 and 0 takes four ticks.
     */
    private static final float INFLUENCE_STEP = 0.25f;
    private static final double JUMP_VELOCITY = 0.08D;
    private static final float LANDING_VELOCITY_FULL = 0.8f;

    private float offsetX;
    private float offsetZ;
    private float jumpValue;
    private float impactValue;
    private float shieldImpactValue;
    private final float[] actionAnimValue = new float[2];
    private final float[] actionAnimKick = new float[2];
    private final float[] influence = {1.0f, 1.0f};
    private final float[] prevInfluence = {1.0f, 1.0f};
    private float walkAndSprintScale = 1.0f;
    private boolean wasOnGround = true;
    private double lastVelY;
    private int lastHurtTime;
    private int lastShieldDamage;

    private MovementStateMachine() {
    }

    public static MovementStateMachine get() {
        return INSTANCE;
    }

    public void tick(Minecraft client) {
        jumpValue *= CURVE_DECAY;
        impactValue *= CURVE_DECAY;
        shieldImpactValue *= CURVE_DECAY;
        for (int i = 0; i < 2; i++) {
            actionAnimValue[i] *= CURVE_DECAY;
        }
        LocalPlayer player = client.player;
        Vec3 velocity = player.getDeltaMovement();
        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        float sin = Mth.sin(yaw);
        float cos = Mth.cos(yaw);
        // Velocity is projected onto the look direction (-sin, cos) for forward and onto (-cos,
        // -sin) for sideways to the right.
        float forward = (float) (velocity.x * -sin + velocity.z * cos);
        float right = (float) (velocity.x * -cos + velocity.z * -sin);
        // Moves 35% of the way toward the target each tick: heading for 0.2 from 0 gives 0.07,
        // then about 0.116.
        offsetX += (right - offsetX) * OFFSET_SMOOTHING;
        offsetZ += (forward - offsetZ) * OFFSET_SMOOTHING;

        boolean onGround = player.onGround();
        // A jump counts only when ground contact is lost while rising faster than 0.08 per tick,
        // so walking off an edge does not.
        if (wasOnGround && !onGround && velocity.y > JUMP_VELOCITY) {
            jumpValue = 1.0f;
        } else if (!wasOnGround && onGround) {
            // Landing strength uses last tick's fall speed: -0.4 gives 0.5, and -0.8 or faster
            // gives 1.0; a stronger still-decaying impact is kept.
            impactValue = Math.max(impactValue, Mth.clamp((float) -lastVelY / LANDING_VELOCITY_FULL, 0.0f, 1.0f));
        }
        wasOnGround = onGround;
        lastVelY = velocity.y;

        // A hit taken on a raised shield: the player is hurt or the shield loses durability while blocking.
        int shieldDamage = player.isBlocking() ? player.getUseItem().getDamageValue() : 0;
        if (player.isBlocking() && (player.hurtTime > lastHurtTime || shieldDamage > lastShieldDamage)) {
            shieldImpactValue = 1.0f;
        }
        lastHurtTime = player.hurtTime;
        lastShieldDamage = shieldDamage;

        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        for (HumanoidArm arm : HumanoidArm.values()) {
            int i = arm.ordinal();
            // A stopped handler counts as owning neither arm, so both influences climb back toward
            // 1.
            boolean owned = pose.isPlaying() && pose.isCurrentClipOwnedBy(pose.getCurrentClip(), arm);
            prevInfluence[i] = influence[i];
            influence[i] = Mth.clamp(influence[i] + (owned ? -INFLUENCE_STEP : INFLUENCE_STEP), 0.0f, 1.0f);
        }
        walkAndSprintScale = PunchyClient.getKeyframeLocomotionStateMachine().getProceduralWeight(1.0f);
    }

    /** Weight (0..1) of keyframe locomotion on an arm; lowered while an animation owns that arm. */
    public float getMovementInfluence(float partialTicks, HumanoidArm arm) {
        int i = arm.ordinal();
        return Mth.lerp(partialTicks, prevInfluence[i], influence[i]);
    }

    public float getRemainingProceduralForceScale() {
        return 1.0f;
    }

    /** Scale of the walk and sprint sway; keyframe locomotion takes over the share it covers. */
    public float getWalkAndSprintForceScale() {
        return walkAndSprintScale;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetZ() {
        return offsetZ;
    }

    public float getJumpValue() {
        return jumpValue;
    }

    public float getImpactValue() {
        return impactValue;
    }

    public float getShieldImpactValue() {
        return shieldImpactValue;
    }

    public float getActionAnimValue(HumanoidArm arm) {
        return actionAnimValue[arm.ordinal()];
    }

    /**
     * Returns the kick and zeroes it, so each trigger delivers its kick once while the action
     * value keeps decaying.
     */
    public float consumeActionAnimKick(HumanoidArm arm) {
        float kick = actionAnimKick[arm.ordinal()];
        actionAnimKick[arm.ordinal()] = 0.0f;
        return kick;
    }

    public void triggerActionAnimation(HumanoidArm arm) {
        actionAnimValue[arm.ordinal()] = 1.0f;
        actionAnimKick[arm.ordinal()] = 1.0f;
    }
}
