/*
 * Plays keyframed first-person arm animation for walking, sprinting, idling, jumping, falling and
 * landing, and hands back the share that procedural motion should keep. Once per client tick,
 * tick() checks that the player can use it, re-resolves clips (possibly chosen per held item
 * through ToolTuning), eases the idle, walk, sprint and direction weights, and tracks airborne
 * edges into a stack of AirLayer cross-fades. Every weight and clock keeps a previous-tick copy,
 * saved before the new value is computed. applyToMatrix and getProceduralWeight then read both
 * copies at render time and interpolate them with partialTicks. A ground pose and an additive air
 * delta are rotated about the arm pivot.
 */
package punchy.client.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyConfig;

public final class KeyframeLocomotionStateMachine {
	public static final String IDLE_CLIP = "punchy_moves_idle";
	public static final String WALK_CLIP = "punchy_moves_walk";
	public static final String WALK_FORWARD_CLIP = "punchy_moves_walk_forward";
	public static final String WALK_BACKWARD_CLIP = "punchy_moves_walk_backward";
	public static final String WALK_LEFT_CLIP = "punchy_moves_walk_left";
	public static final String WALK_RIGHT_CLIP = "punchy_moves_walk_right";
	public static final String SPRINT_CLIP = "punchy_moves_sprint";
	public static final String SPRINT_FORWARD_CLIP = "punchy_moves_sprint_forward";
	public static final String SPRINT_LEFT_CLIP = "punchy_moves_sprint_left";
	public static final String SPRINT_RIGHT_CLIP = "punchy_moves_sprint_right";
	public static final String JUMP_CLIP = "punchy_moves_jump";
	public static final String FALL_CLIP = "punchy_moves_fall";
	public static final String LAND_CLIP = "punchy_moves_land";

	/**
	 * One game tick lasts 1/20 second, so every per-tick step here advances clip time and layer
	 * age by 0.05 s.
	 */
	private static final float TICK_SECONDS = 1.0F / 20.0F;
	/**
	 * Compared against squared horizontal speed, so the threshold is 0.02 blocks per tick.
	 */
	private static final double MOVING_SPEED_SQUARED = 0.0004D;
	/**
	 * The fall clip starts only after the player drops more than three blocks below the highest Y
	 * reached since leaving the ground.
	 */
	private static final double FALL_ACTIVATION_DISTANCE_BLOCKS = 3.0D;
	/**
	 * The player must spend at least two ticks in the air before touching down counts as a
	 * landing, so stepping off a single block edge does not play the land clip.
	 */
	private static final int MIN_AIR_TICKS_FOR_LANDING = 2;
	/**
	 * At takeoff, an upward velocity above this marks the airborne phase as a jump rather than
	 * walking off a ledge.
	 */
	private static final double JUMP_LAUNCH_VERTICAL_VELOCITY = 0.08D;
	private static final float BASE_BLEND_SECONDS = 0.20F;
	private static final float DIRECTION_BLEND_SECONDS = 0.18F;
	private static final float JUMP_TRANSITION_SECONDS = 0.18F;
	private static final float FALL_TRANSITION_SECONDS = 0.24F;
	/**
	 * While a LAND layer is younger than this, leaving the ground again keeps LAND instead of
	 * switching state, so small bumps after landing do not flicker.
	 */
	private static final float LAND_REENTRY_GUARD_SECONDS = 0.12F;
	private static final float LAND_TRANSITION_SECONDS = 0.05F;
	/**
	 * Used when LAND is entered straight from NONE, with no jump or fall layer in between; it is
	 * longer than the 0.05 s used after a jump or fall.
	 */
	private static final float GROUND_TO_LAND_TRANSITION_SECONDS = 0.18F;
	/**
	 * The ground pose begins to come back only after 55% of the landing clip has played.
	 */
	private static final float LAND_GROUND_REVEAL_START = 0.55F;

	/**
	 * Samples bone poses from clips; ground loops, air layers and the continuity check all share
	 * it.
	 */
	private final PoseHandler sampler = new PoseHandler();
	/**
	 * The last element is the current air state. Earlier elements are older states still fading
	 * out beneath it, and tickAirLayers drops them once the top layer is fully weighted.
	 */
	private final List<AirLayer> airLayers = new ArrayList<>();

	/**
	 * All clip fields are re-resolved on every tick by loadAvailableClips, so a change of held
	 * item can change them.
	 */
	private AnimationClip idleClip;
	private AnimationClip walkClip;
	private AnimationClip walkForwardClip;
	private AnimationClip walkBackwardClip;
	private AnimationClip walkLeftClip;
	private AnimationClip walkRightClip;
	private AnimationClip sprintClip;
	private AnimationClip sprintForwardClip;
	private AnimationClip sprintLeftClip;
	private AnimationClip sprintRightClip;
	private AnimationClip jumpClip;
	private AnimationClip fallClip;
	private AnimationClip landClip;

	/**
	 * Stays false until the first tick that passes every check, and goes false again through
	 * deactivate.
	 */
	private boolean active;
	private boolean previousGrounded;
	private boolean previousFlying;
	private int airborneTicks;
	private double airbornePeakY;
	/**
	 * Set at takeoff when the vertical velocity shows a jump, and cleared whenever the player is
	 * grounded or flying.
	 */
	private boolean airborneStartedWithJump;
	/**
	 * A single playback clock shared by every ground loop clip, so idle, walk and sprint stay in
	 * phase while they blend.
	 */
	private float phaseSeconds;
	private float previousPhaseSeconds;
	/**
	 * Runs from 0 when standing still to 1 when moving, and blends idle toward the movement pose.
	 */
	private float groundMotionWeight;
	private float previousGroundMotionWeight;
	/**
	 * How much of the ground pose is visible. Air states lower it, and it starts at 1 so nothing
	 * is hidden before any air layer exists.
	 */
	private float groundVisualWeight = 1.0F;
	private float previousGroundVisualWeight = 1.0F;
	private float sprintWeight;
	private float previousSprintWeight;
	private float walkForwardWeight;
	private float previousWalkForwardWeight;
	private float walkBackwardWeight;
	private float previousWalkBackwardWeight;
	private float walkLeftWeight;
	private float previousWalkLeftWeight;
	private float walkRightWeight;
	private float previousWalkRightWeight;
	private float sprintForwardWeight;
	private float previousSprintForwardWeight;
	private float sprintLeftWeight;
	private float previousSprintLeftWeight;
	private float sprintRightWeight;
	private float previousSprintRightWeight;
	/**
	 * Summary of which clips exist, kept so that the continuity check runs only when availability
	 * changes.
	 */
	private String loggedClipAvailability = "";

	public void tick(Minecraft client) {
		// Any failed check wipes all state, so the next good tick calls initialize and snaps to
		// fresh values instead of easing from stale ones.
		if (PunchyConfig.disableNewKeyframeMoves() || !canUseLocomotion(client) || !loadAvailableClips(client)) {
			deactivate();
			return;
		}

		LocalPlayer player = client.player;
		boolean grounded = player.onGround();
		boolean flying = player.getAbilities().flying;
		Vec3 velocity = player.getDeltaMovement();
		// A null velocity counts as standing still.
		double horizontalSpeedSquared = velocity == null ? 0.0D : velocity.horizontalDistanceSqr();
		// Input on either movement axis also counts as moving, so pushing into a wall still plays
		// walk rather than idle.
		boolean moving = horizontalSpeedSquared > MOVING_SPEED_SQUARED
			|| Math.abs(player.zza) > 0.01F
			|| Math.abs(player.xxa) > 0.01F;
		// On the first active tick the weights snap to their targets; after that they ease.
		if (!active) {
			initialize(player, grounded, moving);
		} else {
			updateGroundBlend(player, moving);
		}

		// The previous value must be stored before the phase advances, because render-time
		// interpolation reads both values.
		previousPhaseSeconds = phaseSeconds;
		// Walking at 0.1 blocks per tick with sprintWeight 0 gives a phase speed of 0.65 + 0.36 =
		// 1.01, so the phase advances about 0.0505 s.
		phaseSeconds += TICK_SECONDS * phaseSpeed(horizontalSpeedSquared);

		// This is also true on the tick that flight ends in mid-air, because a previously flying
		// player counts as having just left the ground.
		boolean justLeftGround = !flying && !grounded && (previousGrounded || previousFlying);
		// Touching down straight after flying does not count as a landing, and neither does
		// touching down before MIN_AIR_TICKS_FOR_LANDING ticks have passed.
		boolean justLanded = !flying && !previousFlying && !previousGrounded && grounded
			&& airborneTicks >= MIN_AIR_TICKS_FOR_LANDING;

		// The jump clip is chosen from the held item at takeoff, so the clip in use cannot change
		// halfway through the jump.
		if (justLeftGround) {
			// A player who was flying on the previous tick never counts as jumping, whatever the
			// velocity.
			airborneStartedWithJump = !previousFlying && velocity != null && velocity.y > JUMP_LAUNCH_VERTICAL_VELOCITY;
			jumpClip = resolveJumpClip(player);
		}
		if (justLanded) {
			landClip = resolveLandingClip(player);
		}
		// While flying, the peak follows the current height, and any jump flag is dropped.
		if (flying) {
			airbornePeakY = player.getY();
			airborneStartedWithJump = false;
		} else {
			updateAirbornePeak(player, grounded, justLeftGround);
		}
		boolean fallenFarEnough = !flying && !grounded && airbornePeakY - player.getY() > FALL_ACTIVATION_DISTANCE_BLOCKS;

		// Flying forces the air state to NONE, whatever the other checks say.
		AirState desiredAirState = flying ? AirState.NONE : resolveAirState(grounded, justLanded, fallenFarEnough);
		// The fall clip is re-resolved only when FALL is entered, so a running fall loop keeps its
		// clip.
		if (desiredAirState == AirState.FALL && currentAirState() != AirState.FALL) {
			fallClip = resolveFallClip(player);
		}
		// When flying, the air layers fade out over the fall transition time. Otherwise
		// airTransitionDuration picks the time, and that duration is 0 for NONE, which makes the
		// switch instant.
		if (flying) {
			transitionAirState(AirState.NONE, FALL_TRANSITION_SECONDS);
		} else {
			transitionAirState(desiredAirState);
		}
		// Layers must age before the ground visual weight is read from the top layer; in the same
		// tick a fully active NONE layer can clear the whole stack.
		tickAirLayers();
		updateGroundVisualWeight();

		// These are stored last so that the next tick's edge checks compare against this tick's
		// values.
		previousGrounded = grounded;
		previousFlying = flying;
		airborneTicks = grounded || flying ? 0 : airborneTicks + 1;
		if (grounded) {
			airborneStartedWithJump = false;
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The ground pose is blended in from identity by groundKeyframeWeight times the influence
	 * MovementStateMachine reports for this arm. The air delta, scaled by the same influence, is
	 * then added on top.
	 */
	public void applyToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm arm, Vector3f armPivot) {
		if (!active || matrix == null || arm == null) return;
		String boneName = arm == HumanoidArm.LEFT ? "left_arm" : "right_arm";
		float movementInfluence = MovementStateMachine.get().getMovementInfluence(partialTicks, arm);
		ArmPose base = blend(
			ArmPose.identity(),
			sampleGroundPose(boneName, partialTicks),
			groundKeyframeWeight(partialTicks) * movementInfluence
		);
		ArmPose pose = applyAdditive(base, blend(ArmPose.identity(), sampleAirDelta(boneName, partialTicks), movementInfluence));
		// An identity pose leaves the matrix untouched.
		if (pose.isIdentity()) return;
		// A null pivot makes the pose rotate and scale about the origin.
		Vector3f pivot = armPivot == null ? new Vector3f() : armPivot;
		// The pose moves the pivot to the origin, then scales, rotates in X, Y, Z order and
		// translates back with its offset, read from the innermost step outward, so the arm turns
		// about its pivot.
		matrix.mul(new Matrix4f()
			.translate(pivot.x + pose.position.x, pivot.y + pose.position.y, pivot.z + pose.position.z)
			.rotateZ(radians(pose.rotationDegrees.z))
			.rotateY(radians(pose.rotationDegrees.y))
			.rotateX(radians(pose.rotationDegrees.x))
			.scale(pose.scale)
			.translate(-pivot.x, -pivot.y, -pivot.z));
	}

	/**
	 * Inactive means procedural motion keeps full weight. Otherwise, for example, coverage 0.6
	 * with ground visual weight 1 leaves 0.4. While fully airborne the visual weight is 0, so
	 * procedural motion gets 0 as well.
	 */
	public float getProceduralWeight(float partialTicks) {
		return active ? (1.0F - groundKeyframeCoverage(partialTicks)) * interpolatedGroundVisualWeight(partialTicks) : 1.0F;
	}

	private void initialize(LocalPlayer player, boolean grounded, boolean moving) {
		active = true;
		previousGrounded = grounded;
		previousFlying = player.getAbilities().flying;
		// Starting in mid-air counts as one tick already spent in the air.
		airborneTicks = grounded ? 0 : 1;
		airbornePeakY = player.getY();
		airborneStartedWithJump = false;
		previousPhaseSeconds = 0.0F;
		phaseSeconds = 0.0F;
		// Ground weights are set to their targets with no easing, and the previous copies match,
		// so the first frame does not interpolate.
		setGroundBlendImmediately(player, moving);
		airLayers.clear();
		previousGroundVisualWeight = 1.0F;
		groundVisualWeight = 1.0F;
	}

	/**
	 * Sprint weight needs both the sprint flag and movement. Sprint has forward, left and right
	 * weights only, so backward input never drives a sprint clip.
	 */
	private void setGroundBlendImmediately(LocalPlayer player, boolean moving) {
		DirectionWeights targets = directionTargets(player);
		walkForwardWeight = previousWalkForwardWeight = targets.forward;
		walkBackwardWeight = previousWalkBackwardWeight = targets.backward;
		walkLeftWeight = previousWalkLeftWeight = targets.left;
		walkRightWeight = previousWalkRightWeight = targets.right;
		float sprint = player.isSprinting() && moving ? 1.0F : 0.0F;
		sprintForwardWeight = previousSprintForwardWeight = targets.forward * sprint;
		sprintLeftWeight = previousSprintLeftWeight = targets.left * sprint;
		sprintRightWeight = previousSprintRightWeight = targets.right * sprint;
		groundMotionWeight = previousGroundMotionWeight = moving ? 1.0F : 0.0F;
		previousSprintWeight = sprint;
		sprintWeight = sprint;
	}

	/**
	 * Every previous copy is saved first, then each weight moves a fixed fraction of the way
	 * toward its target. Direction weights move 1 - exp(-0.05/0.18) ≈ 0.243 per tick, and the base
	 * and sprint weights move ≈ 0.221. For example, a direction weight rising from 0 toward 1
	 * reads about 0.24 after one tick.
	 */
	private void updateGroundBlend(LocalPlayer player, boolean moving) {
		previousGroundMotionWeight = groundMotionWeight;
		previousSprintWeight = sprintWeight;
		previousWalkForwardWeight = walkForwardWeight;
		previousWalkBackwardWeight = walkBackwardWeight;
		previousWalkLeftWeight = walkLeftWeight;
		previousWalkRightWeight = walkRightWeight;
		previousSprintForwardWeight = sprintForwardWeight;
		previousSprintLeftWeight = sprintLeftWeight;
		previousSprintRightWeight = sprintRightWeight;

		DirectionWeights targets = directionTargets(player);
		float alpha = smoothingAlpha(DIRECTION_BLEND_SECONDS);
		walkForwardWeight = Mth.lerp(alpha, walkForwardWeight, targets.forward);
		walkBackwardWeight = Mth.lerp(alpha, walkBackwardWeight, targets.backward);
		walkLeftWeight = Mth.lerp(alpha, walkLeftWeight, targets.left);
		walkRightWeight = Mth.lerp(alpha, walkRightWeight, targets.right);

		float sprintTarget = player.isSprinting() && moving ? 1.0F : 0.0F;
		sprintForwardWeight = Mth.lerp(alpha, sprintForwardWeight, targets.forward * sprintTarget);
		sprintLeftWeight = Mth.lerp(alpha, sprintLeftWeight, targets.left * sprintTarget);
		sprintRightWeight = Mth.lerp(alpha, sprintRightWeight, targets.right * sprintTarget);

		float baseAlpha = smoothingAlpha(BASE_BLEND_SECONDS);
		groundMotionWeight = Mth.lerp(baseAlpha, groundMotionWeight, moving ? 1.0F : 0.0F);
		sprintWeight = Mth.lerp(baseAlpha, sprintWeight, sprintTarget);
	}

	// Sideways input takes priority over forward/backward input; only one direction gets weight.
	private static DirectionWeights directionTargets(LocalPlayer player) {
		float forward = Mth.clamp(player.zza, -1.0F, 1.0F);
		float sideways = Mth.clamp(player.xxa, -1.0F, 1.0F);
		// Positive sideways input fills the left weight and negative fills the right. For example,
		// zza 1 with xxa 0.98 gives left 0.98 and forward 0.
		if (sideways > 0.01F) return new DirectionWeights(0.0F, 0.0F, Math.max(0.0F, sideways), 0.0F);
		if (sideways < -0.01F) return new DirectionWeights(0.0F, 0.0F, 0.0F, Math.max(0.0F, -sideways));
		// With no input at all, every weight is 0.
		return forward < -0.01F ? new DirectionWeights(0.0F, Math.max(0.0F, -forward), 0.0F, 0.0F) : new DirectionWeights(Math.max(0.0F, forward), 0.0F, 0.0F, 0.0F);
	}

	/**
	 * On the ground, a fresh landing or a leftover JUMP or FALL becomes LAND, and LAND holds until
	 * the land clip's length has passed. In the air, enough fall distance wins first, then the
	 * short LAND guard, then a jump. Otherwise the state is unchanged, so walking off a ledge
	 * stays NONE until the fall distance is exceeded.
	 */
	private AirState resolveAirState(boolean grounded, boolean justLanded, boolean fallenFarEnough) {
		AirState current = currentAirState();
		if (grounded) {
			if (justLanded || current == AirState.JUMP || current == AirState.FALL) return AirState.LAND;
			// When there is no land clip, isFinished is true, so LAND ends at once.
			return current == AirState.LAND && !topAirLayer().isFinished(landClip) ? AirState.LAND : AirState.NONE;
		}
		if (fallenFarEnough) return AirState.FALL;
		if (current == AirState.LAND && topAirLayer().ageSeconds < LAND_REENTRY_GUARD_SECONDS) return AirState.LAND;
		if (current == AirState.JUMP || airborneStartedWithJump) return AirState.JUMP;
		return current;
	}

	private void transitionAirState(AirState target) {
		AirState current = currentAirState();
		transitionAirState(target, airTransitionDuration(current, target));
	}

	/**
	 * Asking for the state that is already current adds nothing, so repeated requests each tick do
	 * not stack layers.
	 */
	private void transitionAirState(AirState target, float duration) {
		AirState current = currentAirState();
		if (current == target) return;
		airLayers.add(new AirLayer(current, target, duration));
	}

	/**
	 * Every layer ages each tick.
	 */
	private void tickAirLayers() {
		for (AirLayer layer : airLayers) layer.tick();
		if (airLayers.isEmpty()) return;

		AirLayer top = topAirLayer();
		// Lower layers are dropped only once the top layer's weight is 1 on both the previous and
		// the current tick. Before that, render interpolation could still blend below 1 and show
		// the lower layers.
		if (top.isFullyActive()) {
			while (airLayers.size() > 1) airLayers.remove(0);
		}
		// A fully weighted NONE layer means no air pose remains, so the stack empties and
		// topAirLayer falls back to the shared NONE sentinel.
		if (top.state == AirState.NONE && top.isFullyActive()) airLayers.clear();
	}

	private void updateGroundVisualWeight() {
		previousGroundVisualWeight = groundVisualWeight;
		AirLayer activeLayer = topAirLayer();
		// NONE fading in after an air state raises the ground pose along a smoothstep. JUMP or
		// FALL entered from the ground fades the ground pose out, and between two air states it
		// stays at 0.
		groundVisualWeight = switch (activeLayer.state) {
			case NONE -> activeLayer.previousState == AirState.NONE ? 1.0F : smoothStep(activeLayer.weight);
			case JUMP, FALL -> activeLayer.previousState == AirState.NONE ? 1.0F - smoothStep(activeLayer.weight) : 0.0F;
			// A LAND entered straight from the ground starts from full visibility and eases toward
			// the reveal curve as the layer's weight rises, so the ground pose does not drop out
			// suddenly.
			case LAND -> activeLayer.revealGroundDuringEntry
				? Mth.lerp(activeLayer.weight, 1.0F, landingGroundReveal(activeLayer.ageSeconds))
				: landingGroundReveal(activeLayer.ageSeconds);
		};
	}

	/**
	 * For a 1.0 s clip at age 0.775 s, (0.775 - 0.55) / 0.45 = 0.5, and smoothStep gives 0.5. Any
	 * age before 55% of the clip clamps to 0, and with no land clip the ground shows fully.
	 */
	private float landingGroundReveal(float landingAgeSeconds) {
		if (!hasLength(landClip)) return 1.0F;
		float progress = landingAgeSeconds / landClip.getLength();
		return smoothStep((progress - LAND_GROUND_REVEAL_START) / (1.0F - LAND_GROUND_REVEAL_START));
	}

	/**
	 * The static NONE sentinel means callers never have to check for an empty stack.
	 */
	private AirLayer topAirLayer() {
		return airLayers.isEmpty() ? AirLayer.NONE : airLayers.get(airLayers.size() - 1);
	}

	private AirState currentAirState() {
		return topAirLayer().state;
	}

	/**
	 * A target of NONE returns 0, which makes a layer that is fully weighted from the start.
	 */
	private static float airTransitionDuration(AirState from, AirState to) {
		if (to == AirState.JUMP) return JUMP_TRANSITION_SECONDS;
		if (to == AirState.FALL) return FALL_TRANSITION_SECONDS;
		if (to == AirState.LAND) return from == AirState.NONE ? GROUND_TO_LAND_TRANSITION_SECONDS : LAND_TRANSITION_SECONDS;
		return 0.0F;
	}

	/**
	 * The peak resets on the ground and at takeoff, and otherwise tracks the highest Y reached, so
	 * fall distance is measured from the top of the arc. For example, with a peak at Y 65.2, FALL
	 * begins below Y 62.2.
	 */
	private void updateAirbornePeak(LocalPlayer player, boolean grounded, boolean justLeftGround) {
		if (grounded) {
			airbornePeakY = player.getY();
		} else if (justLeftGround) {
			airbornePeakY = player.getY();
		} else {
			airbornePeakY = Math.max(airbornePeakY, player.getY());
		}
	}

	/**
	 * Idle, walk and sprint are all sampled at the same interpolated phase. Walk is blended toward
	 * sprint by the sprint weight, and idle is then blended toward that result by the motion
	 * weight.
	 */
	private ArmPose sampleGroundPose(String boneName, float partialTicks) {
		float phase = Mth.lerp(partialTicks, previousPhaseSeconds, phaseSeconds);
		ArmPose idle = sampleLoopPose(idleClip, boneName, phase);
		ArmPose walk = sampleDirectionalPose(false, boneName, phase, partialTicks);
		ArmPose sprint = sampleDirectionalPose(true, boneName, phase, partialTicks);
		float moving = Mth.lerp(partialTicks, previousGroundMotionWeight, groundMotionWeight);
		float sprintBlend = Mth.lerp(partialTicks, previousSprintWeight, sprintWeight);
		ArmPose movement = blend(walk, sprint, sprintBlend);
		return blend(idle, movement, moving);
	}

	private float groundKeyframeWeight(float partialTicks) {
		return groundKeyframeCoverage(partialTicks) * interpolatedGroundVisualWeight(partialTicks);
	}

	/**
	 * For example, with no idle clip, a moving weight of 0.5 and full walk coverage, lerp(0.5, 0,
	 * 1) gives 0.5, so half the ground motion stays procedural. The result is clamped to the range
	 * 0 to 1.
	 */
	private float groundKeyframeCoverage(float partialTicks) {
		float moving = Mth.lerp(partialTicks, previousGroundMotionWeight, groundMotionWeight);
		float sprintBlend = Mth.lerp(partialTicks, previousSprintWeight, sprintWeight);
		float idleCoverage = hasLength(idleClip) ? 1.0F : 0.0F;
		float walkCoverage = directionalCoverage(false, partialTicks);
		float sprintCoverage = directionalCoverage(true, partialTicks);
		float motionCoverage = Mth.lerp(sprintBlend, walkCoverage, sprintCoverage);
		return Mth.clamp(Mth.lerp(moving, idleCoverage, motionCoverage), 0.0F, 1.0F);
	}

	private float interpolatedGroundVisualWeight(float partialTicks) {
		return Mth.lerp(partialTicks, previousGroundVisualWeight, groundVisualWeight);
	}

	// Fraction of the current direction weights that is backed by an actual clip.
	private float directionalCoverage(boolean sprint, float partialTicks) {
		// Sprint has no backward direction, so the backward weight is 0 for sprint.
		float forward = sprint
			? Mth.lerp(partialTicks, previousSprintForwardWeight, sprintForwardWeight)
			: Mth.lerp(partialTicks, previousWalkForwardWeight, walkForwardWeight);
		float left = sprint
			? Mth.lerp(partialTicks, previousSprintLeftWeight, sprintLeftWeight)
			: Mth.lerp(partialTicks, previousWalkLeftWeight, walkLeftWeight);
		float right = sprint
			? Mth.lerp(partialTicks, previousSprintRightWeight, sprintRightWeight)
			: Mth.lerp(partialTicks, previousWalkRightWeight, walkRightWeight);
		float backward = sprint ? 0.0F : Mth.lerp(partialTicks, previousWalkBackwardWeight, walkBackwardWeight);
		float total = forward + backward + left + right;
		// Zero total direction weight, as when standing still, gives 0 coverage.
		if (total <= 0.0001F) return 0.0F;

		// Only directions with a usable clip count. For example, left 0.6 with no left clip plus
		// forward 0.4 with a forward clip gives 0.4.
		float available = (hasLength(sprint ? sprintForwardClip() : walkForwardClip()) ? forward : 0.0F)
			+ (hasLength(sprint ? sprintLeftClip : walkLeftClip) ? left : 0.0F)
			+ (hasLength(sprint ? sprintRightClip : walkRightClip) ? right : 0.0F)
			+ (!sprint && hasLength(walkBackwardClip) ? backward : 0.0F);
		return available / total;
	}

	/**
	 * Each direction clip is weighted by its interpolated weight through WeightedArmPose. When no
	 * clip adds anything, the result is identity.
	 */
	private ArmPose sampleDirectionalPose(boolean sprint, String boneName, float phase, float partialTicks) {
		WeightedArmPose blend = new WeightedArmPose();
		if (sprint) {
			blend.add(sprintForwardClip(), Mth.lerp(partialTicks, previousSprintForwardWeight, sprintForwardWeight), boneName, phase);
			blend.add(sprintLeftClip, Mth.lerp(partialTicks, previousSprintLeftWeight, sprintLeftWeight), boneName, phase);
			blend.add(sprintRightClip, Mth.lerp(partialTicks, previousSprintRightWeight, sprintRightWeight), boneName, phase);
		} else {
			blend.add(walkForwardClip(), Mth.lerp(partialTicks, previousWalkForwardWeight, walkForwardWeight), boneName, phase);
			blend.add(walkBackwardClip, Mth.lerp(partialTicks, previousWalkBackwardWeight, walkBackwardWeight), boneName, phase);
			blend.add(walkLeftClip, Mth.lerp(partialTicks, previousWalkLeftWeight, walkLeftWeight), boneName, phase);
			blend.add(walkRightClip, Mth.lerp(partialTicks, previousWalkRightWeight, walkRightWeight), boneName, phase);
		}
		return blend.pose == null ? ArmPose.identity() : blend.pose;
	}

	/**
	 * Layers blend from oldest to newest. The first is blended in from identity by its eased
	 * weight, and each later layer blends over the running result, so a fully weighted top layer
	 * replaces everything beneath it.
	 */
	private ArmPose sampleAirDelta(String boneName, float partialTicks) {
		if (airLayers.isEmpty()) return ArmPose.identity();
		AirLayer first = airLayerAt(0);
		ArmPose result = blend(ArmPose.identity(), sampleAirDelta(first, boneName, partialTicks), first.interpolatedWeight(partialTicks));
		for (int i = 1; i < airLayers.size(); i++) {
			AirLayer layer = airLayerAt(i);
			result = blend(result, sampleAirDelta(layer, boneName, partialTicks), layer.interpolatedWeight(partialTicks));
		}
		return result;
	}

	private AirLayer airLayerAt(int index) {
		return airLayers.get(index);
	}

	/**
	 * A NONE layer has no clip and gives identity, so fading to NONE returns the delta to rest.
	 * FALL loops on the layer's age, while JUMP and LAND play once.
	 */
	private ArmPose sampleAirDelta(AirLayer layer, String boneName, float partialTicks) {
		AnimationClip clip = clipFor(layer.state);
		if (!hasLength(clip)) return ArmPose.identity();
		float time = layer.interpolatedAge(partialTicks);
		return layer.state == AirState.FALL
			? sampleLoopPose(clip, boneName, time)
			: sampleOneShotPose(clip, boneName, time);
	}

	/**
	 * The clamps keep walk between 0.75 and 1.45 times real time and sprint between 1.10 and 1.90,
	 * and the current sprint weight blends between the two.
	 */
	private float phaseSpeed(double horizontalSpeedSquared) {
		float speed = (float) Math.sqrt(Math.max(0.0D, horizontalSpeedSquared));
		float walkSpeed = Mth.clamp(0.65F + speed * 3.6F, 0.75F, 1.45F);
		float sprintSpeed = Mth.clamp(0.95F + speed * 3.8F, 1.10F, 1.90F);
		return Mth.lerp(sprintWeight, walkSpeed, sprintSpeed);
	}

	/**
	 * Returns true when at least one clip has a positive length. When none does, tick deactivates
	 * the whole machine.
	 */
	private boolean loadAvailableClips(Minecraft client) {
		LocalPlayer player = client.player;
		idleClip = resolveLocomotionClip(player, IDLE_CLIP, "idle");
		walkClip = resolveLocomotionClip(player, WALK_CLIP, "walk");
		walkForwardClip = resolveLocomotionClip(player, WALK_FORWARD_CLIP, "walk_forward", "walkforward", "walk");
		walkBackwardClip = resolveLocomotionClip(player, WALK_BACKWARD_CLIP, "walk_backward", "walkback", "backward");
		walkLeftClip = resolveLocomotionClip(player, WALK_LEFT_CLIP, "walk_left", "walkleft");
		walkRightClip = resolveLocomotionClip(player, WALK_RIGHT_CLIP, "walk_right", "walkright");
		sprintClip = resolveLocomotionClip(player, SPRINT_CLIP, "sprint");
		sprintForwardClip = resolveLocomotionClip(player, SPRINT_FORWARD_CLIP, "sprint_forward", "sprintforward", "sprint");
		sprintLeftClip = resolveLocomotionClip(player, SPRINT_LEFT_CLIP, "sprint_left", "sprintleft");
		sprintRightClip = resolveLocomotionClip(player, SPRINT_RIGHT_CLIP, "sprint_right", "sprintright");
		// Air clips that are currently playing are kept so a held-item change does not swap them mid-animation.
		AnimationClip fallbackJumpClip = PunchyAnimationManager.resolveCustomClip(JUMP_CLIP);
		// While a JUMP layer is on top, the current jump clip is kept and is replaced by the
		// default only when it has no length. The fall and land blocks below follow the same rule.
		if (!airLayers.isEmpty() && currentAirState() == AirState.JUMP) {
			if (!hasLength(jumpClip)) jumpClip = fallbackJumpClip;
		} else {
			jumpClip = resolveLocomotionClip(player, fallbackJumpClip, "jump", "locomotionjump");
		}
		AnimationClip fallbackFallClip = PunchyAnimationManager.resolveCustomClip(FALL_CLIP);
		if (!airLayers.isEmpty() && currentAirState() == AirState.FALL) {
			if (!hasLength(fallClip)) fallClip = fallbackFallClip;
		} else {
			fallClip = resolveLocomotionClip(player, fallbackFallClip, "fall", "falling");
		}
		AnimationClip fallbackLandClip = PunchyAnimationManager.resolveCustomClip(LAND_CLIP);
		if (!airLayers.isEmpty() && currentAirState() == AirState.LAND) {
			if (!hasLength(landClip)) landClip = fallbackLandClip;
		} else {
			landClip = resolveLocomotionClip(player, fallbackLandClip, "landing", "land", "locomotionlanding");
		}
		logClipAvailabilityIfChanged();
		return hasLength(idleClip) || hasLength(walkClip) || hasLength(walkForwardClip) || hasLength(walkBackwardClip)
			|| hasLength(walkLeftClip) || hasLength(walkRightClip) || hasLength(sprintClip)
			|| hasLength(sprintForwardClip) || hasLength(sprintLeftClip) || hasLength(sprintRightClip)
			|| hasLength(jumpClip) || hasLength(fallClip) || hasLength(landClip);
	}

	/**
	 * The three air-clip resolvers are called when their state is entered, and they use the same
	 * type names as loadAvailableClips.
	 */
	private AnimationClip resolveJumpClip(LocalPlayer player) {
		return resolveLocomotionClip(player, JUMP_CLIP, "jump", "locomotionjump");
	}

	private AnimationClip resolveFallClip(LocalPlayer player) {
		return resolveLocomotionClip(player, FALL_CLIP, "fall", "falling");
	}

	private AnimationClip resolveLandingClip(LocalPlayer player) {
		return resolveLocomotionClip(player, LAND_CLIP, "landing", "land", "locomotionlanding");
	}

	private AnimationClip resolveLocomotionClip(LocalPlayer player, String fallbackName, String... types) {
		AnimationClip fallback = PunchyAnimationManager.resolveCustomClip(fallbackName);
		return resolveLocomotionClip(player, fallback, types);
	}

	/**
	 * The main-hand item is used, or the offhand item when the main hand is empty. A configured
	 * name is used only when it resolves to a clip with positive length; otherwise the fallback is
	 * returned, and a null player also gives the fallback.
	 */
	private AnimationClip resolveLocomotionClip(LocalPlayer player, AnimationClip fallback, String... types) {
		if (player == null) return fallback;
		ItemStack stack = player.getMainHandItem();
		if (stack == null || stack.isEmpty()) stack = player.getOffhandItem();
		String configuredName = ToolTuning.getLocomotionAnimationName(stack, types);
		if (configuredName == null || configuredName.isBlank()) return fallback;

		AnimationClip configured = PunchyAnimationManager.resolveCustomClip(configuredName);
		return hasLength(configured) ? configured : fallback;
	}

	private void logClipAvailabilityIfChanged() {
		// The forward entries use the fallback getters, so a generic walk or sprint clip counts as
		// forward.
		String availability = "idle=" + hasLength(idleClip)
			+ " walk=[forward=" + hasLength(walkForwardClip())
			+ ",backward=" + hasLength(walkBackwardClip)
			+ ",left=" + hasLength(walkLeftClip)
			+ ",right=" + hasLength(walkRightClip) + "]"
			+ " sprint=[forward=" + hasLength(sprintForwardClip())
			+ ",left=" + hasLength(sprintLeftClip)
			+ ",right=" + hasLength(sprintRightClip) + "]"
			+ " jump=" + hasLength(jumpClip)
			+ " fall=" + hasLength(fallClip)
			+ " land=" + hasLength(landClip);
		if (!availability.equals(loggedClipAvailability)) {
			loggedClipAvailability = availability;
			logAirClipContinuity();
		}
	}

	private void logAirClipContinuity() {
		// Runs only when jump, fall and land clips all exist. It measures how far the end of the
		// jump sits from the start of the fall and the start of the landing.
		if (!hasLength(jumpClip) || !hasLength(fallClip) || !hasLength(landClip)) return;
		airEndpointDistance(jumpClip, jumpClip.getLength(), fallClip, 0.0F);
		airEndpointDistance(jumpClip, jumpClip.getLength(), landClip, 0.0F);
	}

	/**
	 * Adds the pose distances of both arms, each measured at the given time.
	 */
	private float airEndpointDistance(AnimationClip from, float fromTime, AnimationClip to, float toTime) {
		ArmPose leftFrom = sampleOneShotPose(from, "left_arm", fromTime);
		ArmPose rightFrom = sampleOneShotPose(from, "right_arm", fromTime);
		ArmPose leftTo = sampleOneShotPose(to, "left_arm", toTime);
		ArmPose rightTo = sampleOneShotPose(to, "right_arm", toTime);
		return poseDistance(leftFrom, leftTo) + poseDistance(rightFrom, rightTo);
	}

	/**
	 * Swimming, climbing, riding and elytra gliding all switch keyframe locomotion off.
	 */
	private static boolean canUseLocomotion(Minecraft client) {
		if (client == null || client.player == null) return false;
		LocalPlayer player = client.player;
		return !player.isPassenger()
			&& !player.isFallFlying()
			&& !player.isInWater()
			&& !player.isUnderWater()
			&& !player.onClimbable();
	}

	private AnimationClip clipFor(AirState state) {
		return switch (state) {
			case NONE -> null;
			case JUMP -> jumpClip;
			case FALL -> fallClip;
			case LAND -> landClip;
		};
	}

	/**
	 * The forward direction falls back to the generic walk clip, and sprintForwardClip below does
	 * the same with sprint.
	 */
	private AnimationClip walkForwardClip() {
		return hasLength(walkForwardClip) ? walkForwardClip : walkClip;
	}

	private AnimationClip sprintForwardClip() {
		return hasLength(sprintForwardClip) ? sprintForwardClip : sprintClip;
	}

	private ArmPose sampleLoopPose(AnimationClip clip, String boneName, float phase) {
		if (!hasLength(clip)) return ArmPose.identity();
		float length = clip.getLength();
		// The clip time is phase times authored speed, wrapped into the clip length. For example,
		// phase 2.5 at speed 1 on a 1 s clip gives 0.5. Java's % keeps the sign, so negative
		// results are moved up by one length.
		float time = phase * authoredSpeed(clip, phase) % length;
		if (time < 0.0F) time += length;
		return armPose(sampler.sampleClipPose(clip, boneName, time));
	}

	// The last "anim_speed_<value>" timeline effect reached in the clip overrides its default speed multiplier.
	private static float authoredSpeed(AnimationClip clip, float phase) {
		// The phase is wrapped into the clip so the timeline query looks only at effects reached
		// within the current loop.
		float localPhase = phase;
		if (clip.getLength() > 0.0F) {
			localPhase %= clip.getLength();
			if (localPhase < 0.0F) localPhase += clip.getLength();
		}

		float speed = Float.NaN;
		for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(localPhase)) {
			for (String effect : entry.getValue()) {
				if (effect == null) continue;
				String token = effect.trim().toLowerCase(Locale.ROOT);
				if (!token.startsWith("anim_speed_")) continue;
				try {
					// A comma is accepted as the decimal mark, so anim_speed_1,5 gives 1.5. Values
					// are clamped to 0.25 through 5.5, and unparseable or non-finite values are
					// ignored.
					float parsed = Float.parseFloat(token.substring("anim_speed_".length()).replace(',', '.'));
					if (Float.isFinite(parsed)) speed = Mth.clamp(parsed, 0.25F, 5.50F);
				} catch (NumberFormatException ignored) {
				}
			}
		}
		// Without an authored effect, the manager's per-clip multiplier applies.
		return Float.isNaN(speed) ? PunchyAnimationManager.clipSpeedMultiplier(clip) : speed;
	}

	private ArmPose sampleOneShotPose(AnimationClip clip, String boneName, float time) {
		if (!hasLength(clip)) return ArmPose.identity();
		// Time is capped at the clip length, so the last frame holds once a one-shot has ended.
		return armPose(sampler.sampleClipPoseClamped(clip, boneName, Math.min(time, clip.getLength())));
	}

	private void deactivate() {
		active = false;
		previousGrounded = false;
		previousFlying = false;
		airborneTicks = 0;
		airbornePeakY = 0.0D;
		airborneStartedWithJump = false;
		previousPhaseSeconds = 0.0F;
		phaseSeconds = 0.0F;
		previousGroundMotionWeight = 0.0F;
		groundMotionWeight = 0.0F;
		// The visual weight resets to 1, not 0, matching its starting value.
		previousGroundVisualWeight = 1.0F;
		groundVisualWeight = 1.0F;
		previousSprintWeight = 0.0F;
		sprintWeight = 0.0F;
		previousWalkForwardWeight = 0.0F;
		walkForwardWeight = 0.0F;
		previousWalkBackwardWeight = 0.0F;
		walkBackwardWeight = 0.0F;
		previousWalkLeftWeight = 0.0F;
		walkLeftWeight = 0.0F;
		previousWalkRightWeight = 0.0F;
		walkRightWeight = 0.0F;
		previousSprintForwardWeight = 0.0F;
		sprintForwardWeight = 0.0F;
		previousSprintLeftWeight = 0.0F;
		sprintLeftWeight = 0.0F;
		previousSprintRightWeight = 0.0F;
		sprintRightWeight = 0.0F;
		airLayers.clear();
	}

	private static boolean hasLength(AnimationClip clip) {
		return clip != null && clip.getLength() > 0.0F;
	}

	private static float smoothingAlpha(float seconds) {
		// This is exponential smoothing per tick with the given time constant. The 0.001 floor
		// avoids dividing by zero.
		return 1.0F - (float) Math.exp(-TICK_SECONDS / Math.max(0.001F, seconds));
	}

	private static float smoothStep(float value) {
		float t = Mth.clamp(value, 0.0F, 1.0F);
		// For example, 0.25 gives 0.0625 × 2.5 = 0.15625. Input is clamped first, so results stay
		// between 0 and 1.
		return t * t * (3.0F - 2.0F * t);
	}

	private static ArmPose armPose(PoseHandler.ExternalPose pose) {
		return pose == null ? ArmPose.identity() : ArmPose.from(pose);
	}

	/**
	 * Positions and rotations add, while scales multiply, so an identity additive changes nothing.
	 */
	private static ArmPose applyAdditive(ArmPose base, ArmPose additive) {
		return new ArmPose(
			new Vector3f(base.position).add(additive.position),
			new Vector3f(base.rotationDegrees).add(additive.rotationDegrees),
			new Vector3f(base.scale).mul(additive.scale)
		);
	}

	/**
	 * Squared position difference plus squared shortest-path rotation difference in degrees. The
	 * rotation term is weighted by 0.015 so that degrees weigh in roughly alongside block offsets.
	 */
	private static float poseDistance(ArmPose from, ArmPose to) {
		Vector3f position = new Vector3f(from.position).sub(to.position);
		Vector3f rotation = new Vector3f(
			shortestDegrees(from.rotationDegrees.x, to.rotationDegrees.x),
			shortestDegrees(from.rotationDegrees.y, to.rotationDegrees.y),
			shortestDegrees(from.rotationDegrees.z, to.rotationDegrees.z)
		);
		return position.lengthSquared() + rotation.lengthSquared() * 0.015F;
	}

	/**
	 * Progress is clamped to the range 0 to 1, and rotations take the shortest way round each
	 * axis.
	 */
	private static ArmPose blend(ArmPose from, ArmPose to, float progress) {
		float t = Mth.clamp(progress, 0.0F, 1.0F);
		return new ArmPose(
			new Vector3f(from.position).lerp(to.position, t),
			lerpRotation(from.rotationDegrees, to.rotationDegrees, t),
			new Vector3f(from.scale).lerp(to.scale, t)
		);
	}

	private static Vector3f lerpRotation(Vector3f from, Vector3f to, float t) {
		return new Vector3f(
			lerpDegrees(from.x, to.x, t),
			lerpDegrees(from.y, to.y, t),
			lerpDegrees(from.z, to.z, t)
		);
	}

	private static float lerpDegrees(float from, float to, float progress) {
		return from + shortestDegrees(from, to) * Mth.clamp(progress, 0.0F, 1.0F);
	}

	private static float shortestDegrees(float from, float to) {
		// From 350 to 10: (10 - 350) % 360 is -340, which becomes 20, so the turn goes forward 20
		// degrees rather than back 340.
		float delta = (to - from) % 360.0F;
		if (delta > 180.0F) delta -= 360.0F;
		if (delta < -180.0F) delta += 360.0F;
		return delta;
	}

	private static float radians(float degrees) {
		return (float) Math.toRadians(degrees);
	}

	private enum AirState {
		NONE,
		JUMP,
		FALL,
		LAND
	}

	/**
	 * Keeps a running weighted average. Each new pose is blended in by weight / newTotal, so after
	 * 0.6 and 0.4 the second pose gets t = 0.4 and positions and scales end at the weighted mean.
	 */
	private final class WeightedArmPose {
		private ArmPose pose;
		private float totalWeight;

		private void add(AnimationClip clip, float weight, String boneName, float phase) {
			// Missing clips and near-zero weights are skipped rather than added as identity, so
			// they do not pull the average toward rest.
			if (!hasLength(clip) || weight <= 0.0001F) return;
			ArmPose next = sampleLoopPose(clip, boneName, phase);
			if (pose == null) {
				pose = next;
				totalWeight = weight;
				return;
			}
			float nextTotal = totalWeight + weight;
			pose = blend(pose, next, weight / nextTotal);
			totalWeight = nextTotal;
		}
	}

	/**
	 * One cross-fade toward state. Its weight climbs linearly to 1 over transitionDuration, and
	 * its age, counted from creation, serves as the clip time.
	 */
	private static final class AirLayer {
		/**
		 * A shared sentinel with duration 0, so it is fully weighted. It is never put in the list
		 * and never ticked.
		 */
		private static final AirLayer NONE = new AirLayer(AirState.NONE, AirState.NONE, 0.0F);

		private final AirState state;
		private final AirState previousState;
		private final boolean revealGroundDuringEntry;
		private final float transitionDuration;
		private float ageSeconds;
		private float previousAgeSeconds;
		private float weight;
		private float previousWeight;

		private AirLayer(AirState previousState, AirState state, float transitionDuration) {
			this.state = state;
			this.previousState = previousState;
			// Only a LAND entered straight from the ground reveals the ground pose during its
			// fade-in.
			this.revealGroundDuringEntry = state == AirState.LAND && previousState == AirState.NONE;
			this.transitionDuration = transitionDuration;
			this.weight = transitionDuration <= 0.0F ? 1.0F : 0.0F;
			this.previousWeight = weight;
		}

		private void tick() {
			previousAgeSeconds = ageSeconds;
			ageSeconds += TICK_SECONDS;
			previousWeight = weight;
			// For example, a 0.18 s fade adds 0.05 / 0.18 ≈ 0.278 per tick and reaches 1 on the
			// fourth tick.
			weight = transitionDuration <= 0.0F ? 1.0F : Math.min(1.0F, weight + TICK_SECONDS / transitionDuration);
		}

		private float interpolatedWeight(float partialTicks) {
			float linear = Mth.lerp(partialTicks, previousWeight, weight);
			// The linear weight is eased with a smoothstep, so layers start and end their fades
			// gently.
			return linear * linear * (3.0F - 2.0F * linear);
		}

		private float interpolatedAge(float partialTicks) {
			return Mth.lerp(partialTicks, previousAgeSeconds, ageSeconds);
		}

		private boolean isFullyActive() {
			return weight >= 1.0F && previousWeight >= 1.0F;
		}

		/**
		 * A null clip counts as finished. The parameter shadows the outer field, so the caller
		 * chooses which clip to test.
		 */
		private boolean isFinished(AnimationClip landClip) {
			return landClip == null || ageSeconds >= landClip.getLength();
		}
	}

	private record DirectionWeights(float forward, float backward, float left, float right) {
	}

	/**
	 * Rotations are in degrees, and the scale is multiplicative, so identity has scale 1 on each
	 * axis.
	 */
	private record ArmPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
		private static ArmPose identity() {
			return new ArmPose(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
		}

		private boolean isIdentity() {
			return position.lengthSquared() < 0.0000001F
				&& rotationDegrees.lengthSquared() < 0.0000001F
				&& Math.abs(scale.x - 1.0F) < 0.0001F
				&& Math.abs(scale.y - 1.0F) < 0.0001F
				&& Math.abs(scale.z - 1.0F) < 0.0001F;
		}

		private static ArmPose from(PoseHandler.ExternalPose pose) {
			// Non-legacy poses copy their components directly. Legacy poses are split from a
			// matrix into translation, XYZ Euler angles from the normalized rotation (57.29578
			// converts radians to degrees) and scale.
			if (!pose.isLegacy()) {
				return new ArmPose(
					new Vector3f(pose.position()),
					new Vector3f(pose.rotationDegrees()),
					new Vector3f(pose.scale())
				);
			}

			Matrix4f transform = pose.legacyTransform();
			Vector3f position = transform.getTranslation(new Vector3f());
			Vector3f rotation = transform.getUnnormalizedRotation(new Quaternionf())
				.normalize()
				.getEulerAnglesXYZ(new Vector3f())
				.mul(57.29578F);
			return new ArmPose(position, rotation, transform.getScale(new Vector3f()));
		}
	}
}
