/*
 * Drives the client's first-person attack animations from queued attack input, once per client
 * tick. tick advances a private tick counter, lets any running tool-mining fallback expire, then
 * peeks the pending hand from AttackActionTracker and only consumes it after the cooldown,
 * blacklist and equip-abort gates pass, so a blocked press stays queued for later ticks.
 * playAttack picks a clip in priority order (critical clip, Better Combat combo, custom combo,
 * generic handed "attack" with mace and trident variants), or a short mining clip for pickaxes,
 * hoes and shovels swung at nothing. Playback is handed to AnimationIntentCoordinator as a
 * deferred action under the ATTACK or MINING source. The combo cursor, the visual rate limit and
 * the fallback fields all live on this instance and are cleared by resetSessionState.
 */
package punchy.client.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.compat.BetterCombatCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.config.PunchyTuningConfig.BetterCombatEntry;
import punchy.config.PunchyTuningConfig.CustomAnimationEntry;

public class AttackStateMachine {
    /**
     * Re-trigger window for the mining fallback: a fallback started within 4 ticks of the last
     * trigger skips its blend-in.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4;
    private static final double VISUAL_ATTACK_MAX_CPS = 3.5;
    /**
     * Spacing between visual attacks that are not input-driven: 20 / 3.5 ≈ 5.714 ticks, so at most
     * 3.5 swings per 20 ticks, which is one second at the game's 20 ticks per second.
     */
    private static final double VISUAL_ATTACK_INTERVAL_TICKS = 20.0D / VISUAL_ATTACK_MAX_CPS;
    /**
     * Extra speed for a swing whose press had to wait out the cooldown, so the delayed swing
     * finishes sooner.
     */
    private static final float THROTTLED_VISUAL_SPEED_MULTIPLIER = 1.12f;
    /**
     * If an equip transition ended within this many ticks, the attack clip starts without
     * blend-in.
     */
    private static final int RECENT_EQUIP_SKIP_BLEND_WINDOW_TICKS = 8;

    /**
     * A gap longer than 30 ticks between combo steps restarts the combo at its first clip.
     */
    private static final long COMBO_RESET_TICKS = 30;
    /**
     * A fallback mining clip is stopped 4 ticks after it starts unless something else clears it
     * earlier.
     */
    private static final long TOOL_MINING_FALLBACK_MAX_TICKS = 4;
    /**
     * -1 means nothing has triggered yet; written by both attack playback and the mining fallback,
     * so both share the fast re-trigger window.
     */
    private long lastTriggerTick = -1;
    private long lastComboTick = -1;
    private int comboIndex;
    private int lastComboSize;
    private boolean toolMiningFallbackActive;
    private boolean toolMiningFallbackStopImmediate;
    private boolean toolMiningFallbackSkipBlendOut;
    private long toolMiningFallbackExpireTick = -1;
    private String toolMiningFallbackClipName;
    /**
     * Kept as a double so the fractional 5.714-tick interval accumulates without rounding drift;
     * -1 means no cooldown is scheduled.
     */
    private double nextVisualAttackTick = -1.0;
    /**
     * Set when a press arrives during the cooldown and cleared by the next recorded playback;
     * while set, that playback is sped up.
     */
    private boolean visualThrottlePending;
    /**
     * Counts only ticks that had a player; every tick stamp in this class is measured against it.
     */
    private long clientTick;

    public void tick(Minecraft client) {
        if (client == null || client.player == null) {
            return;
        }
        // Increment first so every check below sees the current tick number.
        clientTick++;
        // Runs before the pending-hand check so a fallback clip can still expire on ticks with no
        // new attack.
        updateToolMiningFallback(client);
        boolean abortedEquipForAttack = false;
        // Peek rather than consume, so a press held back by the cooldown or a failed equip abort
        // is retried on a later tick.
        InteractionHand swingHand = AttackActionTracker.peekHand();
        if (swingHand == null) {
            return;
        }
        // The entry is looked up only to tell whether this is an input-driven combo, which
        // bypasses the cooldown.
        CustomAnimationEntry inputEntry = CustomAnimationResolver.findEntry(
                resolveAttackStack(client, swingHand),
                "attack"
        );
        if (isAttackAnimationCoolingDown(client) && !isInputDrivenAttack(inputEntry)) {
            visualThrottlePending = true;
            return;
        }
        // A blacklisted hand's press is consumed and dropped, not kept for retry.
        if (PunchyAnimationManager.isHandBlacklisted(client, swingHand)) {
            AttackActionTracker.consumeHand();
            return;
        }
        // If the equip cannot be aborted, return with the hand still queued; the attack is tried
        // again next tick.
        if (shouldAbortEquipForHand(client, swingHand) && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client, swingHand)) {
                return;
            }
            abortedEquipForAttack = true;
        }
        // Consume only after all gates pass; a null here means the tracker no longer holds the
        // press.
        swingHand = AttackActionTracker.consumeHand();
        if (swingHand == null) {
            return;
        }
        playAttack(client, swingHand, abortedEquipForAttack);
    }

    private void playAttack(Minecraft client, InteractionHand hand, boolean abortedEquipForAttack) {
        ItemStack stack = resolveAttackStack(client, hand);
        CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "attack");
        // Pickaxe, hoe and shovel swings at no entity, with no custom attack entry and mining
        // animation enabled, play a mining clip instead; when the crosshair is on a block or real
        // mining is active, no clip plays at all. The critical flag is left unconsumed on this
        // path.
        if (requiresEntityHit(stack) && !isEntityTarget(client) && entry == null
                && !PunchyTuningConfig.isMiningAnimationDisabledForStack(stack)) {
            if (shouldSuppressToolMiningFallback(client)) {
                clearToolMiningFallbackState();
                return;
            }
            playToolMiningFallback(client, hand, stack);
            return;
        }
        // Consumed here, so a critical press is seen by exactly one attack playback.
        boolean criticalHit = AttackActionTracker.consumeCritical();
        AnimationClip clip = null;
        boolean usedBetterCombat = false;
        if (criticalHit) {
            String criticalName = CustomAnimationResolver.resolveCriticalName(entry);
            if (criticalName != null) {
                clip = PunchyAnimationManager.resolveNamedClip(criticalName, client, hand);
            }
        }
        // Better Combat clips are tried only if that mod is present and its compat option is on;
        // otherwise the custom combo is next.
        if (clip == null && BetterCombatCompat.isAvailable() && PunchyConfig.isBetterCombatCompatEnabled()) {
            clip = resolveBetterCombatClip(stack, hand, client);
            usedBetterCombat = clip != null;
        }
        if (clip == null) {
            clip = resolveCustomAttackClip(stack, hand, client, entry);
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        // Loop speed is cleared for the generic and Better Combat clips; custom and critical clips
        // take the entry's loop speed.
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            clip = PunchyAnimationManager.resolveHandedClip("attack", client, hand, preferredOption);
        } else if (usedBetterCombat) {
            CustomAnimationResolver.applyLoopSpeed(null);
        } else {
            CustomAnimationResolver.applyLoopSpeed(entry);
        }
        // Mace and trident variants replace only the generic "attack" clip, and only when the
        // variant clip resolves.
        if (PunchyAnimationManager.isClipNamed(clip, "attack") && stack.getItem() instanceof MaceItem) {
            AnimationClip maceClip = PunchyAnimationManager.resolveHandedClip("attack_mace", client, hand, preferredOption);
            if (maceClip != null) {
                clip = maceClip;
            }
        }
        if (PunchyAnimationManager.isClipNamed(clip, "attack") && stack.getItem() instanceof TridentItem) {
            AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip("attack_trident", client, hand, preferredOption);
            if (tridentClip != null) {
                clip = tridentClip;
            }
        }
        if (clip != null) {
            HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
            boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
            // A dual-handed Better Combat clip with no weapon in the other hand plays on one arm
            // and skips the off-hand part.
            boolean skipOffhandCombo = dualHanded && usedBetterCombat && !isOffhandWeapon(client, hand);
            // A dual-handed custom attack during or right after an equip is treated as a smooth
            // handoff, which disables the equip-based blend-in skip below.
            boolean smoothDualHandEquipHandoff = dualHanded
                    && !skipOffhandCombo
                    && entry != null
                    && (abortedEquipForAttack || HandEquipStateMachine.isEquipInProgress());
            long now = currentTick();
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            if (visualThrottlePending && !isInputDrivenAttack(entry)) {
                speedMultiplier *= THROTTLED_VISUAL_SPEED_MULTIPLIER;
            }
            // Example: an equip was aborted and this is not a smooth handoff, so blend-in is
            // skipped; in a smooth handoff only the entry's own skip setting counts.
            boolean skipBlendIn = ((smoothDualHandEquipHandoff
                    ? false
                    : (abortedEquipForAttack || HandEquipStateMachine.wasEquipTransitionRecent(
                            client,
                            RECENT_EQUIP_SKIP_BLEND_WINDOW_TICKS
                    ))) ||
                    CustomAnimationResolver.shouldSkipBlendIn(entry));
            AnimationClip requestedClip = clip;
            HumanoidArm requestedArm = arm;
            float requestedSpeedMultiplier = speedMultiplier;
            boolean requestedSkipBlendIn = skipBlendIn;
            // The action may run later, but it records the tick captured above as the playback
            // time.
            AnimationIntentCoordinator.request(
                    AnimationIntentCoordinator.Source.ATTACK,
                    () -> {
                        PunchyAnimationManager.setSourceHand(client, hand);
                        // A main-hand dual-handed attack takes over from an active off-hand equip
                        // transition.
                        if (dualHanded
                                && !skipOffhandCombo
                                && hand == InteractionHand.MAIN_HAND
                                && HandEquipStateMachine.isOffhandEquipTransitionActive()) {
                            HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.player);
                        }
                        // When the other arm is busy (an off-hand equip, or a dual-handed pose on
                        // a different arm), its animation is preserved by skipping the off arm on
                        // the next play.
                        boolean preserveOppositeEquipFlow = hand == InteractionHand.MAIN_HAND
                                && HandEquipStateMachine.isOffhandEquipTransitionActive()
                                && requestedArm != null;
                        if (!preserveOppositeEquipFlow) {
                            preserveOppositeEquipFlow = dualHanded
                                    && requestedArm != null
                                    && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                                    && PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null
                                    && PunchyAnimationManager.POSE_HANDLER.getActiveArm() != requestedArm;
                        }
                        HumanoidArm offArm = requestedArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
                        PunchyAnimationManager.POSE_HANDLER.setForcedSkipArmForNextPlay(
                                (skipOffhandCombo || preserveOppositeEquipFlow) ? offArm : null
                        );
                        PunchyAnimationManager.setSuppressOffhandForAttack(requestedClip, false);
                        // Full dual-handed play clears any single-arm restriction; otherwise the
                        // clip is bound to the requested arm after priming the equip overlap.
                        if (dualHanded && !skipOffhandCombo && !preserveOppositeEquipFlow) {
                            PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
                            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
                        } else {
                            primeOppositeArmOverlapDuringEquip(client, hand, requestedArm);
                            PunchyAnimationManager.POSE_HANDLER.setActiveArm(requestedArm);
                        }
                        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                        // Comparing playback ids shows whether a new playback really started; only
                        // then are the tracker and item animation told.
                        long previousPlayback = PunchyAnimationManager.POSE_HANDLER.getPlaybackId();
                        CustomAnimationResolver.playConfiguredClip(
                                requestedClip,
                                entry,
                                requestedSpeedMultiplier,
                                requestedSkipBlendIn,
                                false
                        );
                        if (PunchyAnimationManager.POSE_HANDLER.getPlaybackId() != previousPlayback) {
                            AttackActionTracker.recordVisualPlayback(hand);
                            ItemAnimationManager.forceTypeOnce(hand, "attack", true);
                        }
                        // Runs even if no new playback started, so the cooldown still advances.
                        recordVisualAttackPlayback(now, entry);
                    }
            );
        }
    }

    /**
     * Looks at the hand opposite the attacking one, not always the off hand.
     */
    private boolean isOffhandWeapon(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null) {
            return false;
        }
        InteractionHand offhand = hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        ItemStack stack = client.player.getItemInHand(offhand);
        return BetterCombatCompat.isWeaponStack(stack);
    }

    /**
     * A null hand falls back to the main hand; with no player the empty stack is returned.
     */
    private ItemStack resolveAttackStack(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null) {
            return ItemStack.EMPTY;
        }
        InteractionHand resolved = hand == null ? InteractionHand.MAIN_HAND : hand;
        return client.player.getItemInHand(resolved);
    }

    /**
     * Only the pickaxe, hoe and shovel item tags count; axes and other items always take the
     * normal attack path.
     */
    private boolean requiresEntityHit(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        return stack.is(TagKey.create(
                Registries.ITEM,
                Identifier.fromNamespaceAndPath("minecraft", "pickaxes")
        )) || stack.is(TagKey.create(
                Registries.ITEM,
                Identifier.fromNamespaceAndPath("minecraft", "hoes")
        )) || stack.is(TagKey.create(
                Registries.ITEM,
                Identifier.fromNamespaceAndPath("minecraft", "shovels")
        ));
    }

    private boolean isEntityTarget(Minecraft client) {
        if (client == null) {
            return false;
        }
        HitResult hit = client.hitResult;
        if (hit == null || hit.getType() != HitResult.Type.ENTITY) {
            return false;
        }
        if (hit instanceof EntityHitResult entityHit) {
            return entityHit.getEntity() != null;
        }
        return false;
    }

    /**
     * Clip order: custom mining clip, then for an axe "mining_sideways", then the type fallback
     * "mining", then a named clip by tool kind. A kind that is none of the four tools, such as the
     * INGREDIENT default, gets no clip and nothing plays.
     */
    private void playToolMiningFallback(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client == null || stack == null || stack.isEmpty()) {
            return;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining");
        AnimationClip clip = resolveCustomMiningClip(client, hand, entry);
        if (clip == null) {
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(
                    stack,
                    VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
            );
            if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.HOE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.AXE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
                if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                    clip = PunchyAnimationManager.resolveHandedClip("mining_sideways", client, hand, preferredOption);
                }
                if (clip == null) {
                    clip = PunchyAnimationManager.resolveTypeFallbackClip("mining", client, hand, preferredOption);
                }
                if (clip == null) {
                    if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
                            || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", client, hand, preferredOption);
                    } else if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", client, hand, preferredOption);
                    } else {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_digging", client, hand, preferredOption);
                    }
                }
            }
        } else {
            // Only a custom mining clip sets loop speed; built-in clips leave it as it was.
            CustomAnimationResolver.applyLoopSpeed(entry);
        }
        if (clip == null) {
            return;
        }
        boolean stopImmediate = CustomAnimationResolver.shouldStopImmediately(entry);
        boolean skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Skips blend-in when retriggered quickly, e.g. last trigger at tick 100 and now 103, a
        // gap of 3 ≤ 4.
        boolean skipBlendIn = shouldSkipBlendIn(client) || CustomAnimationResolver.shouldSkipBlendIn(entry);
        AnimationClip requestedClip = clip;
        AnimationIntentCoordinator.request(
                AnimationIntentCoordinator.Source.MINING,
                () -> {
                    primeOppositeArmOverlapDuringEquip(client, hand, arm);
                    PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                    CustomAnimationResolver.playConfiguredClip(
                            requestedClip,
                            entry,
                            speedMultiplier,
                            skipBlendIn,
                            false
                    );
                    ItemAnimationManager.forceTypeOnce(hand, "mining", true);
                    // Example: trigger at tick 100 gives an expiry tick of 104, checked each tick
                    // by updateToolMiningFallback.
                    lastTriggerTick = currentTick();
                    toolMiningFallbackActive = true;
                    toolMiningFallbackStopImmediate = stopImmediate;
                    toolMiningFallbackSkipBlendOut = skipBlendOut;
                    toolMiningFallbackExpireTick = lastTriggerTick + TOOL_MINING_FALLBACK_MAX_TICKS;
                    toolMiningFallbackClipName = requestedClip.getName();
                }
        );
    }

    /**
     * The fallback ends early if suppressed, if the player is gone, or if the playing clip no
     * longer has the recorded name; otherwise it is stopped once its expiry tick is reached.
     */
    private void updateToolMiningFallback(Minecraft client) {
        if (!toolMiningFallbackActive) {
            return;
        }
        if (client == null || client.player == null) {
            clearToolMiningFallbackState();
            return;
        }
        if (shouldSuppressToolMiningFallback(client)) {
            clearToolMiningFallbackState();
            return;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || activeClip == null
                || toolMiningFallbackClipName == null
                || !toolMiningFallbackClipName.equals(activeClip.getName())) {
            clearToolMiningFallbackState();
            return;
        }
        long now = currentTick();
        // An expiry of -1 never expires; with expiry 104, ticks 101 to 103 keep playing and tick
        // 104 stops it.
        boolean expired = toolMiningFallbackExpireTick >= 0 && now >= toolMiningFallbackExpireTick;
        if (!expired) {
            return;
        }
        // Looping is turned off first so the stop cannot be followed by a repeat; skipBlendOut
        // zeroes the next blend-out before either stop path runs.
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        if (toolMiningFallbackSkipBlendOut) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
        }
        if (toolMiningFallbackStopImmediate) {
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        } else {
            PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
        }
        clearToolMiningFallbackState();
    }

    /**
     * Real block mining, or a crosshair on a block, takes precedence over the fallback clip.
     */
    private boolean shouldSuppressToolMiningFallback(Minecraft client) {
        if (client == null) {
            return false;
        }
        if (MiningActionTracker.isMiningActive()) {
            return true;
        }
        HitResult hit = client.hitResult;
        return hit != null && hit.getType() == HitResult.Type.BLOCK;
    }

    private void clearToolMiningFallbackState() {
        toolMiningFallbackActive = false;
        toolMiningFallbackStopImmediate = false;
        toolMiningFallbackSkipBlendOut = false;
        toolMiningFallbackExpireTick = -1;
        toolMiningFallbackClipName = null;
    }

    /**
     * Resets the tick counter together with every stored tick stamp so they stay comparable.
     */
    public void resetSessionState() {
        lastTriggerTick = -1;
        lastComboTick = -1;
        comboIndex = 0;
        lastComboSize = 0;
        nextVisualAttackTick = -1.0;
        visualThrottlePending = false;
        clientTick = 0;
        clearToolMiningFallbackState();
    }

    /**
     * Re-reads the stack for the hand and returns only the clip from the resolver's result.
     */
    private AnimationClip resolveCustomMiningClip(Minecraft client, InteractionHand hand, CustomAnimationEntry entry) {
        if (client == null) {
            return null;
        }
        ItemStack stack = resolveAttackStack(client, hand);
        return CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "mining", entry, client, hand).clip();
    }

    /**
     * lastTriggerTick > 0 excludes the -1 "never" value.
     */
    private boolean shouldSkipBlendIn(Minecraft client) {
        long now = currentTick();
        return lastTriggerTick > 0 && (now - lastTriggerTick) <= FAST_TRIGGER_WINDOW_TICKS;
    }

    /**
     * Example: playback at tick 10 schedules 15.714; tick 15 is still cooling down, tick 16 is
     * not.
     */
    private boolean isAttackAnimationCoolingDown(Minecraft client) {
        double now = currentTick();
        return nextVisualAttackTick >= 0.0D && now < nextVisualAttackTick;
    }

    /**
     * An entry with trigger_on_input and at least one combo name is input-driven: it ignores the
     * cooldown and never schedules one.
     */
    static boolean isInputDrivenAttack(CustomAnimationEntry entry) {
        return entry != null
                && Boolean.TRUE.equals(entry.trigger_on_input)
                && !CustomAnimationResolver.resolveComboNames(entry).isEmpty();
    }

    /**
     * Input-driven playback clears any scheduled cooldown; any other playback extends it.
     */
    void recordVisualAttackPlayback(long now, CustomAnimationEntry entry) {
        lastTriggerTick = now;
        if (isInputDrivenAttack(entry)) {
            nextVisualAttackTick = -1.0D;
        } else {
            scheduleNextVisualAttack(now);
        }
        visualThrottlePending = false;
    }

    /**
     * Back-to-back swings accumulate: next 15.714 and playback at 16 gives 21.429, carrying the
     * fraction. After an idle gap of a full interval past the mark, such as playback at 25 against
     * 21.429, the schedule restarts at 30.714.
     */
    private void scheduleNextVisualAttack(long now) {
        if (nextVisualAttackTick < 0.0D || now >= nextVisualAttackTick + VISUAL_ATTACK_INTERVAL_TICKS) {
            nextVisualAttackTick = now + VISUAL_ATTACK_INTERVAL_TICKS;
            return;
        }
        nextVisualAttackTick += VISUAL_ATTACK_INTERVAL_TICKS;
    }

    private long currentTick() {
        return clientTick;
    }

    /**
     * Null input aborts by default. A main-hand action aborts when the off-hand equip can be
     * detached; with no active arm nothing aborts; otherwise it aborts when the action uses the
     * same arm or its arm is unknown.
     */
    private boolean shouldAbortEquipForHand(Minecraft client, InteractionHand hand) {
        if (client == null || hand == null) {
            return true;
        }
        if (hand == InteractionHand.MAIN_HAND && HandEquipStateMachine.canDetachOffhandForMainhandAction()) {
            return true;
        }
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm == null) {
            return false;
        }
        HumanoidArm actionArm = PunchyAnimationManager.getUseArm(client, hand);
        return actionArm == null || actionArm == equipArm;
    }

    /**
     * During a non-detached equip, a main-hand action first prepares the off hand; if no arm is
     * active, the opposite arm is marked active. Callers then set the action arm.
     */
    private void primeOppositeArmOverlapDuringEquip(
            Minecraft client,
            InteractionHand hand,
            HumanoidArm actionArm
    ) {
        if (client == null || hand == null || actionArm == null) {
            return;
        }
        if (!HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        if (HandEquipStateMachine.isOffhandEquipDetachedForMainhandAction()) {
            return;
        }
        if (hand == InteractionHand.MAIN_HAND) {
            HandEquipStateMachine.prepareOffhandForMainhandAction(client);
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return;
        }
        HumanoidArm opposite = actionArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
    }

    /**
     * Cycles through the entry's combo names, using the preferred option chosen for this entry.
     */
    private AnimationClip resolveCustomAttackClip(ItemStack stack, InteractionHand hand, Minecraft client, CustomAnimationEntry entry) {
        if (stack == null) {
            return null;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        List<String> variants = CustomAnimationResolver.resolveComboNames(entry);
        if (variants.isEmpty()) {
            return null;
        }
        int index = nextComboIndex(currentTick(), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand, preferredOption);
    }

    /**
     * With no weapon in the other hand only the attack_1 and attack_3 clips alternate; with two
     * weapons the full combo list is used.
     */
    private AnimationClip resolveBetterCombatClip(ItemStack stack, InteractionHand hand, Minecraft client) {
        BetterCombatEntry entry = CustomAnimationResolver.findBetterCombatEntry(stack, "melee_combo");
        if (entry == null) {
            return null;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        boolean singleWeaponMode = !isOffhandWeapon(client, hand);
        List<String> variants = singleWeaponMode
                ? resolveSingleWeaponBetterCombatNames(entry)
                : CustomAnimationResolver.resolveBetterCombatComboNames(entry);
        if (variants.isEmpty()) {
            return null;
        }
        int index = nextComboIndex(currentTick(), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand, preferredOption);
    }

    /**
     * Falls back to the full combo list when neither attack_1 nor attack_3 is set.
     */
    private java.util.List<String> resolveSingleWeaponBetterCombatNames(BetterCombatEntry entry) {
        java.util.List<String> variants = new java.util.ArrayList<>(2);
        addIfPresent(variants, entry == null ? null : entry.attack_1);
        addIfPresent(variants, entry == null ? null : entry.attack_3);
        if (!variants.isEmpty()) {
            return variants;
        }
        return CustomAnimationResolver.resolveBetterCombatComboNames(entry);
    }

    /**
     * Blank or null names are skipped; others are added trimmed.
     */
    private static void addIfPresent(java.util.List<String> out, String name) {
        if (out == null || name == null || name.isBlank()) {
            return;
        }
        String trimmed = name.trim();
        if (!trimmed.isEmpty()) {
            out.add(trimmed);
        }
    }

    /**
     * Example with 3 clips: presses at ticks 10, 20 and 35 give indexes 0, 1 and 2; a press at
     * tick 80 (gap 45 > 30) restarts at 0. A change in list size also restarts, and the custom and
     * Better Combat combos share this one cursor.
     */
    private int nextComboIndex(long now, int total) {
        if (total <= 1) {
            return 0;
        }
        if (lastComboTick < 0 || (now - lastComboTick) > COMBO_RESET_TICKS || total != lastComboSize) {
            comboIndex = 0;
        }
        if (comboIndex < 0 || comboIndex >= total) {
            comboIndex = 0;
        }
        int current = comboIndex;
        comboIndex = (comboIndex + 1) % total;
        lastComboTick = now;
        lastComboSize = total;
        return current;
    }

}
