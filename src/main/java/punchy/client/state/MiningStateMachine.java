/*
 * Client-side per-tick controller that decides whether the main hand counts as mining and drives
 * the shared pose handler to match. tick reads MiningActionTracker, smooths brief gaps with grace
 * windows, and defers to HandEquipStateMachine when items change or equip animations run. It then
 * either keeps a single looping mining or punch clip going, or steps a three-clip start/loop/end
 * "mining_v2" sequence through its phases. Every animation change goes through
 * AnimationIntentCoordinator as a MINING request, and those callbacks record the active clip, arm
 * and timing fields that later stop and ownership checks read. Teardown always goes through
 * clearMiningState and resetMiningV2, because several fields must be reset together.
 */
package punchy.client.state;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

public class MiningStateMachine {

    /**
     * Window in nanoseconds, 250 ms, passed to MiningActionTracker.peekRecentTarget when the
     * crosshair is not on a solid block.
     */
    private static final long MINING_TARGET_LOCK_NANOS = 250_000_000L;
    /**
     * 90 ms window for the "very recent target" grace check in shouldKeepMiningActive.
     */
    private static final long RECENT_TARGET_GRACE_NANOS = 90_000_000L;
    /**
     * 180 ms window for the "recent mining chain" grace check in shouldKeepMiningActive.
     */
    private static final long RECENT_MINING_CHAIN_NANOS = 180_000_000L;
    /**
     * Ticks that mining stays forced on after a clip is requested; minStopTick is set to
     * lastTriggerTick + 2.
     */
    private static final long MIN_MINING_DURATION_TICKS = 2L;
    /**
     * Trigger intervals are mapped onto start speeds: 1 tick or less gives the fastest start, 6
     * ticks or more gives the slowest.
     */
    private static final long MINING_V2_FASTEST_TRIGGER_TICKS = 1L;
    private static final long MINING_V2_SLOWEST_TRIGGER_TICKS = 6L;
    /**
     * When the mining animation is disabled for the stack, holding attack on a target re-records
     * an attack at most once every 6 ticks.
     */
    private static final long DISABLED_MINING_COMBO_REPEAT_TICKS = 6L;
    /**
     * Range of the mining_v2 start-clip speed factor, and the lerp weight that moves it toward
     * each new target speed.
     */
    private static final float MINING_V2_START_SPEED_MIN = 1.0f;
    private static final float MINING_V2_START_SPEED_MAX = 2.35f;
    private static final float MINING_V2_START_SPEED_RESPONSE = 0.45f;
    /**
     * How many seconds before the start clip ends the loop or end transition is requested.
     */
    private static final float V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS = 0.25f;
    private static final float STOP_IMMEDIATE_BLEND_OUT_SECONDS = 0.30f;
    /**
     * Maximum grace ticks for each shouldKeepMiningActive check. All three share one counter, so
     * at most two grace ticks are granted per release.
     */
    private static final int TARGETED_GRACE_TICKS = 2;
    private static final int RECENT_TARGET_GRACE_TICKS = 1;
    private static final int RECENT_CHAIN_GRACE_TICKS = 2;
    /**
     * The mining result from the previous tick; fresh starts and stops are found by comparing
     * against it.
     */
    private boolean wasMining = false;
    /**
     * Set when the tool changed mid-mining; while set, tick holds off mining until the equip cycle
     * finishes or can be aborted.
     */
    private boolean pendingToolEquip = false;

    /**
     * True only for a non-empty, non-spear stack whose mining animation is not disabled and which
     * has a custom "mining" or "mining_v2" animation type configured.
     */
    public static boolean ownsBlockAnimation(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && !PunchyTuningConfig.isMiningAnimationDisabledForStack(stack)
                && !SpearStateMachine.isSpearStack(stack)
                && (ToolTuning.hasCustomAnimationType(stack, "mining")
                        || ToolTuning.hasCustomAnimationType(stack, "mining_v2"));
    }

    /**
     * Phase of the three-clip mining_v2 sequence. tickMiningV2 switches on it every tick, and NONE
     * means no sequence is running.
     */
    private enum MiningV2Phase {
        NONE,
        START,
        LOOP,
        LOOP_END_PENDING,
        END
    }

    /**
     * Copied from the active custom entry; they decide whether releasing attack cuts the clip at
     * once and whether that cut blends out.
     */
    private boolean stopImmediateOnRelease = false;
    private boolean skipBlendOut = false;
    /**
     * Clip and arm last requested by this machine; ownsActiveClip uses them so stops only touch
     * animations started here.
     */
    private AnimationClip activeClip = null;
    private HumanoidArm activeArm = null;
    /**
     * Copy of the main-hand stack when mining last played; hasItemChanged and the offhand-swap
     * check compare against it.
     */
    private ItemStack lastMiningStack = ItemStack.EMPTY;
    /**
     * -1 means no minimum duration is pending.
     */
    private long minStopTick = -1;

    private MiningV2Phase miningV2Phase = MiningV2Phase.NONE;
    private PunchyTuningConfig.CustomAnimationEntry miningV2Entry = null;
    private AnimationClip miningV2StartClip = null;
    private AnimationClip miningV2LoopClip = null;
    private AnimationClip miningV2EndClip = null;
    private ItemStack lastMiningV2Stack = ItemStack.EMPTY;
    /**
     * -1 until the first trigger, so the first trigger uses the minimum start speed.
     */
    private long miningV2LastTriggerTick = -1;
    private float miningV2StartSpeed = MINING_V2_START_SPEED_MIN;
    private long lastDisabledMiningComboTick = -1;
    /**
     * Input gesture already promoted to an attack on the disabled path; it stops one gesture from
     * firing twice.
     */
    private long lastDisabledMiningGesture = -1;
    /**
     * Gesture id recorded at the last punch request; a trigger carrying a different gesture
     * restarts the looping clip.
     */
    private long lastMiningGesture = -1;

    /**
     * Each call runs a fixed order: blacklist teardown, disabled-animation path, grace smoothing,
     * equip coordination, then either the mining_v2 path or the classic looping path. Every branch
     * either updates wasMining or returns.
     */
    public void tick(Minecraft client) {
        if (client == null || client.player == null || client.gameMode == null) return;

        ItemStack stack = client.player.getMainHandItem();
        // A blacklisted main hand tears down everything this machine owns. The forced stop skips
        // the mining_v2 end clip.
        if (PunchyAnimationManager.isHandBlacklisted(client, InteractionHand.MAIN_HAND)) {
            if (wasMining) {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                stopMiningAnimation(client, true);
                clearMiningState();
                resetMiningV2();
            } else {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            }
            wasMining = false;
            return;
        }
        // With the animation disabled, mining becomes attack records instead. The first trigger of
        // each new gesture records one, then repeats come every 6 ticks while attack is held on a
        // target. Example: a trigger at tick 100 records and stores 100; still holding at 106
        // records again.
        if (PunchyTuningConfig.isMiningAnimationDisabledForStack(stack)) {
            boolean miningActive = MiningActionTracker.isMiningActive() && !client.gameMode.isSpectator();
            boolean miningTriggered = MiningActionTracker.consumeTrigger();
            long now = currentTick();
            boolean targetStillExists = MiningActionTracker.peekTarget() != null;
            boolean repeatReady = miningActive
                    && isAttackDown(client)
                    && targetStillExists
                    && (lastDisabledMiningComboTick < 0L
                    || now - lastDisabledMiningComboTick >= DISABLED_MINING_COMBO_REPEAT_TICKS);
            if (shouldPromoteDisabledMining(miningTriggered, repeatReady, AttackActionTracker.peekInputGesture())) {
                AttackActionTracker.recordAttack(InteractionHand.MAIN_HAND);
                lastDisabledMiningComboTick = now;
            }
            // Any looping or phased animation left over from before the stack became disabled is
            // force-stopped.
            if (wasMining || miningV2Phase != MiningV2Phase.NONE) {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                stopMiningAnimation(client, true);
                clearMiningState();
                resetMiningV2();
            } else {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            }
            wasMining = false;
            return;
        }
        // Leaving the disabled path forgets its timing, so the next disabled stretch starts fresh.
        lastDisabledMiningComboTick = -1;
        lastDisabledMiningGesture = -1;

        boolean rawMining = MiningActionTracker.isMiningActive() && !client.gameMode.isSpectator();
        long now = currentTick();
        // Raw tracker state is smoothed so a few ticks of lost target do not restart the clip.
        boolean mining = shouldKeepMiningActive(rawMining, client, now);
        boolean triggered = MiningActionTracker.consumeTrigger();

        // If triggered but not yet flagged as mining, treat as mining
        if (triggered && !mining && !client.gameMode.isSpectator()) {
            mining = true;
        }

        // An active hand-out equip takes precedence; mining state is dropped and nothing plays
        // this tick.
        if (HandEquipStateMachine.shouldTreatHandOutActive()) {
            clearMiningForEquipTransition();
            return;
        }
        // While a tool equip is pending, mining waits. It only cuts in during a "hand_in" equip
        // that it may abort; if the abort fails, the tick ends. Once no equip is running, the flag
        // clears and mining proceeds.
        if (pendingToolEquip) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            if (HandEquipStateMachine.isEquipInProgress()) {
                if (!"hand_in".equals(HandEquipStateMachine.getActiveType())
                        || !mining
                        || !shouldAbortEquipForMainHand(client)) {
                    return;
                }
                pendingToolEquip = false;
                if (!HandEquipStateMachine.abortEquipForAction(client, InteractionHand.MAIN_HAND)) {
                    return;
                }
            } else {
                pendingToolEquip = false;
            }
        }

        // Stays true while a phase is running even if the stack no longer resolves, so a running
        // sequence can reach its end.
        boolean hasMiningV2 = hasMiningV2Entry(client, stack) || miningV2Phase != MiningV2Phase.NONE;
        if (isFunctionalSwapFromMainToOffhand(client, stack)) {
            // The last mining item moved to the offhand; ignore this item diff.
            lastMiningStack = copyStack(stack);
            return;
        }
        // A real tool change mid-mining starts an immediate equip cycle and defers mining until it
        // ends (see pendingToolEquip).
        if (wasMining && hasItemChanged(lastMiningStack, stack)) {
            pendingToolEquip = true;
            HandEquipStateMachine.triggerImmediateEquipCycle(client, InteractionHand.MAIN_HAND);
            clearMiningForEquipTransition();
            return;
        }
        // Mining during an equip aborts it when this hand's arm is the one equipping; if the abort
        // fails, the tick is skipped.
        if (mining && HandEquipStateMachine.isEquipInProgress() && shouldAbortEquipForMainHand(client)) {
            if (!HandEquipStateMachine.abortEquipForAction(client, InteractionHand.MAIN_HAND)) {
                return;
            }
        }
        if (triggered && hasMiningV2 && HandEquipStateMachine.isEquipInProgress() && shouldAbortEquipForMainHand(client)) {
            if (!HandEquipStateMachine.abortEquipForAction(client, InteractionHand.MAIN_HAND)) {
                return;
            }
        }

        if (hasMiningV2) {
            // Immediate stop on release applies only if the entry asked for it, the tracker shows
            // no mining or trigger, and the attack key is up.
            if (!mining && !triggered && miningV2Phase != MiningV2Phase.NONE && stopImmediateOnRelease && !isAttackDown(client)) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                if (skipBlendOut) {
                    PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
                } else {
                    PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
                }
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
                clearMiningState();
                resetMiningV2();
                wasMining = false;
                return;
            }
            // Idle with no phase just clears the persistent type. Otherwise it keeps the type set
            // and advances the phase machine.
            if (!mining && !triggered && miningV2Phase == MiningV2Phase.NONE) {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            } else {
                ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "mining", true, true);
                tickMiningV2(client, stack, rawMining, mining, triggered);
            }
            wasMining = mining;
            return;
        }

        // Classic path: one clip looped for as long as mining lasts.
        if (mining) {
            ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "mining", true, true);
            PunchyAnimationManager.POSE_HANDLER.setLooping(true);
            boolean itemChanged = hasItemChanged(lastMiningStack, stack);
            if (itemChanged && isFunctionalSwapFromMainToOffhand(client, stack)) {
                wasMining = true;
                return;
            }
            // The clip is re-requested on a fresh start, when the handler stopped, on an item
            // change, or on a trigger from a new input gesture.
            if (!wasMining || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || itemChanged
                    || (triggered && lastMiningGesture != AttackActionTracker.peekInputGesture())) {
                playPunch();
            }
        } else if (wasMining) {
            if (isFunctionalSwapFromMainToOffhand(client, stack)) {
                wasMining = true;
                return;
            }
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            stopMiningAnimation(client, false);
            clearMiningState();
        } else {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
        }

        wasMining = mining;
    }

    /**
     * Clip lookup order: the custom "mining" entry; otherwise "punch", replaced by
     * "attack_trident" for tridents. For tool kinds, an axe tries "mining_sideways", then any tool
     * tries the "mining" type fallback, and last "mining_foward" for pickaxe, hoe and axe or
     * "mining_digging" for shovel. Other items keep "punch".
     */
    private void playPunch() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        ItemStack stack = mc.player.getMainHandItem();
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack,
                VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining");
        AnimationClip clip = resolveCustomMiningClip(mc, stack, entry);
        String resolutionPath = "custom_entry";
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
            PunchyTuningConfig.getMixPreferredOptionForType(stack, "mining");
            clip = PunchyAnimationManager.resolveHandedClip("punch", mc, InteractionHand.MAIN_HAND, preferredOption);
            resolutionPath = "fallback_punch";
            if (stack.getItem() instanceof TridentItem) {
                AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip("attack_trident", mc, InteractionHand.MAIN_HAND, preferredOption);
                if (tridentClip != null) {
                    clip = tridentClip;
                    resolutionPath = "fallback_trident";
                }
            } else if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.HOE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.AXE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
                if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                    clip = PunchyAnimationManager.resolveHandedClip("mining_sideways", mc, InteractionHand.MAIN_HAND, preferredOption);
                    if (clip != null) {
                        resolutionPath = "fallback_kind_sideways";
                    }
                }
                if (clip == null) {
                    clip = PunchyAnimationManager.resolveTypeFallbackClip("mining", mc, InteractionHand.MAIN_HAND, preferredOption);
                    if (clip != null) {
                        resolutionPath = "fallback_type_alias";
                    }
                }
                if (clip == null) {
                    if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", mc, InteractionHand.MAIN_HAND, preferredOption);
                        resolutionPath = "fallback_kind_forward";
                    } else if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", mc, InteractionHand.MAIN_HAND, preferredOption);
                        resolutionPath = "fallback_kind_axe_forward";
                    } else {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_digging", mc, InteractionHand.MAIN_HAND, preferredOption);
                        resolutionPath = "fallback_kind_digging";
                    }
                }
            }
        } else {
            CustomAnimationResolver.applyLoopSpeed(entry);
        }

        if (clip == null) return;

        // Blend-in is skipped if the entry says so. With no entry, it is also skipped when the
        // idle-pose setting asks or the last trigger was within 4 ticks.
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendIn(entry)
                || (entry == null && (CustomAnimationResolver.shouldSkipBlendInOnIdlePose() || shouldSkipBlendIn()));
        boolean stopImmediately = CustomAnimationResolver.shouldStopImmediately(entry);
        boolean skipOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
        // Values are captured now so the request callback uses this tick's clip and a private copy
        // of the stack.
        AnimationClip requestedClip = clip;
        ItemStack requestedStack = copyStack(stack);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            CustomAnimationResolver.applyLoopSpeed(entry);
            activeArm = arm;
            activeClip = requestedClip;
            stopImmediateOnRelease = stopImmediately;
            skipBlendOut = skipOut;
            primeOppositeArmOverlapDuringEquip(mc, InteractionHand.MAIN_HAND, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            CustomAnimationResolver.playConfiguredClip(requestedClip, entry, speedMultiplier, skipBlendIn, false);
            lastTriggerTick = currentTick();
            lastMiningGesture = AttackActionTracker.peekInputGesture();
            // Example: requested at tick 500, so shouldKeepMiningActive keeps mining on through
            // tick 501 even if the tracker drops.
            minStopTick = lastTriggerTick + MIN_MINING_DURATION_TICKS;
            lastMiningStack = requestedStack;
        });
    }

    /**
     * Null and empty both become ItemStack.EMPTY, so later comparisons never see null.
     */
    private ItemStack copyStack(ItemStack stack) {
        return stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
    }

    /**
     * A trigger with a gesture not yet promoted wins once and is remembered. Example: last 5,
     * trigger with gesture 7 gives true and stores 7; another trigger with 7 falls back to
     * repeatReady.
     */
    boolean shouldPromoteDisabledMining(boolean triggered, boolean repeatReady, long gesture) {
        boolean freshGesture = triggered && gesture != lastDisabledMiningGesture;
        if (freshGesture) {
            lastDisabledMiningGesture = gesture;
            return true;
        }
        return repeatReady;
    }

    /**
     * A different item always counts as changed. For the same item, each compared component must
     * be present in both stacks and equal; the second loop only needs presence because values were
     * compared in the first. Example: a pickaxe losing durability is unchanged, while one gaining
     * a custom name is changed.
     */
    private boolean hasItemChanged(ItemStack previous, ItemStack current) {
        ItemStack prev = previous == null ? ItemStack.EMPTY : previous;
        ItemStack now = current == null ? ItemStack.EMPTY : current;
        if (!prev.is(now.getItem())) return true;
        for (TypedDataComponent<?> dataComponent : now.getComponents()) {
            if (shouldIgnoreComponentForMiningDiff(dataComponent.type())) continue;
            if (!prev.getComponents().has(dataComponent.type())) return true;
            if (!Objects.equals(prev.get(dataComponent.type()), dataComponent.value())) return true;
        }
        for (TypedDataComponent<?> dataComponent : prev.getComponents()) {
            if (shouldIgnoreComponentForMiningDiff(dataComponent.type())) continue;
            if (!now.getComponents().has(dataComponent.type())) return true;
        }
        return false;
    }

    /**
     * Null types are compared normally. Components registered outside the "minecraft" namespace
     * are ignored as well.
     */
    private boolean shouldIgnoreComponentForMiningDiff(DataComponentType<?> type) {
        if (type == null) return false;
        // Damage and enchantment changes don't count as a tool change.
        if (type == DataComponents.DAMAGE || type == DataComponents.ENCHANTMENTS) return true;
        Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
        return id != null && !"minecraft".equals(id.getNamespace());
    }

    /**
     * True when the remembered mining stack now sits unchanged in the offhand and the main hand
     * differs from it, i.e. the tool moved hands.
     */
    private boolean isFunctionalSwapFromMainToOffhand(Minecraft client, ItemStack currentMain) {
        if (client == null || client.player == null) return false;
        if (lastMiningStack == null || lastMiningStack.isEmpty()) return false;
        ItemStack currentOff = client.player.getOffhandItem();
        if (!ItemStack.isSameItemSameComponents(lastMiningStack, currentOff)) return false;
        return hasItemChanged(lastMiningStack, currentMain);
    }

    /**
     * Null without a stack or entry; otherwise the resolver's clip, which may itself be null.
     */
    private AnimationClip resolveCustomMiningClip(Minecraft client, ItemStack stack, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null || entry == null) return null;
        return CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack,
                "mining",
                entry,
                client,
                InteractionHand.MAIN_HAND
        ).clip();
    }

    /**
     * Counts as mining_v2 only when the entry is phased and all three of its clips resolve.
     */
    private boolean hasMiningV2Entry(Minecraft client, ItemStack stack) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining_v2");
        if (entry == null) return false;
        MiningV2Selection selection = resolveMiningV2Selection(client, stack, entry);
        return selection.isValid();
    }

    /**
     * Each tick: update start speed on a trigger, then (re)start the sequence if needed, refresh
     * the entry flags, handle restarts from END, and finally advance the current phase.
     */
    private void tickMiningV2(Minecraft client, ItemStack stack, boolean rawMining, boolean mining, boolean triggered) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining_v2");
        MiningV2Selection selection = entry != null ? resolveMiningV2Selection(client, stack, entry) : MiningV2Selection.INVALID;
        hasTrackableMiningTarget(client);
        if (triggered) {
            registerMiningV2Trigger();
        }

        // An invalid selection with no phase running falls back to the classic looping punch,
        // using the same restart conditions.
        if (miningV2Phase == MiningV2Phase.NONE) {
            if (!selection.isValid()) {
                if (mining) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                    if (!wasMining || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || hasItemChanged(lastMiningStack, stack)) {
                        playPunch();
                    }
                }
                return;
            }
            if (!mining && !triggered) {
                return;
            }
        }

        // The entry is compared by reference, so a different resolved entry object restarts the
        // sequence.
        boolean needsRestart = miningV2Phase == MiningV2Phase.NONE
                || hasItemChanged(lastMiningV2Stack, stack)
                || miningV2Entry != entry;

        if (needsRestart) {
            if (!selection.isValid()) {
                resetMiningV2();
                return;
            }
            miningV2Entry = entry;
            stopImmediateOnRelease = CustomAnimationResolver.shouldStopImmediately(entry);
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
            miningV2StartClip = selection.start();
            miningV2LoopClip = selection.loop();
            miningV2EndClip = selection.end();
            startMiningV2(selection.start());
            lastMiningV2Stack = copyStack(stack);
            lastMiningStack = copyStack(stack);
            return;
        }

        // If the stack no longer resolves an entry, the remembered entry keeps supplying loop
        // speed and stop flags.
        PunchyTuningConfig.CustomAnimationEntry activeEntry = entry != null ? entry : miningV2Entry;
        if (activeEntry != null) {
            CustomAnimationResolver.applyLoopSpeed(activeEntry);
            stopImmediateOnRelease = CustomAnimationResolver.shouldStopImmediately(activeEntry);
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(activeEntry);
        }

        // Mining again, or a new trigger, while the end clip plays restarts from the start clip
        // instead of waiting.
        if (mining && miningV2Phase == MiningV2Phase.END && selection.isValid()) {
            restartMiningV2FromTrigger(selection.start());
            lastMiningV2Stack = copyStack(stack);
            lastMiningStack = copyStack(stack);
            return;
        }

        if (triggered && miningV2Phase == MiningV2Phase.END) {
            restartMiningV2FromTrigger(selection.start());
            lastMiningV2Stack = copyStack(stack);
            lastMiningStack = copyStack(stack);
            return;
        }

        // Stored before the switch so next tick's restart check compares against this tick's
        // stack.
        lastMiningV2Stack = copyStack(stack);
        lastMiningStack = copyStack(stack);

        PoseHandlerWrapper handler = new PoseHandlerWrapper();
        switch (miningV2Phase) {
            // The start clip keeps getting the current smoothed speed. Example: a 1.0 s start clip
            // asks for the handoff once current time reaches 0.75 s, or at once if it stopped
            // playing. It then goes to the loop if attack is still held while mining, otherwise to
            // the end.
            case START -> {
                applyMiningV2StartSpeed(selection.start());
                if (handler.isNearClipEnd(selection.start(), V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS)) {
                    if (isAttackDown(client) && mining) {
                        transitionToMiningV2Loop(selection.loop(), true);
                    } else {
                        transitionToMiningV2End(miningV2EndClip);
                    }
                }
            }
            // While attack is held, a stopped loop is restarted and a playing loop stays looping.
            // On release the loop is sent to the end clip.
            case LOOP -> {
                if (isAttackDown(client) && mining) {
                    if (!handler.isPlaying(selection.loop())) {
                        transitionToMiningV2Loop(selection.loop(), false);
                    } else {
                        PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                    }
                } else {
                    beginMiningV2LoopEnd();
                }
            }
            // A trigger while not mining waits. A loop still playing has looping turned off so it
            // ends on its own, and once it stops, the end clip is requested.
            case LOOP_END_PENDING -> {
                if (triggered) {
                    if (!mining) return;
                    restartMiningV2FromTrigger(selection.start());
                } else if (handler.isPlaying(selection.loop())) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                } else {
                    transitionToMiningV2End(miningV2EndClip);
                }
            }
            // The sequence resets once the end clip is neither playing nor the handler's current
            // clip.
            case END -> {
                if (!handler.isPlaying(miningV2EndClip) && !handler.isCurrentOrBlending(miningV2EndClip)) {
                    resetMiningV2();
                }
            }
            default -> {
            }
        }
    }

    /**
     * The start clip plays without blend-in at its clip multiplier times the smoothed trigger
     * speed. Phase and timing are recorded when the request runs.
     */
    private void startMiningV2(AnimationClip startClip) {
        if (startClip == null) return;
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        float speedMultiplier = resolveMiningV2StartSpeed(startClip);
        boolean skipBlendIn = true;
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            activeArm = arm;
            activeClip = startClip;
            primeOppositeArmOverlapDuringEquip(Minecraft.getInstance(), InteractionHand.MAIN_HAND, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
            PunchyAnimationManager.POSE_HANDLER.play(startClip, speedMultiplier, skipBlendIn);
            miningV2Phase = MiningV2Phase.START;
            lastTriggerTick = currentTick();
            minStopTick = lastTriggerTick + MIN_MINING_DURATION_TICKS;
        });
    }

    /**
     * The pose handler is reset immediately before the start clip is requested.
     */
    private void restartMiningV2FromTrigger(AnimationClip startClip) {
        if (startClip == null) return;
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
        startMiningV2(startClip);
    }

    /**
     * With exactStartHandoff, the loop is first spliced onto the running start clip. If that fails
     * while something still plays, nothing changes this tick and the START phase retries later. If
     * nothing plays, it falls through to a normal loop start, blended from the current pose only
     * if something was playing when requested.
     */
    private void transitionToMiningV2Loop(AnimationClip loopClip, boolean exactStartHandoff) {
        if (loopClip == null) return;
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(loopClip);
        boolean blendFromCurrent = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            if (exactStartHandoff) {
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
                boolean handedOff = PunchyAnimationManager.POSE_HANDLER.handoffToLoopAtCurrentTick(
                        loopClip,
                        speedMultiplier,
                        0.05f,
                        PunchyAnimationManager.ANIMATION_SPEED
                );
                if (!handedOff && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
                    return;
                }
                if (handedOff) {
                    activeArm = arm;
                    activeClip = loopClip;
                    miningV2Phase = MiningV2Phase.LOOP;
                    return;
                }
            }
            activeArm = arm;
            activeClip = loopClip;
            primeOppositeArmOverlapDuringEquip(Minecraft.getInstance(), InteractionHand.MAIN_HAND, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(true);
            if (blendFromCurrent) {
                PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.06f);
                PunchyAnimationManager.POSE_HANDLER.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
                PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(loopClip, speedMultiplier, false);
            } else {
                PunchyAnimationManager.POSE_HANDLER.play(loopClip, speedMultiplier, true);
            }
            miningV2Phase = MiningV2Phase.LOOP;
        });
    }

    private void transitionToMiningV2End(AnimationClip endClip) {
        transitionToMiningV2End(endClip, PoseHandler.BlendInEasing.SMOOTH, 0.08f);
    }

    /**
     * Without an end clip the sequence simply resets. If something is playing, the end clip is
     * rebased from the current pose; otherwise it plays directly.
     */
    private void transitionToMiningV2End(AnimationClip endClip, PoseHandler.BlendInEasing easing, float blendDuration) {
        if (endClip == null) {
            resetMiningV2();
            return;
        }
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(endClip);
        boolean rebaseFromCurrent = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            activeArm = arm;
            activeClip = endClip;
            primeOppositeArmOverlapDuringEquip(Minecraft.getInstance(), InteractionHand.MAIN_HAND, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (rebaseFromCurrent) {
                PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(4.5f);
                PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(
                        endClip,
                        speedMultiplier,
                        false,
                        0.0f
                );
            } else {
                PunchyAnimationManager.POSE_HANDLER.play(endClip, speedMultiplier, true);
            }
            miningV2Phase = MiningV2Phase.END;
        });
    }

    /**
     * Looping is turned off before the end clip is requested.
     */
    private void beginMiningV2LoopEnd() {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        transitionToMiningV2End(miningV2EndClip, PoseHandler.BlendInEasing.BACK, 0.12f);
    }

    /**
     * Faster triggering makes the start clip faster, with smoothing. Example: starting at 1.0, an
     * interval of 1 tick gives normalized 1, target 2.35, speed 1.0 + 0.45 × 1.35 = 1.6075. An
     * interval of 3 gives 1 − 2/5 = 0.6, squared 0.36, target 1.486. Intervals of 6 or more give
     * target 1.0.
     */
    private void registerMiningV2Trigger() {
        long now = currentTick();
        float targetSpeed = MINING_V2_START_SPEED_MIN;
        if (miningV2LastTriggerTick >= 0L) {
            // Clamped to at least 1 so a same-tick or backwards interval counts as the fastest.
            long intervalTicks = Math.max(1L, now - miningV2LastTriggerTick);
            float normalized = 1.0f - (intervalTicks - MINING_V2_FASTEST_TRIGGER_TICKS)
                    / (float) (MINING_V2_SLOWEST_TRIGGER_TICKS - MINING_V2_FASTEST_TRIGGER_TICKS);
            normalized = Mth.clamp(normalized, 0.0f, 1.0f);
            normalized *= normalized;
            targetSpeed = Mth.lerp(normalized, MINING_V2_START_SPEED_MIN, MINING_V2_START_SPEED_MAX);
        }
        miningV2StartSpeed = Mth.lerp(MINING_V2_START_SPEED_RESPONSE, miningV2StartSpeed, targetSpeed);
        miningV2StartSpeed = Mth.clamp(miningV2StartSpeed, MINING_V2_START_SPEED_MIN, MINING_V2_START_SPEED_MAX);
        miningV2LastTriggerTick = now;
    }

    private float resolveMiningV2StartSpeed(AnimationClip startClip) {
        return PunchyAnimationManager.clipSpeedMultiplier(startClip) * miningV2StartSpeed;
    }

    /**
     * Only changes speed while the start clip is current, so another clip's speed is never
     * altered.
     */
    private void applyMiningV2StartSpeed(AnimationClip startClip) {
        if (startClip == null) return;
        if (PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != startClip) return;
        PunchyAnimationManager.POSE_HANDLER.setSpeedMultiplier(resolveMiningV2StartSpeed(startClip));
    }

    /**
     * Example: last trigger at 100; ticks 101–104 skip blend-in, 105 does not. The check needs
     * lastTriggerTick > 0, so a trigger recorded at tick 0 never counts.
     */
    private boolean shouldSkipBlendIn() {
        long now = currentTick();
        return lastTriggerTick > 0 && now - lastTriggerTick <= FAST_TRIGGER_WINDOW_TICKS;
    }

    private long lastTriggerTick = -1L;
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4L;
    private int stopGraceTicks = 0;

    /**
     * Raw mining resets the grace counter. Otherwise mining stays on during the minimum duration,
     * then while attack is held for up to 2 ticks aimed at a block, 1 tick with a very recent
     * target, or 2 ticks within a recent chain. Example: two targeted grace ticks push the counter
     * to 2, then every check fails.
     */
    private boolean shouldKeepMiningActive(boolean rawMining, Minecraft client, long now) {
        if (rawMining) {
            stopGraceTicks = 0;
            return true;
        }
        if (wasMining && minStopTick >= 0L && now < minStopTick) {
            return true;
        }
        if (wasMining
                && isAttackDown(client)
                && isAimingTrackableBlockNow(client)
                && stopGraceTicks < TARGETED_GRACE_TICKS) {
            stopGraceTicks += 1;
            return true;
        }
        if (wasMining
                && isAttackDown(client)
                && hasVeryRecentMiningTarget()
                && stopGraceTicks < RECENT_TARGET_GRACE_TICKS) {
            stopGraceTicks += 1;
            return true;
        }
        if (wasMining
                && isAttackDown(client)
                && hasRecentMiningChain()
                && stopGraceTicks < RECENT_CHAIN_GRACE_TICKS) {
            stopGraceTicks += 1;
            return true;
        }
        return false;
    }

    /**
     * False when options are unavailable.
     */
    private boolean isAttackDown(Minecraft client) {
        return client.options != null && client.options.keyAttack.isDown();
    }

    /**
     * Only a block hit on a non-air block counts; entity hits and misses return false.
     */
    private boolean isAimingTrackableBlockNow(Minecraft client) {
        if (client == null || client.level == null || client.hitResult == null) return false;
        HitResult hit = client.hitResult;
        if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult blockHit) {
            BlockState state = client.level.getBlockState(blockHit.getBlockPos());
            return state != null && !state.isAir();
        }
        return false;
    }

    private boolean hasVeryRecentMiningTarget() {
        return MiningActionTracker.peekRecentTarget(RECENT_TARGET_GRACE_NANOS) != null;
    }

    private boolean hasRecentMiningChain() {
        return MiningActionTracker.wasRecentMining(RECENT_MINING_CHAIN_NANOS);
    }

    /**
     * A normal stop of a running sequence goes to its end clip. Otherwise the handler is stopped
     * only if it still plays this machine's clip: immediately if configured and attack is up, else
     * after the current cycle.
     */
    private void stopMiningAnimation(Minecraft client, boolean forceReset) {
        if (!forceReset && miningV2Phase != MiningV2Phase.NONE) {
            transitionToMiningV2End(miningV2EndClip);
            return;
        }
        if (ownsActiveClip()) {
            if (skipBlendOut) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
            }
            if (stopImmediateOnRelease && !isAttackDown(client)) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(skipBlendOut ? 0.0f : STOP_IMMEDIATE_BLEND_OUT_SECONDS);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        }
    }

    /**
     * Leaves wasMining and the mining_v2 fields alone; callers pair it with resetMiningV2 when
     * both must go.
     */
    private void clearMiningState() {
        stopImmediateOnRelease = false;
        skipBlendOut = false;
        activeClip = null;
        activeArm = null;
        lastMiningStack = ItemStack.EMPTY;
        minStopTick = -1;
        stopGraceTicks = 0;
        lastTriggerTick = -1;
    }

    /**
     * Game ticks of the current level, or 0 with no level loaded.
     */
    private long currentTick() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0L : mc.level.getGameTime();
    }

    /**
     * Also clears activeClip, so ownsActiveClip is false afterwards.
     */
    private void resetMiningV2() {
        miningV2Phase = MiningV2Phase.NONE;
        miningV2Entry = null;
        miningV2StartClip = null;
        miningV2LoopClip = null;
        miningV2EndClip = null;
        activeClip = null;
        lastMiningV2Stack = ItemStack.EMPTY;
        miningV2LastTriggerTick = -1;
        miningV2StartSpeed = MINING_V2_START_SPEED_MIN;
    }

    private boolean ownsActiveClip() {
        return PunchyAnimationManager.POSE_HANDLER.isCurrentClipOwnedBy(activeClip, activeArm);
    }

    /**
     * Abort the equip if the offhand can detach, or if no arm is active and a main-hand "hand_in"
     * cycle runs. Otherwise abort when the main-hand use arm is unknown or is the arm being
     * equipped.
     */
    private boolean shouldAbortEquipForMainHand(Minecraft client) {
        if (client == null) return true;
        if (HandEquipStateMachine.canDetachOffhandForMainhandAction()) {
            return true;
        }
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm == null) {
            return "hand_in".equals(HandEquipStateMachine.getActiveType())
                    && HandEquipStateMachine.isMainHandEquipCycleInProgress();
        }
        HumanoidArm actionArm = PunchyAnimationManager.getUseArm(client, InteractionHand.MAIN_HAND);
        return actionArm == null || actionArm == equipArm;
    }

    /**
     * During an equip that is not yet detached, main-hand actions first prepare the offhand. If
     * the handler has no active arm, the opposite arm is set before the caller sets the action
     * arm.
     */
    private void primeOppositeArmOverlapDuringEquip(Minecraft client, InteractionHand hand, HumanoidArm actionArm) {
        if (client == null || hand == null || actionArm == null) return;
        if (!HandEquipStateMachine.isEquipInProgress()) return;
        if (HandEquipStateMachine.isOffhandEquipDetachedForMainhandAction()) return;
        if (hand == InteractionHand.MAIN_HAND) {
            HandEquipStateMachine.prepareOffhandForMainhandAction(client);
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) return;
        HumanoidArm opposite = actionArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
    }

    /**
     * Full reset used when equipping takes over; the clip is not stopped here.
     */
    private void clearMiningForEquipTransition() {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
        wasMining = false;
        clearMiningState();
        resetMiningV2();
    }

    /**
     * Valid only for a phased entry whose start, looping and end names all resolve for this hand
     * and preferred mix option.
     */
    private MiningV2Selection resolveMiningV2Selection(Minecraft client, ItemStack stack, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || entry == null || !usesMiningPhases(entry)) {
            return MiningV2Selection.INVALID;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        AnimationClip start = resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, preferredOption);
        AnimationClip loop = resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, preferredOption);
        AnimationClip end = resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, preferredOption);
        if (start == null || loop == null || end == null) {
            return MiningV2Selection.INVALID;
        }
        return new MiningV2Selection(start, loop, end);
    }

    /**
     * Any one non-blank field is enough, including keep_looping, even though clip names come only
     * from start, looping and end.
     */
    static boolean usesMiningPhases(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && (
                entry.start != null && !entry.start.isBlank()
                        || entry.looping != null && !entry.looping.isBlank()
                        || entry.keep_looping != null && !entry.keep_looping.isBlank()
                        || entry.end != null && !entry.end.isBlank()
        );
    }

    /**
     * Blank or null names resolve to null without calling the manager.
     */
    private AnimationClip resolveNamedClip(String name, Minecraft client, String preferredOption) {
        if (name == null || name.isBlank()) return null;
        return PunchyAnimationManager.resolveNamedClip(name, client, InteractionHand.MAIN_HAND, preferredOption);
    }

    /**
     * INVALID holds three nulls, so isValid is false for it.
     */
    private record MiningV2Selection(AnimationClip start, AnimationClip loop, AnimationClip end) {
        private static final MiningV2Selection INVALID = new MiningV2Selection(null, null, null);

        private boolean isValid() {
            return start != null && loop != null && end != null;
        }
    }

    /**
     * isPlaying compares clips by reference and requires the handler to be playing.
     */
    private static final class PoseHandlerWrapper {
        private boolean isPlaying(AnimationClip clip) {
            return clip != null
                    && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }

        /**
         * A clip that is not playing or has no length counts as finished, so the START phase moves
         * on.
         */
        private boolean isNearClipEnd(AnimationClip clip, float leadSeconds) {
            if (!isPlaying(clip)) return true;
            float length = clip.getLength();
            return length <= 0.0f
                    || PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= Math.max(0.0f, length - leadSeconds);
        }

        /**
         * Unlike isPlaying, this ignores whether the handler is playing, so a clip still set as
         * current during blend-out counts.
         */
        private boolean isCurrentOrBlending(AnimationClip clip) {
            return clip != null
                    && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }
    }

    /**
     * True when aiming at a non-air block; otherwise true only if the tracker has a target from
     * the last 250 ms.
     */
    private boolean hasTrackableMiningTarget(Minecraft client) {
        if (client == null || client.level == null || client.hitResult == null) {
            return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
        }
        HitResult hit = client.hitResult;
        if (hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult blockHit)) {
            return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
        }
        BlockState state = client.level.getBlockState(blockHit.getBlockPos());
        if (state == null || state.isAir()) {
            return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
        }
        return true;
    }

}
