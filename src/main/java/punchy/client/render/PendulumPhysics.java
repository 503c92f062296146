/*
 * Simulates a damped spring pendulum that tilts held items in first-person rendering, with
 * separate state per arm and channel. updateFrame must run once per rendered frame: it samples
 * camera yaw and pitch deltas, walk animation, vertical velocity, ground contact and shader state
 * into the frame fields, then bumps frameId. computeAppliedMatrix steps each State at most once
 * per frameId and turns its interpolated angles into a rotation about a pivot, conjugated by the
 * current pose. applyTo multiplies that matrix onto a PoseStack and records it for
 * getLastAppliedMatrix. setHeldItem drops the default-channel state when the held item changes, so
 * the next computation starts it fresh.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.state.MovementStateMachine;
import punchy.compat.IrisShaderPackCompat;

public class PendulumPhysics {

    /**
     * The single shared instance returned by get(); every caller shares its frame sample, states
     * map and held-item memory.
     */
    private static final PendulumPhysics INSTANCE = new PendulumPhysics();

    // Default values, can be overridden per item
    public static float PENDULUM_LIMIT_DEG = 55.0f;
    /**
     * Each of these defaults is read again by resolveSettings on every computation, so assigning
     * one at runtime takes effect on the next frame. Force is multiplied by 20 to give the camera
     * inertia in State.update.
     */
    public static float PENDULUM_FORCE = 0.75f;
    /**
     * Speed only enters as the divisor of the 2.2 damping term, floored at 0.001; with 16 that
     * term is 2.2 / 16 = 0.1375 per second.
     */
    public static float PENDULUM_SPEED = 16.0f;
    public static float PENDULUM_CAMERA_SENS = 0.3f;
    /**
     * Spring stiffness pulling angleX toward the target pitch and angleZ toward zero at 0.6 of the
     * strength; its square root also adds damping, 0.45 * sqrt(25) = 2.25.
     */
    public static float PENDULUM_GRAVITY = 25.0f;
    /**
     * Multiplies the walk, jump, impact and shield forces, and zero switches them off. Its
     * absolute value, floored at 0.55, weights the vertical shift of the rest pitch.
     */
    public static float PENDULUM_MOTION_SENS = 0.2f;

    /**
     * NaN means no previous sample, so the first updateFrame after construction or reset produces
     * zero yaw and pitch deltas.
     */
    private float lastYaw = Float.NaN;
    private float lastPitch = Float.NaN;
    /**
     * Timestamp of the previous updateFrame call, used to derive the frame's dt in seconds.
     */
    private long lastUpdateTime = System.nanoTime();

    /**
     * The frame* fields are the per-frame snapshot written by updateFrame and read by every State
     * step in that frame, so all arms and channels integrate the same inputs.
     */
    private float frameDt;
    private float frameYawDelta;
    private float framePitchDelta;
    private float framePitch;
    private float frameWalkSpeed;
    private float frameWalkPos;
    private float frameVelY;
    private boolean frameOnGround;
    private boolean frameShaderActive;
    /**
     * False until the first complete updateFrame and again after reset; computeAppliedMatrix
     * returns null while it is false.
     */
    private boolean frameValid;
    /**
     * Incremented once per updateFrame. States compare their own lastFrameId against it so that
     * repeated computeAppliedMatrix calls in one frame integrate only once.
     */
    private long frameId;
    /**
     * Holds the shader state seen on the latest frame; null until the first sample.
     */
    private Boolean lastLoggedShaderState;

    /**
     * Spring state per arm and channel, created lazily by computeAppliedMatrix.
     */
    private final HashMap<StateKey, State> states = new HashMap<>();
    /**
     * Matrix last multiplied onto a pose by applyTo, stored only under the default channel.
     */
    private final HashMap<StateKey, Matrix4f> lastApplied = new HashMap<>();
    /**
     * Copy of the last stack reported per arm, used by setHeldItem to detect a change of item.
     */
    private final EnumMap<HumanoidArm, ItemStack> heldItems = new EnumMap<>(HumanoidArm.class);

    public static PendulumPhysics get() {
        return INSTANCE;
    }

    /**
     * Compares item and components with the stored stack. On a change it removes the
     * default-channel state and matrix, so the next computation creates a new State and
     * initializes it at rest instead of carrying the old swing. Other channels for the arm are
     * kept. A copy is stored so the comparison runs against the stack as it was when reported.
     */
    public void setHeldItem(HumanoidArm arm, ItemStack stack) {
        if (arm == null) return;
        // A null stack is treated as empty, so going from null to empty is not a change.
        ItemStack current = stack == null ? ItemStack.EMPTY : stack;
        ItemStack previous = heldItems.getOrDefault(arm, ItemStack.EMPTY);
        if (!ItemStack.isSameItemSameComponents(previous, current)) {
            StateKey key = new StateKey(arm, "default");
            states.remove(key);
            lastApplied.remove(key);
            heldItems.put(arm, current.copy());
        }
    }

    public void updateFrame(LocalPlayer player, float partialTicks) {
        // If player is null, we can't do physics.
        if (player == null) {
            // Clears all state, including frameId and held items; frameValid becomes false until
            // the next sample with a player.
            reset();
            return;
        }

        long now = System.nanoTime();
        // Nanoseconds converted to seconds.
        float dt = (now - lastUpdateTime) / 1_000_000_000.0f;
        lastUpdateTime = now;

        // The timestamp has already advanced, but the frame fields and frameId stay as they were,
        // so states do not step again this frame.
        if (dt <= 0.0f) return; // Paused or very first frame/glitch
        // A long hitch is clamped, e.g. a 100 ms gap integrates as 0.0333 s so the spring cannot
        // overshoot wildly.
        if (dt > 1.0f / 30.0f) dt = 1.0f / 30.0f; // Cap at 30 FPS min to avoid huge jumps

        float yaw = player.getViewYRot(partialTicks);
        float pitch = player.getViewXRot(partialTicks);

        // On the first sample the previous angles are seeded with the current ones, giving zero
        // deltas.
        if (Float.isNaN(lastYaw)) lastYaw = yaw;
        if (Float.isNaN(lastPitch)) lastPitch = pitch;

        // Wrapping keeps the delta short across the ±180 seam: going from 179 to -179 gives -358,
        // wrapped to 2.
        float yawDelta = net.minecraft.util.Mth.wrapDegrees(yaw - lastYaw);
        // Pitch is left unwrapped.
        float pitchDelta = pitch - lastPitch;

        lastYaw = yaw;
        lastPitch = pitch;

        // Walk speed and position feed walkBob in State.
        frameWalkSpeed = player.walkAnimation.speed();
        frameWalkPos = player.walkAnimation.position();
        // Vertical velocity from the entity's delta movement, used for rest-pitch shift, impulses
        // and takeoff detection.
        frameVelY = (float) player.getDeltaMovement().y;
        frameOnGround = player.onGround();
        // The shader state decides in computeAppliedMatrix whether swings use fixed axes and
        // whether roll is negated.
        frameShaderActive = detectShaderStateStable();

        // Records the shader state whenever it first appears or changes; nothing else is done in
        // this branch.
        if (lastLoggedShaderState == null || lastLoggedShaderState != frameShaderActive) {
            lastLoggedShaderState = frameShaderActive;
        }

        this.frameDt = dt;
        this.frameYawDelta = yawDelta;
        this.framePitchDelta = pitchDelta;
        this.framePitch = pitch;
        // Validity and the frame counter are set last, once the whole snapshot is written.
        this.frameValid = true;
        this.frameId++;
    }

    /**
     * @param influence target weight of the pendulum swing, clamped to 0..1 and faded over time.
     * @param actionFeedbackEnabled false disables the action animation feedback and swing kick.
     */
    public void applyTo(PoseStack poseStack, ToolTuning.PhysicsMode mode, Vector3f pivot,
                        ToolTuning.PhysicsSettings overrides, HumanoidArm arm, float partialTicks,
                        float influence, boolean actionFeedbackEnabled) {
        // Returns before touching any state when there is nothing to apply.
        if (poseStack == null || mode == null || mode == ToolTuning.PhysicsMode.NONE) return;
        // Works on a copy of the current pose, with the default channel and a reference pitch of
        // 0.
        Matrix4f applied = computeAppliedMatrix(new Matrix4f(poseStack.last().pose()), mode, pivot, overrides, arm, partialTicks, "default", 0.0f, influence, actionFeedbackEnabled);
        // Null means no frame has been sampled yet, or the arm is null.
        if (applied == null) {
            return;
        }
        // Post-multiplying applies the swing in the pose's current local space. The normal matrix
        // is rebuilt as the inverse-transpose of the new pose's 3x3 part so lighting follows the
        // rotation.
        poseStack.last().pose().mul(applied);
        poseStack.last().normal().set(new Matrix3f(poseStack.last().pose()).invert().transpose());

        // Stamping lastAppliedFrameId lets getLastAppliedMatrix reject a matrix left over from an
        // earlier frame.
        StateKey stateKey = new StateKey(arm, "default");
        lastApplied.put(stateKey, applied);
        State state = states.get(stateKey);
        if (state != null) {
            state.lastAppliedFrameId = frameId;
        }
    }

    /**
     * Convenience overload: default channel and a reference pitch of 0.
     */
    public Matrix4f computeAppliedMatrix(Matrix4f currentPose, ToolTuning.PhysicsMode mode, Vector3f pivot,
                                         ToolTuning.PhysicsSettings overrides, HumanoidArm arm, float partialTicks) {
        return computeAppliedMatrix(currentPose, mode, pivot, overrides, arm, partialTicks, "default", 0.0f);
    }

    public Matrix4f computeAppliedMatrix(Matrix4f currentPose, ToolTuning.PhysicsMode mode, Vector3f pivot,
                                         ToolTuning.PhysicsSettings overrides, HumanoidArm arm, float partialTicks,
                                         String stateChannel) {
        return computeAppliedMatrix(currentPose, mode, pivot, overrides, arm, partialTicks, stateChannel, 0.0f);
    }

    /**
     * Full influence and action feedback enabled; only applyTo passes other values.
     */
    public Matrix4f computeAppliedMatrix(Matrix4f currentPose, ToolTuning.PhysicsMode mode, Vector3f pivot,
                                         ToolTuning.PhysicsSettings overrides, HumanoidArm arm, float partialTicks,
                                         String stateChannel, float referencePitchDeg) {
        return computeAppliedMatrix(currentPose, mode, pivot, overrides, arm, partialTicks, stateChannel, referencePitchDeg, 1.0f, true);
    }

    /**
     * @param actionFeedback when false, the action animation feedback and swing kick are skipped for this call.
     */
    private Matrix4f computeAppliedMatrix(Matrix4f currentPose, ToolTuning.PhysicsMode mode, Vector3f pivot,
                                         ToolTuning.PhysicsSettings overrides, HumanoidArm arm, float partialTicks,
                                         String stateChannel, float referencePitchDeg, float influence,
                                         boolean actionFeedback) {
        // Null tells the caller to apply nothing; frameValid false means updateFrame has not run
        // since construction or reset.
        if (currentPose == null || mode == null || mode == ToolTuning.PhysicsMode.NONE) return null;
        if (!frameValid || arm == null) return null;
        // A non-finite pose yields identity, so multiplying by the result changes nothing.
        if (!isFiniteMatrix(currentPose)) return new Matrix4f();

        ResolvedSettings settings = resolveSettings(overrides);
        // A null or blank channel shares the default state.
        StateKey stateKey = new StateKey(arm, stateChannel == null || stateChannel.isBlank() ? "default" : stateChannel);
        State state = states.computeIfAbsent(stateKey, k -> new State());
        // Integrate only on the first call for this state in the current frame.
        if (state.lastFrameId != frameId) {
            // Only a brand-new default-channel state is placed directly at its rest pitch. Other
            // channels start from zero angles and swing toward the target.
            if (state.lastFrameId == -1 && "default".equals(stateKey.channel())) {
                state.initialize(
                    framePitch,
                    referencePitchDeg,
                    frameWalkSpeed,
                    frameWalkPos,
                    frameVelY,
                    frameOnGround,
                    settings,
                    arm
                );
            } else {
                state.update(
                    frameDt,
                    frameYawDelta,
                    framePitchDelta,
                    framePitch,
                    referencePitchDeg,
                    frameWalkSpeed,
                    frameWalkPos,
                    frameVelY,
                    frameOnGround,
                    settings,
                    arm,
                    actionFeedback
                );
            }
            state.lastFrameId = frameId;
        }
        // Any NaN or infinity in the state zeroes its dynamics and marks it as stepped for this
        // frame.
        if (!state.isFinite()) {
            state.resetDynamic();
            state.lastFrameId = frameId;
        }
        // Influence is advanced once per frame, like the angles.
        if (state.lastInfluenceFrameId != frameId) {
            float targetInfluence = net.minecraft.util.Mth.clamp(influence, 0.0f, 1.0f);
            // A new state, or one after resetDynamic, snaps straight to the target weight.
            if (state.lastInfluenceFrameId == -1) {
                state.influence = targetInfluence;
            } else {
                // ~0.075s time constant to fade the influence in/out.
                float blend = 1.0f - (float) Math.exp(-frameDt / 0.075f);
                // At 60 fps, blend = 1 - exp(-0.0167 / 0.075) ≈ 0.2, so influence closes about a
                // fifth of the gap each frame.
                state.influence = net.minecraft.util.Mth.lerp(blend, state.influence, targetInfluence);
            }
            state.lastInfluenceFrameId = frameId;
        }
        // States step per frame, so prevAngle is the previous frame's angle and partialTicks
        // blends between the two frame results.
        float rotX = net.minecraft.util.Mth.lerp(partialTicks, state.prevAngleX, state.angleX);
        float rotZ = net.minecraft.util.Mth.lerp(partialTicks, state.prevAngleZ, state.angleZ);

        // Forward mode keeps only the pitch swing and drops the sideways roll.
        if (mode == ToolTuning.PhysicsMode.FORWARD_PENDULUM) {
            rotZ = 0.0f;
        }
        // With shaders active the roll sign is flipped before the fixed-axis rotation below.
        if (frameShaderActive) {
            rotZ = -rotZ;
        }
        if (settings.invert) {
            rotX = -rotX;
            rotZ = -rotZ;
        }

        // Influence 0 zeroes both angles, which then short-circuits to identity below.
        rotX *= state.influence;
        rotZ *= state.influence;
        if (!Float.isFinite(rotX) || !Float.isFinite(rotZ)
            || !Float.isFinite(state.angleX) || !Float.isFinite(state.angleZ)
            || !Float.isFinite(state.velocityX) || !Float.isFinite(state.velocityZ)) {
            state.resetDynamic();
            return new Matrix4f();
        }
        // With no swing, identity is returned without building the pivot transforms.
        if (rotX == 0f && rotZ == 0f) return new Matrix4f();

        // A null pivot rotates about the pose's local origin.
        float pivotX = pivot != null ? pivot.x : 0.0f;
        float pivotY = pivot != null ? pivot.y : 0.0f;
        float pivotZ = pivot != null ? pivot.z : 0.0f;

        // The swing rotates around the local pivot transformed by the current pose.
        Vector3f pivotWorld = new Vector3f(pivotX, pivotY, pivotZ);
        // Moves the local pivot into the space of the current pose, translation included.
        currentPose.transformPosition(pivotWorld);

        Vector3f translation = currentPose.getTranslation(new Vector3f());
        Quaternionf rotation = currentPose.getUnnormalizedRotation(new Quaternionf());
        // A near-zero quaternion cannot be normalized, so it falls back to no rotation.
        if (rotation.lengthSquared() < 1e-8f) {
            rotation.identity();
        } else {
            rotation.normalize();
        }
        // Pose rebuilt from translation and rotation only, so any scale in the current pose does
        // not distort the swing.
        Matrix4f rigidPose = new Matrix4f().translationRotate(translation, rotation);

        Matrix4f worldPendulum = new Matrix4f();
        // Translate to the pivot, rotate, then translate back so the rotation happens about the
        // pivot.
        if (pivotWorld.x != 0.0f || pivotWorld.y != 0.0f || pivotWorld.z != 0.0f) {
            worldPendulum.translate(pivotWorld);
        }
        // With shaders, roll and pitch use this space's own Z and X axes.
        if (frameShaderActive) {
            if (rotZ != 0f) worldPendulum.rotateZ((float) Math.toRadians(rotZ));
            if (rotX != 0f) worldPendulum.rotateX((float) Math.toRadians(rotX));
        } else {
            // Otherwise the axes come from the camera. lastYaw already holds this frame's yaw
            // after updateFrame. Yaw 0 and pitch 0 give forward (0,0,1) and right (-1,0,0); yaw 90
            // gives forward (-1,0,0) and right (0,0,-1).
            float yawRad = (float) Math.toRadians(lastYaw);
            float pitchRad = (float) Math.toRadians(framePitch);
            float cosPitch = Mth.cos(pitchRad);

            Vector3f cameraForward = new Vector3f(
                -Mth.sin(yawRad) * cosPitch,
                -Mth.sin(pitchRad),
                 Mth.cos(yawRad) * cosPitch
            );
            // A degenerate vector is replaced by a fixed axis, because rotating about a zero axis
            // is undefined.
            if (cameraForward.lengthSquared() < 1.0e-6f) {
                cameraForward.set(0.0f, 0.0f, 1.0f);
            } else {
                cameraForward.normalize();
            }

            Vector3f cameraRight = new Vector3f(
                -Mth.cos(yawRad),
                0.0f,
                -Mth.sin(yawRad)
            );
            if (cameraRight.lengthSquared() < 1.0e-6f) {
                cameraRight.set(1.0f, 0.0f, 0.0f);
            } else {
                cameraRight.normalize();
            }

            // Roll turns about the view direction and pitch about the horizontal right axis.
            if (rotZ != 0f) {
                worldPendulum.rotate((float) Math.toRadians(rotZ), cameraForward.x, cameraForward.y, cameraForward.z);
            }
            if (rotX != 0f) {
                worldPendulum.rotate((float) Math.toRadians(rotX), cameraRight.x, cameraRight.y, cameraRight.z);
            }
        }
        if (pivotWorld.x != 0.0f || pivotWorld.y != 0.0f || pivotWorld.z != 0.0f) {
            worldPendulum.translate(-pivotWorld.x, -pivotWorld.y, -pivotWorld.z);
        }
        // Conjugate the world-space swing with the rigid (unscaled) pose accumulated by earlier transforms.
        Matrix4f result = new Matrix4f(rigidPose).invert().mul(worldPendulum).mul(rigidPose);
        // A non-finite result degrades to identity instead of corrupting the pose stack.
        return isFiniteMatrix(result) ? result : new Matrix4f();
    }

    /**
     * A null matrix counts as not finite, and all sixteen entries must be finite.
     */
    private static boolean isFiniteMatrix(Matrix4f matrix) {
        return matrix != null
            && Float.isFinite(matrix.m00()) && Float.isFinite(matrix.m01()) && Float.isFinite(matrix.m02()) && Float.isFinite(matrix.m03())
            && Float.isFinite(matrix.m10()) && Float.isFinite(matrix.m11()) && Float.isFinite(matrix.m12()) && Float.isFinite(matrix.m13())
            && Float.isFinite(matrix.m20()) && Float.isFinite(matrix.m21()) && Float.isFinite(matrix.m22()) && Float.isFinite(matrix.m23())
            && Float.isFinite(matrix.m30()) && Float.isFinite(matrix.m31()) && Float.isFinite(matrix.m32()) && Float.isFinite(matrix.m33());
    }

    /**
     * The Iris answer wins when it gives one. Otherwise the vanilla shader-transparency flag is
     * used, and any throwable from that call reads as false.
     */
    private static boolean detectShaderStateStable() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return false;

        Boolean irisState = queryIrisShaderPackInUse();
        if (irisState != null) {
            return irisState;
        }

        try {
            return Minecraft.useShaderTransparency();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null means Iris gave no answer, which sends the caller to the vanilla fallback.
     */
    private static Boolean queryIrisShaderPackInUse() {
        return IrisShaderPackCompat.queryShaderPackInUse();
    }

    /**
     * Returns a copy of the default-channel matrix only if applyTo recorded it during the current
     * frame, so callers may modify it freely; otherwise it returns null.
     */
    public Matrix4f getLastAppliedMatrix(HumanoidArm arm) {
        if (arm == null) return null;
        StateKey stateKey = new StateKey(arm, "default");
        State state = states.get(stateKey);
        if (state == null || state.lastAppliedFrameId != frameId) {
            return null;
        }
        Matrix4f matrix = lastApplied.get(stateKey);
        return matrix == null ? null : new Matrix4f(matrix);
    }

    /**
     * Symmetric clamp, e.g. 70 with limit 55 gives 55 and -70 gives -55.
     */
    private static float clampAngle(float value, float limit) {
        if (value > limit) return limit;
        if (value < -limit) return -limit;
        return value;
    }

    /**
     * lastUpdateTime is kept, so the first dt after a reset can be large, but it is capped at 1/30
     * s.
     */
    private void reset() {
        lastYaw = Float.NaN;
        lastPitch = Float.NaN;
        frameValid = false;
        frameId = 0L;
        states.clear();
        lastApplied.clear();
        heldItems.clear();
    }

    /**
     * Starts from the static defaults and overwrites each field whose override is non-null, so the
     * result holds no nulls.
     */
    private static ResolvedSettings resolveSettings(ToolTuning.PhysicsSettings overrides) {
        ResolvedSettings settings = new ResolvedSettings();
        settings.limitDeg = PENDULUM_LIMIT_DEG;
        settings.limitDegUp = PENDULUM_LIMIT_DEG;
        settings.limitDegDown = PENDULUM_LIMIT_DEG;
        settings.force = PENDULUM_FORCE;
        settings.speed = PENDULUM_SPEED;
        settings.cameraSens = PENDULUM_CAMERA_SENS;
        settings.gravity = PENDULUM_GRAVITY;
        settings.motionSens = PENDULUM_MOTION_SENS;
        settings.invert = false;
        boolean hasUpDown = false;
        boolean hasLimitDeg = false;

        if (overrides != null) {
            if (overrides.limitDeg != null) {
                settings.limitDeg = overrides.limitDeg;
                hasLimitDeg = true;
            }
            if (overrides.limitDegUp != null) {
                settings.limitDegUp = overrides.limitDegUp;
                hasUpDown = true;
            }
            if (overrides.limitDegDown != null) {
                settings.limitDegDown = overrides.limitDegDown;
                hasUpDown = true;
            }
            if (overrides.force != null) settings.force = overrides.force;
            if (overrides.speed != null) settings.speed = overrides.speed;
            if (overrides.cameraSens != null) settings.cameraSens = overrides.cameraSens;
            if (overrides.gravity != null) settings.gravity = overrides.gravity;
            if (overrides.motionSens != null) settings.motionSens = overrides.motionSens;
            if (overrides.invert != null) settings.invert = overrides.invert;
        }

        // Without up or down overrides, both bounds follow limitDeg; limitDeg 30 alone gives up 30
        // and down 30. With only limitDegUp 20, down stays at the default 55.
        if (hasLimitDeg && !hasUpDown) {
            settings.limitDegUp = settings.limitDeg;
            settings.limitDegDown = settings.limitDeg;
        } else if (!hasUpDown && settings.limitDeg > 0.0f) {
            settings.limitDegUp = settings.limitDeg;
            settings.limitDegDown = settings.limitDeg;
        }

        // Explicit limits let update treat a zero bound as locking the axis instead of as "no
        // limit".
        settings.hasExplicitAngularLimits = hasLimitDeg || hasUpDown;

        return settings;
    }

    /**
     * Fully resolved settings, built fresh on each computation.
     */
    private static final class ResolvedSettings {
        float limitDeg;
        float limitDegUp;
        float limitDegDown;
        float force;
        float speed;
        float cameraSens;
        float gravity;
        float motionSens;
        boolean invert;
        boolean hasExplicitAngularLimits;
    }

    /**
     * Record equality by arm and channel makes it a direct HashMap key.
     */
    private record StateKey(HumanoidArm arm, String channel) {}

    /**
     * Spring state for one arm and channel. angleX is the pitch swing and angleZ the roll, both in
     * degrees, with velocities in degrees per second.
     */
    private static final class State {
        /**
         * Gains converting per-frame changes of the movement values into angular velocity.
         */
        private static final float WALK_TO_YAW = 18.0f;
        private static final float WALK_TO_PITCH = 16.0f;
        private static final float WALK_BOB_TO_YAW = 18.0f;
        private static final float WALK_MOTION_REFERENCE_RATE = 32.0f;
        private static final float JUMP_TO_PITCH = 36.0f;
        private static final float IMPACT_TO_PITCH = 42.0f;
        private static final float SHIELD_TO_PITCH = 30.0f;
        private static final float ACTION_ANIM_TO_PITCH = 34.0f;
        /**
         * Extra pitch velocity injected per unit of action animation kick.
         */
        private static final float ACTION_ANIM_KICK_TO_PITCH = 220.0f;
        /**
         * Angle (degrees) added directly to the pendulum pitch per unit of action animation kick.
         */
        private static final float ACTION_ANIM_KICK_ANGLE = 1.8f;
        /**
         * Vertical gains: change in vertical velocity becomes a pitch impulse capped at ±120, and
         * takeoff or landing add a fixed impulse and angle kick.
         */
        private static final float VERTICAL_DV_TO_PITCH = 460.0f;
        private static final float VERTICAL_IMPULSE_MAX = 120.0f;
        private static final float TAKEOFF_IMPULSE = 180.0f;
        private static final float LANDING_IMPULSE = 240.0f;
        private static final float TAKEOFF_ANGLE_KICK = 4.5f;
        private static final float LANDING_ANGLE_KICK = 6.0f;
        /**
         * Rest-pitch shift per unit of vertical velocity, capped at ±18 degrees; falling at -0.5
         * gives 14, at -1 gives 28, clamped to 18.
         */
        private static final float VERTICAL_VEL_TO_TARGET = 28.0f;
        private static final float VERTICAL_TARGET_MAX = 18.0f;
        /**
         * Reference frame time of 60 Hz for scaling the vertical impulse.
         */
        private static final float VERTICAL_REFERENCE_DT = 1.0f / 60.0f;
        /**
         * Blocks a second takeoff or landing kick within 80 ms of the last one.
         */
        private static final float GROUND_TRANSITION_COOLDOWN_S = 0.08f;

        float angleX;
        float angleZ;
        float prevAngleX;
        float prevAngleZ;
        float velocityX;
        float velocityZ;
        /**
         * Weight applied to the angles when building the matrix, faded toward the caller's target.
         */
        float influence = 1.0f;

        /**
         * Values from the previous step; update works with their deltas, not absolute values.
         */
        float lastOffsetX;
        float lastOffsetZ;
        float lastWalkBob;
        float lastJumpValue;
        float lastImpactValue;
        float lastShieldImpactValue;
        float lastActionAnimValue;
        float lastVelY;
        boolean motionInitialized;
        boolean verticalInitialized;
        /**
         * Starting as grounded means a first sample in the air does not count as a landing.
         */
        boolean prevOnGround = true;
        float groundTransitionCooldown;
        boolean hitLimitX;
        boolean hitLimitZ;
        /**
         * -1 marks a state that has never been stepped, applied or faded.
         */
        long lastFrameId = -1L;
        long lastAppliedFrameId = -1L;
        long lastInfluenceFrameId = -1L;

        /**
         * Places the pendulum directly at its rest pitch with no roll and captures every motion
         * baseline, so the first frame adds no swing. Velocities are left as they are, which is
         * zero for a new State.
         */
        void initialize(float playerPitchDeg, float referencePitchDeg, float walkSpeed, float walkPos, float velY, boolean onGround,
                        ResolvedSettings settings, HumanoidArm arm) {
            float othersScale = punchy.client.state.MovementStateMachine.get().getRemainingProceduralForceScale();
            float referencePitch = Float.isFinite(referencePitchDeg) ? referencePitchDeg : 0.0f;
            float targetPitch = (playerPitchDeg - referencePitch) * othersScale;
            // Floored weight: motionSens 0.2 gives 0.55, and 0.8 gives 0.8.
            float motionWeight = Math.max(0.55f, Math.abs(settings.motionSens));
            // Falling at velY -0.42 adds 11.76 degrees, times othersScale and motionWeight.
            targetPitch += net.minecraft.util.Mth.clamp(-velY * VERTICAL_VEL_TO_TARGET, -VERTICAL_TARGET_MAX, VERTICAL_TARGET_MAX) * othersScale * motionWeight;
            // If one bound is zero the other is used for both sides; the defaults clamp to
            // -55..55.
            if (settings.hasExplicitAngularLimits || settings.limitDegUp > 0.0f || settings.limitDegDown > 0.0f) {
                float up = settings.limitDegUp > 0.0f ? settings.limitDegUp : settings.limitDegDown;
                float down = settings.limitDegDown > 0.0f ? settings.limitDegDown : settings.limitDegUp;
                targetPitch = net.minecraft.util.Mth.clamp(targetPitch, -down, up);
            }
            prevAngleX = targetPitch;
            angleX = targetPitch;
            prevAngleZ = 0.0f;
            angleZ = 0.0f;
            lastVelY = velY;
            prevOnGround = onGround;
            verticalInitialized = true;

            MovementStateMachine movement = MovementStateMachine.get();
            lastOffsetX = movement.getOffsetX();
            lastOffsetZ = movement.getOffsetZ();
            lastWalkBob = walkBob(walkSpeed, walkPos);
            lastJumpValue = movement.getJumpValue();
            lastImpactValue = movement.getImpactValue();
            lastShieldImpactValue = movement.getShieldImpactValue();
            lastActionAnimValue = movement.getActionAnimValue(arm);
            motionInitialized = true;
        }

        /**
         * Checks every float that feeds integration or the matrix.
         */
        boolean isFinite() {
            return Float.isFinite(angleX)
                && Float.isFinite(angleZ)
                && Float.isFinite(prevAngleX)
                && Float.isFinite(prevAngleZ)
                && Float.isFinite(velocityX)
                && Float.isFinite(velocityZ)
                && Float.isFinite(influence)
                && Float.isFinite(lastOffsetX)
                && Float.isFinite(lastOffsetZ)
                && Float.isFinite(lastWalkBob)
                && Float.isFinite(lastJumpValue)
                && Float.isFinite(lastImpactValue)
                && Float.isFinite(lastShieldImpactValue)
                && Float.isFinite(lastActionAnimValue)
                && Float.isFinite(lastVelY)
                && Float.isFinite(groundTransitionCooldown);
        }

        /**
         * Zeroes motion and sets lastInfluenceFrameId to -1 so influence snaps. Clearing the
         * initialized flags makes the next step re-read its baselines instead of seeing a huge
         * delta. lastAppliedFrameId -1 hides the old matrix from getLastAppliedMatrix.
         */
        void resetDynamic() {
            angleX = 0.0f;
            angleZ = 0.0f;
            prevAngleX = 0.0f;
            prevAngleZ = 0.0f;
            velocityX = 0.0f;
            velocityZ = 0.0f;
            influence = 1.0f;
            lastInfluenceFrameId = -1L;
            lastOffsetX = 0.0f;
            lastOffsetZ = 0.0f;
            lastWalkBob = 0.0f;
            lastJumpValue = 0.0f;
            lastImpactValue = 0.0f;
            lastShieldImpactValue = 0.0f;
            lastActionAnimValue = 0.0f;
            lastVelY = 0.0f;
            motionInitialized = false;
            verticalInitialized = false;
            prevOnGround = true;
            groundTransitionCooldown = 0.0f;
            hitLimitX = false;
            hitLimitZ = false;
            lastAppliedFrameId = -1L;
        }

        /**
         * One integration step: camera, motion, action and vertical impulses are added to
         * velocity, then the spring pull, exponential damping, position update, limit clamping
         * with rebound, and finally tiny values are settled to zero.
         */
        void update(float dt, float yawDeltaDeg, float pitchDeltaDeg, float playerPitchDeg, float referencePitchDeg, float walkSpeed, float walkPos, float velY, boolean onGround,
                    ResolvedSettings settings, HumanoidArm arm, boolean actionFeedback) {
            // A non-finite reference pitch is treated as 0.
            if (!Float.isFinite(referencePitchDeg)) {
                referencePitchDeg = 0.0f;
            }
            // At a limit, rebound and limitDamp together reverse and shrink velocity: 100 becomes
            // -100 * 0.1 * 0.25 = -2.5.
            float rebound = 0.1f;
            float limitDamp = 0.25f;
            float dampingBase = 2.2f;
            float settleEps = 0.00025f;

            // Previous angles are captured before any kick, so interpolation runs from the last
            // frame's result.
            prevAngleX = angleX;
            prevAngleZ = angleZ;

            float walkSprintScale = punchy.client.state.MovementStateMachine.get().getWalkAndSprintForceScale();
            float othersScale = punchy.client.state.MovementStateMachine.get().getRemainingProceduralForceScale();
            // Yaw swings roll with five times the gain of pitch. A 10-degree yaw drag with
            // cameraSens 0.3 and scale 1 gives inputYaw -3, inertia 15, and velocityZ rises by
            // 225.
            float inputYaw = -yawDeltaDeg * settings.cameraSens * othersScale;
            float inputPitch = -pitchDeltaDeg * settings.cameraSens * othersScale;
            float inertia = settings.force * 20.0f;
            // Camera input always swings the pendulum, scaled by othersScale.
            velocityZ -= inputYaw * inertia * 5.0f;
            velocityX += inputPitch * inertia;

            MovementStateMachine movement = MovementStateMachine.get();
            // Without a movement state machine only camera, vertical and spring forces act.
            if (movement != null) {
                float offsetX = movement.getOffsetX();
                float offsetZ = movement.getOffsetZ();
                float jumpValue = movement.getJumpValue();
                float impactValue = movement.getImpactValue();
                float shieldImpactValue = movement.getShieldImpactValue();
                float actionAnimValue = movement.getActionAnimValue(arm);
                // Swing kick for this arm, consumed once when read.
                float actionAnimKick = movement.consumeActionAnimKick(arm);
                float currentWalkBob = walkBob(walkSpeed, walkPos);
                // On the first step the baselines equal the current values, so every delta is
                // zero.
                if (!motionInitialized) {
                    lastOffsetX = offsetX;
                    lastOffsetZ = offsetZ;
                    lastWalkBob = currentWalkBob;
                    lastJumpValue = jumpValue;
                    lastImpactValue = impactValue;
                    lastShieldImpactValue = shieldImpactValue;
                    lastActionAnimValue = actionAnimValue;
                    motionInitialized = true;
                }
                float deltaOffsetX = offsetX - lastOffsetX;
                float deltaOffsetZ = offsetZ - lastOffsetZ;
                float deltaWalkBob = currentWalkBob - lastWalkBob;
                // Jump, impact, shield and action deltas use othersScale; offsets and walk bob use
                // walkSprintScale below.
                float deltaJump = (jumpValue - lastJumpValue) * othersScale;
                float deltaImpact = (impactValue - lastImpactValue) * othersScale;
                float deltaShield = (shieldImpactValue - lastShieldImpactValue) * othersScale;
                float deltaActionAnim = (actionAnimValue - lastActionAnimValue) * othersScale;
                lastOffsetX = offsetX;
                lastOffsetZ = offsetZ;
                lastWalkBob = currentWalkBob;
                lastJumpValue = jumpValue;
                lastImpactValue = impactValue;
                lastShieldImpactValue = shieldImpactValue;
                lastActionAnimValue = actionAnimValue;

                // Offset deltas are scaled to a per-second rate at the reference of 32.
                float walkYawVelocity = deltaOffsetX * WALK_MOTION_REFERENCE_RATE;
                float walkPitchVelocity = deltaOffsetZ * WALK_MOTION_REFERENCE_RATE;
                // motionSens 0 skips all walk, jump, impact and shield forces.
                if (settings.motionSens != 0.0f) {
                    float motionYaw = walkYawVelocity * WALK_TO_YAW * walkSprintScale;
                    float motionPitch = walkPitchVelocity * WALK_TO_PITCH * walkSprintScale
                        + deltaJump * JUMP_TO_PITCH
                        + deltaImpact * IMPACT_TO_PITCH
                        + deltaShield * SHIELD_TO_PITCH;
                    motionYaw += deltaWalkBob * WALK_BOB_TO_YAW * walkSprintScale;
                    // Same sign convention as camera input: yaw-side motion drives roll
                    // negatively.
                    velocityZ -= motionYaw * settings.motionSens;
                    velocityX += motionPitch * settings.motionSens;
                }
                if (actionFeedback) {
                    velocityX += deltaActionAnim * ACTION_ANIM_TO_PITCH;
                }
                // A kick pushes both velocity and angle; kick 1 at scale 1 adds 220 deg/s and 1.8
                // degrees at once.
                if (actionFeedback && actionAnimKick != 0f) {
                    float scaledKick = actionAnimKick * othersScale;
                    velocityX += scaledKick * ACTION_ANIM_KICK_TO_PITCH;
                    angleX += scaledKick * ACTION_ANIM_KICK_ANGLE;
                }
            }

            float motionWeight = Math.max(0.55f, Math.abs(settings.motionSens));

            // The cooldown counts down in real seconds and stops at zero.
            if (groundTransitionCooldown > 0.0f) {
                groundTransitionCooldown = Math.max(0.0f, groundTransitionCooldown - dt);
            }

            // The first vertical sample only sets baselines, producing no impulse.
            if (!verticalInitialized) {
                lastVelY = velY;
                prevOnGround = onGround;
                verticalInitialized = true;
            } else {
                float deltaVelY = velY - lastVelY;
                lastVelY = velY;
                // dtScale is 1 at 60 fps and 0.5 at the 30 fps cap; at 144 fps it would be 2.4,
                // clamped to 1.25.
                float dtScale = net.minecraft.util.Mth.clamp(VERTICAL_REFERENCE_DT / Math.max(dt, 0.0001f), 0.35f, 1.25f);
                // Impulse from the change in vertical velocity, scaled relative to a 60 Hz frame.
                float verticalImpulse = net.minecraft.util.Mth.clamp(-deltaVelY * VERTICAL_DV_TO_PITCH * dtScale, -VERTICAL_IMPULSE_MAX, VERTICAL_IMPULSE_MAX) * othersScale;
                // Falling 0.1 faster than last frame gives +46 at 60 fps, inside the ±120 cap.
                velocityX += verticalImpulse;

                // Takeoff needs ground contact last step, none now, and upward velocity above
                // 0.08.
                if (groundTransitionCooldown <= 0.0f && prevOnGround && !onGround && velY > 0.08f) {
                    angleX -= TAKEOFF_ANGLE_KICK * othersScale;
                    velocityX -= TAKEOFF_IMPULSE * othersScale;
                    groundTransitionCooldown = GROUND_TRANSITION_COOLDOWN_S;
                } else if (groundTransitionCooldown <= 0.0f && !prevOnGround && onGround) {
                    angleX += LANDING_ANGLE_KICK * othersScale;
                    velocityX += LANDING_IMPULSE * othersScale;
                    groundTransitionCooldown = GROUND_TRANSITION_COOLDOWN_S;
                }
                // Ground state is tracked even during cooldown, so a transition hidden by the
                // cooldown is not replayed later.
                prevOnGround = onGround;
            }

            // Rest pitch follows the player's pitch relative to the reference, scaled by
            // othersScale.
            float targetPitch = (playerPitchDeg - referencePitchDeg) * othersScale;
            // Shift the rest pitch with vertical velocity.
            float verticalTargetPitch = net.minecraft.util.Mth.clamp(-velY * VERTICAL_VEL_TO_TARGET, -VERTICAL_TARGET_MAX, VERTICAL_TARGET_MAX) * othersScale;
            targetPitch += verticalTargetPitch * motionWeight;
            // The rest target is kept inside the same bounds the angle is clamped to below.
            if (settings.hasExplicitAngularLimits || settings.limitDegUp > 0.0f || settings.limitDegDown > 0.0f) {
                float up = settings.limitDegUp > 0.0f ? settings.limitDegUp : settings.limitDegDown;
                float down = settings.limitDegDown > 0.0f ? settings.limitDegDown : settings.limitDegUp;
                targetPitch = net.minecraft.util.Mth.clamp(targetPitch, -down, up);
            }

            // At the default gravity 25, an angle 10 degrees below target accelerates at 250
            // deg/s². Roll is pulled toward zero with 0.6 of that stiffness.
            float accelX = (targetPitch - angleX) * settings.gravity;
            float accelZ = -angleZ * (settings.gravity * 0.6f);

            // At the defaults damping is 0.1375 + 2.25 = 2.3875 per second, so velocity keeps
            // exp(-2.3875 / 60) ≈ 0.961 per 60 Hz step.
            float damping = (dampingBase / Math.max(settings.speed, 0.001f))
                + 0.45f * (float) Math.sqrt(Math.max(0.0f, settings.gravity));
            // Velocity is updated and decayed before the angle, so the new velocity moves the
            // angle this step.
            velocityX += accelX * dt;
            velocityZ += accelZ * dt;

            float velocityDecay = (float) Math.exp(-damping * dt);
            velocityX *= velocityDecay;
            velocityZ *= velocityDecay;

            angleX += velocityX * dt;
            angleZ += velocityZ * dt;

            if (settings.hasExplicitAngularLimits || settings.limitDegUp > 0.0f || settings.limitDegDown > 0.0f) {
                float limitUp = settings.limitDegUp > 0.0f ? settings.limitDegUp : settings.limitDegDown;
                float limitDown = settings.limitDegDown > 0.0f ? settings.limitDegDown : settings.limitDegUp;
                float limitZ = Math.max(limitUp, limitDown);

                // With explicit limits, zero bounds lock the axis flat.
                if (settings.hasExplicitAngularLimits && limitUp == 0.0f && limitDown == 0.0f) {
                    angleX = 0.0f;
                    velocityX = 0.0f;
                }
                if (settings.hasExplicitAngularLimits && limitZ == 0.0f) {
                    angleZ = 0.0f;
                    velocityZ = 0.0f;
                }

                // Rebound only applies when the previous angle was strictly inside the limits, so
                // a pendulum resting on a limit is held there without its velocity being reflected
                // again each step.
                boolean crossedLimitX = prevAngleX > -limitDown && prevAngleX < limitUp;
                boolean crossedLimitZ = Math.abs(prevAngleZ) < limitZ;

                // Pitch is clamped to the bound and, on first contact, its outward velocity is
                // reflected and shrunk.
                if (angleX > limitUp) {
                    angleX = limitUp;
                    if (crossedLimitX && velocityX > 0.0f) {
                        velocityX = -velocityX * rebound;
                        velocityX *= limitDamp;
                    }
                } else if (angleX < -limitDown) {
                    angleX = -limitDown;
                    if (crossedLimitX && velocityX < 0.0f) {
                        velocityX = -velocityX * rebound;
                        velocityX *= limitDamp;
                    }
                }
                // Roll uses the larger of the two pitch bounds on both sides.
                if (angleZ > limitZ) {
                    angleZ = limitZ;
                    if (crossedLimitZ && velocityZ > 0.0f) {
                        velocityZ = -velocityZ * rebound;
                        velocityZ *= limitDamp;
                    }
                } else if (angleZ < -limitZ) {
                    angleZ = -limitZ;
                    if (crossedLimitZ && velocityZ < 0.0f) {
                        velocityZ = -velocityZ * rebound;
                        velocityZ *= limitDamp;
                    }
                }
            }

            // Tiny residual motion snaps to exactly zero, letting computeAppliedMatrix return
            // identity early.
            if (Math.abs(angleX) < settleEps && Math.abs(velocityX) < settleEps) {
                angleX = 0.0f;
                velocityX = 0.0f;
            }
            if (Math.abs(angleZ) < settleEps && Math.abs(velocityZ) < settleEps) {
                angleZ = 0.0f;
                velocityZ = 0.0f;
            }
        }

        /**
         * Sideways bob of the walk cycle, scaled by walk speed; speeds at or below 0.01 give 0, so
         * standing still adds no bob.
         */
        private static float walkBob(float walkSpeed, float walkPos) {
            return walkSpeed > 0.01f ? (float) Math.sin(walkPos * 1.1f) * walkSpeed : 0.0f;
        }
    }
}
