/*
 * Runs the client-side animation layer. init registers keybinds, loads config, starts the compat
 * hooks, and registers a reload listener and a tick callback. A resource load that fails is
 * retried with doubling waits. Each load that succeeds is followed twenty ticks later by one extra
 * "settled" load. Session trackers are cleared whenever the level object changes or is absent.
 * Then, when a player exists, the game is not paused and the mod is enabled, the callback ticks
 * the static state machines in a fixed order. Other classes read the shared machines through the
 * getters, and the offhand render checks combine the hand-equip machine with the animation
 * manager.
 */
package punchy.client;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.input.AnimationKeybinds;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.render.CreatureBucketAnimator;
import punchy.client.render.MacePhysics;
import punchy.client.render.OutlinePackBypassCache;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.AttackStateMachine;
import punchy.client.state.BoatPaddleStateMachine;
import punchy.client.state.BoatRowingStateMachine;
import punchy.client.state.BowStateMachine;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.ContainerCloseAnimationState;
import punchy.client.state.CrawlStateMachine;
import punchy.client.state.CrossbowStateMachine;
import punchy.client.state.DryOutStateMachine;
import punchy.client.state.FallingStateMachine;
import punchy.client.state.FireStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.HorseRidingStateMachine;
import punchy.client.state.IdlePoseStateMachine;
import punchy.client.state.InspectActionTracker;
import punchy.client.state.InspectStateMachine;
import punchy.client.state.InterfaceDelayState;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MiningStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.MudStateMachine;
import punchy.client.state.ShieldStateMachine;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.client.state.SwimmingStateMachine;
import punchy.client.state.TridentStateMachine;
import punchy.client.state.TriggerableActionTracker;
import punchy.client.state.TriggerableKeybinds;
import punchy.client.state.TriggerableStateMachine;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;
import punchy.client.state.WakeUpStateMachine;
import punchy.client.state.WalkOnWaterStateMachine;
import punchy.client.tuning.MixPackKeybinds;
import punchy.client.tuning.MixProfileManager;
import punchy.client.tuning.TuningEditorKeybinds;
import punchy.client.tuning.TuningKeybinds;
import punchy.compat.BetterCombatCompat;
import punchy.compat.EmfEtfCemCompat;
import punchy.compat.FirstPersonModelCompat;
import punchy.compat.SpatialGuiCompat;
import punchy.compat.SpellEngineCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.compat.entityculling.EntityCullingCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/**
 * Main client-side class for Punchy.
 */
public final class PunchyClient {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Minimum length of getDeltaMovement, in blocks per tick, for gliding to keep the offhand
     * visible. For example, a delta of (0.4, -0.2, 0.3) has length about 0.54 and stays below it.
     */
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55f;

    /**
     * Each state machine is a single static instance that lives as long as the class. MUD_STATE is
     * public, so other classes read it directly.
     */
    private static final MiningStateMachine MINING_STATE = new MiningStateMachine();
    public static final MudStateMachine MUD_STATE = new MudStateMachine();
    private static final SweatStateMachine SWEAT_STATE = new SweatStateMachine();

    private static final UseItemStateMachine USE_STATE = new UseItemStateMachine();
    private static final AttackStateMachine ATTACK_STATE = new AttackStateMachine();
    private static final BowStateMachine BOW_STATE = new BowStateMachine();
    private static final CrossbowStateMachine CROSSBOW_STATE = new CrossbowStateMachine();
    private static final SpearStateMachine SPEAR_STATE = new SpearStateMachine();
    private static final ShieldStateMachine SHIELD_STATE = new ShieldStateMachine();
    private static final TridentStateMachine TRIDENT_STATE = new TridentStateMachine();
    private static final ConsumeStateMachine CONSUME_STATE = new ConsumeStateMachine();
    private static final SwimmingStateMachine SWIM_STATE = new SwimmingStateMachine();
    private static final WalkOnWaterStateMachine WALK_ON_WATER_STATE = new WalkOnWaterStateMachine();
    private static final DryOutStateMachine DRY_OUT_STATE = new DryOutStateMachine();
    private static final BoatRowingStateMachine ROW_STATE = new BoatRowingStateMachine();
    /**
     * These getters hand out the same shared instances that the tick callback drives, not new
     * copies.
     */
    public static WalkOnWaterStateMachine getWalkOnWaterStateMachine() { return WALK_ON_WATER_STATE; }
    private static final HorseRidingStateMachine HORSE_RIDING_STATE = new HorseRidingStateMachine();
    public static HorseRidingStateMachine getHorseRidingStateMachine() { return HORSE_RIDING_STATE; }
    private static final KeyframeLocomotionStateMachine KEYFRAME_LOCOMOTION_STATE = new KeyframeLocomotionStateMachine();
    public static KeyframeLocomotionStateMachine getKeyframeLocomotionStateMachine() { return KEYFRAME_LOCOMOTION_STATE; }
    private static final CrawlStateMachine CRAWL_STATE = new CrawlStateMachine();
    public static CrawlStateMachine getCrawlStateMachine() { return CRAWL_STATE; }
    private static final ClimbStateMachine CLIMB_STATE = new ClimbStateMachine();
    private static final FireStateMachine FIRE_STATE = new FireStateMachine();
    /**
     * Taken from MovementStateMachine.get() instead of being constructed here, so this class ticks
     * the instance that any other caller of get() also sees.
     */
    private static final MovementStateMachine MOVEMENT_STATE = MovementStateMachine.get();

    private static final HandEquipStateMachine HAND_EQUIP_STATE = new HandEquipStateMachine();

    private static final FallingStateMachine FALLING_STATE = new FallingStateMachine();

    private static final InspectStateMachine INSPECT_STATE = new InspectStateMachine();

    private static final IdlePoseStateMachine IDLE_POSE_STATE = new IdlePoseStateMachine();

    private static final TriggerableStateMachine TRIGGERABLE_STATE = new TriggerableStateMachine();

    private static final BoatPaddleStateMachine BOAT_PADDLE_STATE = new BoatPaddleStateMachine();

    private static final WakeUpStateMachine WAKE_UP_STATE = new WakeUpStateMachine();

    /**
     * Stays false until onResourceReload finishes every step. While it is false, the tick callback
     * keeps calling onResourceReload on the retry schedule.
     */
    private static boolean RESOURCES_READY = false;
    /**
     * Countdown armed after a normal successful load. When it reaches zero, the settled pass runs.
     */
    private static int RESOURCE_RELOAD_SETTLE_TICKS = 0;
    /**
     * True only while the settled pass runs. That pass therefore does not arm another countdown,
     * which would otherwise repeat a reload every 20 ticks forever.
     */
    private static boolean RESOURCE_RELOAD_IS_SETTLED_PASS = false;
    private static final int RESOURCE_RELOAD_SETTLE_DELAY_TICKS = 20;
    /**
     * Retry waits start at 20 ticks and double after each failure up to 200: 20, 40, 80, 160, 200,
     * 200. RESOURCE_RELOAD_RETRY_TICKS is the wait still remaining.
     */
    private static final int RESOURCE_RELOAD_RETRY_INITIAL_TICKS = 20;
    private static final int RESOURCE_RELOAD_RETRY_MAX_TICKS = 200;
    private static int RESOURCE_RELOAD_RETRY_TICKS = 0;
    private static int RESOURCE_RELOAD_RETRY_DELAY_TICKS = RESOURCE_RELOAD_RETRY_INITIAL_TICKS;
    /**
     * Compared by reference, so any new level object triggers a reset, even one for the same
     * world. Null means no reset has been tied to a level yet.
     */
    private static Object LAST_TRANSIENT_RESET_LEVEL = null;

    private PunchyClient() {}

    /**
     * Checks if the offhand should be suppressed from rendering.
     */
    public static boolean shouldSuppressOffhandRender(Player player) {
        // A null player gets no suppression.
        if (HAND_EQUIP_STATE == null || player == null) {
            return false;
        }

        // Attack-driven suppression comes first and beats both the fast-flight reveal and
        // force-shown items.
        if (PunchyAnimationManager.shouldSuppressOffhandForAttack()) {
            return true;
        }

        // Only the local player can get the flight reveal, because the helper returns false for
        // any other Player.
        boolean keepVisibleForFlightPose = shouldKeepOffhandVisibleForFastFlight(player);
        // Equip suppression or lowering overrides the fast-flight reveal.
        if (keepVisibleForFlightPose
                && player instanceof LocalPlayer localPlayer
                && (HAND_EQUIP_STATE.isOffhandRenderSuppressed() || HAND_EQUIP_STATE.shouldLowerOffhand(localPlayer))) {
            keepVisibleForFlightPose = false;
        }
        // When the reveal survives the equip checks, the offhand shows regardless of force-show or
        // equip state.
        if (keepVisibleForFlightPose) {
            return false;
        }

        // The offhand arm is opposite the main arm.
        HumanoidArm offArm = player.getMainArm() == HumanoidArm.RIGHT
                ? HumanoidArm.LEFT
                : HumanoidArm.RIGHT;

        // Only unlock if explicitly force-shown for that arm.
        if (PunchyAnimationManager.isItemForceShown(offArm)) {
            return false;
        }

        // Suppress offhand while equip state is active.
        return HAND_EQUIP_STATE.isOffhandRenderSuppressed();
    }

    /**
     * Returns true while the local player is gliding fast enough for the elytra flight pose.
     */
    private static boolean shouldKeepOffhandVisibleForFastFlight(Player player) {
        // For remote players this returns false, so their offhand falls through to the force-show
        // and equip checks.
        if (!(player instanceof LocalPlayer localPlayer)) {
            return false;
        }
        if (!PunchyConfig.enableElytraFlightAnimation()) {
            return false;
        }
        // Standing on ground, swimming or being in water each cancels the reveal, even when the
        // fall-flying flag is still set.
        if (localPlayer.onGround() || localPlayer.isSwimming() || localPlayer.isInWater()) {
            return false;
        }
        if (!localPlayer.isFallFlying()) {
            return false;
        }
        Vec3 velocity = localPlayer.getDeltaMovement();
        // A null velocity counts as zero speed, which is below the threshold, so the result is
        // false.
        float speed = velocity == null ? 0.0f : (float) velocity.length();
        return speed >= ELYTRA_OFFHAND_SHOW_SPEED_MIN;
    }

    /**
     * Returns true if the off-hand should be lowered for the current player action.
     */
    public static boolean shouldLowerOffhand(LocalPlayer player) {
        // Same guard as the render check. It delegates to the equip machine so callers need not
        // reach the instance.
        if (HAND_EQUIP_STATE == null || player == null) {
            return false;
        }
        return HAND_EQUIP_STATE.shouldLowerOffhand(player);
    }

    /**
     * Registers keybinds, compat hooks, the resource reload listener and the client tick handler.
     */
    public static void init() {
        // Keybinds are registered before config is loaded. The animation speed is set only after
        // PunchyConfig.load, so it reflects the loaded value.
        TuningEditorKeybinds.register();
        TuningKeybinds.register();
        MixPackKeybinds.register();
        AnimationKeybinds.register();

        PunchyConfig.load();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());

        // Compat hooks are initialized before the tick callback is registered, because the
        // callback asks them isAvailable on every tick.
        BetterCombatCompat.initialize();
        SpellEngineCompat.initialize();
        SwordBlockingMechanicsCompat.initialize();

        // Resource reloads under the id punchy:animation_loader run onResourceReload, which is the
        // same method the retry and settle paths below call.
        Services.CLIENT.registerReloadListener(
                Identifier.fromNamespaceAndPath("punchy", "animation_loader"),
                PunchyClient::onResourceReload);

        Services.CLIENT.registerClientTickEnd(client -> {
            // Runs before every early return, so triggerable keybinds are ticked even with no
            // player, while paused, or with the mod disabled.
            TriggerableKeybinds.tick();

            // RESOURCES_READY starts false and the retry countdown starts at 0. The first tick
            // that has a resource manager therefore loads at once, and later failures wait out the
            // backoff.
            if (!RESOURCES_READY && client.getResourceManager() != null) {
                if (RESOURCE_RELOAD_RETRY_TICKS > 0) {
                    RESOURCE_RELOAD_RETRY_TICKS--;
                } else {
                    onResourceReload(client.getResourceManager());
                }
            }

            // Twenty ticks after a normal success, the load runs once more with the settled flag
            // raised. The flag is lowered right after that call. If this pass fails,
            // RESOURCES_READY drops and the retry path takes over.
            if (RESOURCE_RELOAD_SETTLE_TICKS > 0 && client.getResourceManager() != null) {
                RESOURCE_RELOAD_SETTLE_TICKS--;
                if (RESOURCE_RELOAD_SETTLE_TICKS == 0) {
                    RESOURCE_RELOAD_IS_SETTLED_PASS = true;
                    onResourceReload(client.getResourceManager());
                    RESOURCE_RELOAD_IS_SETTLED_PASS = false;
                }
            }

            // Reset transient sets when the client world instance changes and again on exit.
            if (client.player != null && client.level != null && client.getResourceManager() != null) {
                // Held as Object because only its identity matters here.
                Object currentLevel = client.level;
                if (LAST_TRANSIENT_RESET_LEVEL != currentLevel) {
                    resetTransientWorldState();
                    LAST_TRANSIENT_RESET_LEVEL = currentLevel;
                }
            } else if (client.level == null) {
                resetTransientWorldState();
                LAST_TRANSIENT_RESET_LEVEL = null;
            }

            // Everything below needs a player.
            if (client.player == null) {
                return;
            }

            // While paused, nothing below runs, including the model-part triggers that still tick
            // when the mod is disabled.
            if (!client.isPaused()) {
                if (!PunchyConfig.isModEnabled()) {
                    // Still tick model-part triggers while the mod is disabled.
                    ModelPartsParticleSystem.tickTriggers(client);
                    return;
                }

                // beginTick and flush bracket the state machines ticked between them. Machines
                // ticked after flush, such as horse riding and keyframe locomotion, fall outside
                // that window.
                AnimationIntentCoordinator.beginTick();
                PunchyAnimationManager.flushPendingMixReload(client);

                EntityCullingCompat.tick();

                LocalPlayer player = client.player;

                // Better Combat handling is active only with its config toggle on, a first-person
                // camera, no blacklisted hand, and no first-person-model rendering.
                // applyVanillaItemDisplay receives the result on every tick, so the display turns
                // off as well as on.
                if (BetterCombatCompat.isAvailable()) {
                    boolean firstPerson = client.options.getCameraType().isFirstPerson();
                    boolean hasBlacklistedHand = PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
                            || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND);
                    boolean firstPersonModelActive = FirstPersonModelCompat.isRenderingPlayer()
                            || FirstPersonModelCompat.shouldApplyThirdPersonAnimations(client);
                    boolean compatActive = PunchyConfig.isBetterCombatCompatEnabled()
                            && firstPerson && !hasBlacklistedHand && !firstPersonModelActive;
                    BetterCombatCompat.applyVanillaItemDisplay(compatActive);
                    if (compatActive) {
                        BetterCombatCompat.forceStopAttackAnimation(player);
                        // Only suppress Better Combat item poses when no hand is blacklisted.
                        if (!PunchyAnimationManager.isAnyHandBlacklisted()) {
                            BetterCombatCompat.suppressItemPoses(player);
                        }
                    }
                }

                // Spell Engine reuses the Better Combat toggle and the same camera and blacklist
                // test, but ignores the first-person-model state.
                if (SpellEngineCompat.isAvailable()) {
                    boolean firstPerson = client.options.getCameraType().isFirstPerson();
                    boolean hasBlacklistedHand = PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
                            || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND);
                    boolean compatActive = PunchyConfig.isBetterCombatCompatEnabled()
                            && firstPerson && !hasBlacklistedHand;
                    SpellEngineCompat.applyFirstPersonAnimations(compatActive);
                }
                FirstPersonModelCompat.tick(client);

                // Clear animations for blacklisted hands.
                PunchyAnimationManager.enforceBlacklist(client);

                // Read once so that both handlers below step with the same speed. Their 0.05 step
                // is one tick at 20 ticks per second.
                float speed = PunchyAnimationManager.ANIMATION_SPEED;

                PunchyThirdPersonAnimationManager.tick(client);

                MINING_STATE.tick(client);
                MUD_STATE.tick(client);
                ContainerCloseAnimationState.tick(client);
                // Stop any sweat playback.
                SweatStateMachine.stopWet();
                CONSUME_STATE.tick(client);
                USE_STATE.tick(client);
                BOW_STATE.tick(client);
                CROSSBOW_STATE.tick(client);
                SPEAR_STATE.tick(client);
                SHIELD_STATE.tick(client);
                TRIDENT_STATE.tick(client);
                FIRE_STATE.tick(client);
                ATTACK_STATE.tick(client);

                FALLING_STATE.tick(client);
                INSPECT_STATE.tick(client);
                TRIGGERABLE_STATE.tick(client);

                SWIM_STATE.tick(client);
                DRY_OUT_STATE.tick(client);
                CRAWL_STATE.tick(client);
                CLIMB_STATE.tick(client);
                // Rowing and paddling are both gated by the same config flag, so they turn off
                // together.
                if (!PunchyConfig.disableBoatFirstPersonAnimations()) {
                    ROW_STATE.tick(client);
                }
                WAKE_UP_STATE.tick(client);

                // The equip checks below read HandEquipStateMachine's static state after this tick
                // has run it, and after the action machines above.
                HAND_EQUIP_STATE.tick(client);
                WALK_ON_WATER_STATE.tick(client);
                // While an equip transition runs, queued intents are discarded unless the offhand
                // equip is detached for a mainhand action or a shield opposite-equip is running.
                // This happens before flush, so discarded intents are never applied.
                if (HandEquipStateMachine.isEquipInProgress()
                        && !HandEquipStateMachine.isOffhandEquipDetachedForMainhandAction()
                        && !HandEquipStateMachine.isShieldOppositeEquipInProgress()) {
                    AnimationIntentCoordinator.discardPendingForEquipTransition();
                }

                if (!PunchyConfig.disableBoatFirstPersonAnimations()) {
                    BOAT_PADDLE_STATE.tick(client);
                }
                AnimationIntentCoordinator.flush();
                ModelPartsParticleSystem.tickTriggers(client);
                HORSE_RIDING_STATE.tick(client);
                KEYFRAME_LOCOMOTION_STATE.tick(client);
                PunchyAnimationManager.POSE_HANDLER.tick(0.05f, speed);
                SpatialGuiCompat.tick(client);
                PunchyAnimationManager.syncSourceHandToActiveClip();
                BedrockItemSystem.get().tick(client);
                PunchyAnimationManager.SWIM_HANDLER.tick(0.05f, speed);
                ModelPartsSystem.get().tick(client);
                IDLE_POSE_STATE.tick(client);
                MOVEMENT_STATE.tick(client);
                // Mace physics is skipped entirely when native item physics is disabled in config.
                if (!PunchyConfig.disableNativeItemPhysics()) {
                    MacePhysics.get().tick(player);
                }
                InterfaceDelayState.tick(client);
                PunchyAnimationManager.updateUseMeshSuppression(client);
                PunchyAnimationManager.updateItemOverrides(client);
                PunchyAnimationManager.updateSoundEffects(client);
            }
        });
    }

    /**
     * Clearing the countdown first means a call from any path cancels a retry that is still
     * waiting.
     */
    private static void onResourceReload(ResourceManager resourceManager) {
        RESOURCE_RELOAD_RETRY_TICKS = 0;

        // A missing resource manager, client or game directory marks resources not ready and
        // schedules the next attempt with a longer wait.
        if (resourceManager == null) {
            RESOURCES_READY = false;
            scheduleResourceReloadRetry();
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gameDirectory == null) {
            RESOURCES_READY = false;
            scheduleResourceReloadRetry();
            return;
        }

        // Config is loaded before the animation speed and the animations that use it. If the
        // tuning load fails, the animations loaded above stay in place, the remaining steps are
        // skipped, and a retry is scheduled.
        CreatureBucketAnimator.onResourceReload(resourceManager);
        PunchyConfig.load();
        MixProfileManager.restoreActiveProfileForStartup();
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        PunchyAnimationManager.loadAnimations(resourceManager);

        PunchyThirdPersonAnimationManager.loadAnimations(resourceManager);

        if (!PunchyTuningConfig.loadAndApply(resourceManager)) {
            RESOURCES_READY = false;
            scheduleResourceReloadRetry();
            return;
        }

        // Refresh the outline bypass cache.
        OutlinePackBypassCache.refresh();

        TriggerableKeybinds.reload();

        ModelPartsParticleSystem.resetAll();

        ModelPartsSystem.get().onResourceReload(resourceManager);

        BedrockItemSystem.get().onResourceReload(resourceManager);
        EmfEtfCemCompat.onResourceReload(resourceManager);

        // A success resets the backoff, so a later failure starts again from 20 ticks.
        RESOURCES_READY = true;
        RESOURCE_RELOAD_RETRY_TICKS = 0;
        RESOURCE_RELOAD_RETRY_DELAY_TICKS = RESOURCE_RELOAD_RETRY_INITIAL_TICKS;

        // Only a success outside the settled pass arms the countdown, so each such load gets
        // exactly one follow-up pass.
        if (!RESOURCE_RELOAD_IS_SETTLED_PASS) {
            RESOURCE_RELOAD_SETTLE_TICKS = RESOURCE_RELOAD_SETTLE_DELAY_TICKS;
        }
    }

    /**
     * The current delay is used now and doubled for next time, capped at 200. For example, a delay
     * of 160 is used as the wait and becomes 200, not 320.
     */
    private static void scheduleResourceReloadRetry() {
        RESOURCE_RELOAD_RETRY_TICKS = RESOURCE_RELOAD_RETRY_DELAY_TICKS;
        RESOURCE_RELOAD_RETRY_DELAY_TICKS = Math.min(
                RESOURCE_RELOAD_RETRY_MAX_TICKS,
                RESOURCE_RELOAD_RETRY_DELAY_TICKS * 2);
    }

    /**
     * Clears session-scoped particles, container-close animation, spatial GUI session, attack
     * session state and the four action trackers. Loaded resources are left as they are.
     */
    private static void resetTransientWorldState() {
        ModelPartsParticleSystem.resetAll();
        ContainerCloseAnimationState.reset();
        SpatialGuiCompat.resetSession();
        ATTACK_STATE.resetSessionState();
        AttackActionTracker.clear();
        UseActionTracker.clear();
        InspectActionTracker.clear();
        TriggerableActionTracker.clear();
    }
}
