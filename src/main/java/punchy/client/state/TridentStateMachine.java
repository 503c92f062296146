/*
 * Drives the client-side trident animations once per tick. While use is held on a trident it plays
 * a charge clip. On release after enough charge it plays a throw clip picked by the riptide and
 * loyalty enchantments; otherwise it blends out. After a loyalty throw it watches the throwing
 * hand empty and then refill with a trident, which triggers a pickup equip cycle, or cancels if
 * another item or hotbar slot takes over. Static state is shared with other classes: a
 * recent-action tick that blocks equip animations, the interruptible throw clip, and movement
 * flags for the last played clip.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * State machine for the Trident.
 */
public class TridentStateMachine {
    /**
     * Set by the constructor so that the static clearRecentActionEquipBlock can reach the loyalty
     * tracking of the latest instance.
     */
    private static TridentStateMachine instance;
    /**
     * Charge ticks needed before a release counts as a throw: 9 ticks only blends out, 10 ticks
     * throws.
     */
    private static final int THROW_MIN_CHARGE_TICKS = 10;
    private static final int RECENT_ACTION_BLOCK_TICKS = 12;
    /**
     * Player tick of the last charge or throw; -1 means no equip block is active.
     */
    private static int lastRecentActionPlayerTick = -1;

    /**
     * Value of usingTrident from the previous tick; comparing it with the current tick detects
     * when a charge starts and when it is released.
     */
    private boolean wasUsing = false;
    private InteractionHand lastHand = InteractionHand.MAIN_HAND;
    private AnimationClip activeClip = null;
    private boolean lastWasRiptide = false;
    private boolean lastWasLoyalty = false;
    private int lastUseTicks = 0;
    private InteractionHand lastUsedHand = null;
    /**
     * Copy of the charged stack taken on every charging tick, so the throw can pick its clip even
     * if the hand no longer holds it.
     */
    private ItemStack lastTridentStack = ItemStack.EMPTY;
    private boolean waitingLoyaltyReturn = false;
    /**
     * Set once the return hand is seen empty after a loyalty throw; the return and cancel checks
     * do nothing until then.
     */
    private boolean loyaltyHandBecameEmpty = false;
    private int loyaltyThrowStartTick = -1;
    private int loyaltyThrowStartHotbarSlot = -1;
    private InteractionHand loyaltyReturnHand = InteractionHand.MAIN_HAND;
    private String lastPreferredOption = null;
    /**
     * Hotbar slot selected when a main-hand charge began, or -1 for off-hand charges; a different
     * slot at release means the charge was cancelled by a swap.
     */
    private int chargedHotbarSlot = -1;
    /**
     * Written by rememberMovementFlags and read by getMovementFlagsForClip to attach config flags
     * to the clip that is playing.
     */
    private static AnimationClip movementClip = null;
    /**
     * Throw clip that counts as interruptible: set for riptide and loyalty throws, and null after
     * a plain throw.
     */
    private static AnimationClip interruptibleThrowClip = null;
    private static PunchyTuningConfig.CustomFlags movementFlags = null;
    private static InteractionHand movementHand = null;
    private static boolean movementDualHanded = false;

    public TridentStateMachine() {
        instance = this;
    }

    public void tick(Minecraft client) {
        if (client == null || client.player == null) return;
        ItemStack usingStack = client.player.getUseItem();
        boolean isTrident = usingStack.getItem() instanceof TridentItem;
        boolean useDown = client.options != null && client.options.keyUse.isDown();
        // The use key must also be down, so letting go of the key counts as a release even on a
        // tick when the player still reports using the item.
        boolean usingTrident = client.player.isUsingItem() && isTrident && useDown;
        InteractionHand usedHand = client.player.getUsedItemHand();
        // In a blacklisted hand, any running clip is dropped and wasUsing is forced false, so a
        // later release does not play a throw.
        if (usingTrident && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            if (wasUsing) {
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }

        // If the equip animation cannot be aborted yet, returning here leaves wasUsing unchanged,
        // so the same charge is retried next tick.
        if (usingTrident && HandEquipStateMachine.isEquipInProgress()) {
            if (HandEquipStateMachine.abortEquipForAction(client, usedHand)) {
                // Take-out was stopped and cleaned up; continue with normal trident use logic.
            } else {
                // Could not abort safely yet; wait for the next tick.
                return;
            }
        }

        if (usingTrident) {
            // Refreshed on every charging tick, so the equip block window counts from the latest
            // charge tick.
            lastRecentActionPlayerTick = client.player.tickCount;
            int remain = client.player.getUseItemRemainingTicks();
            int duration = usingStack.getUseDuration(client.player);
            // Elapsed charge ticks: with duration 100 and remain 89 this gives 100 - 90 = 10, just
            // enough for a throw.
            lastUseTicks = duration - (remain + 1);
            lastTridentStack = usingStack.copy();
            lastPreferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(usingStack);

            // Any failure in the registry lookup clears both flags, so the throw falls back to the
            // plain clip.
            try {
                if (client.level != null) {
                    var enchRegistry = client.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
                    var rip = enchRegistry.getOrThrow(Enchantments.RIPTIDE);
                    var loy = enchRegistry.getOrThrow(Enchantments.LOYALTY);
                    lastWasRiptide = EnchantmentHelper.getItemEnchantmentLevel(rip, usingStack) > 0;
                    lastWasLoyalty = EnchantmentHelper.getItemEnchantmentLevel(loy, usingStack) > 0;
                }
            } catch (Throwable ignored) { lastWasRiptide = false; lastWasLoyalty = false; }

            // hand change while using
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                // The old hand's clip is blended out before the new hand's charge clip is played
                // below.
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }
            // The slot is captured only when a charge starts or switches hands, not on every tick.
            if (!wasUsing || lastUsedHand != usedHand) {
                chargedHotbarSlot = (usedHand == InteractionHand.MAIN_HAND) ? client.player.getInventory().getSelectedSlot() : -1;
            }
            // Besides a new charge or a hand change, this also replays the clip when it has
            // stopped or when activeClip is still null because the coordinator has not yet run the
            // play request.
            boolean shouldPlayUse = !wasUsing || lastUsedHand != usedHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null;
            if (shouldPlayUse) {
                lastHand = client.player.getUsedItemHand();
                playUse(client, lastHand);
            }
        } else {
            if (wasUsing) {
                boolean releasedUseKey = !useDown;
                // True for off-hand charges or when no slot was recorded, so only main-hand
                // charges can be invalidated by a slot change.
                boolean sameMainHandSlot = (lastHand != InteractionHand.MAIN_HAND || chargedHotbarSlot < 0 || client.player.getInventory().getSelectedSlot() == chargedHotbarSlot);
                boolean cancelledByHotbarSwap = (lastHand == InteractionHand.MAIN_HAND && chargedHotbarSlot >= 0 && client.player.getInventory().getSelectedSlot() != chargedHotbarSlot);
                // A throw needs all three conditions; any other end of the charge just blends out.
                if (releasedUseKey && sameMainHandSlot && lastUseTicks >= THROW_MIN_CHARGE_TICKS) {
                    // normal throw
                    playThrow(client, lastHand, lastTridentStack);
                    lastRecentActionPlayerTick = client.player.tickCount;
                } else {
                    // default behavior: just stop and blend
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                    PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                    if (cancelledByHotbarSwap) {
                        // Charge cancelled by hotbar swap: trigger an equip cycle for the newly selected item.
                        lastRecentActionPlayerTick = -1;
                        HandEquipStateMachine.triggerImmediateEquipCycle(client, lastHand);
                    }
                }
                // Per-charge state is reset so that the next charge starts clean.
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                lastUseTicks = 0;
                lastUsedHand = null;
                lastPreferredOption = null;
                chargedHotbarSlot = -1;
                lastTridentStack = ItemStack.EMPTY;
            }
        }

        // The cancel check runs before the return monitor, so a swap ends tracking before a pickup
        // cycle can fire.
        if (waitingLoyaltyReturn) {
            if (shouldCancelLoyaltyThrowOnEquipSwap(client)) {
                cancelLoyaltyThrowForEquipSwap();
            }
            monitorLoyaltyReturn(client);
        }

        // Updated last, so the branches above compare against the previous tick's values.
        wasUsing = usingTrident;
        lastUsedHand = usingTrident ? usedHand : null;
    }

    /**
     * Looks for a custom use_trident entry for the stack, then the handed default clip, and plays
     * nothing if neither exists. activeClip is set only inside the coordinator callback.
     */
    private void playUse(Minecraft client, InteractionHand hand) {
        ItemStack stack = client.player.getUseItem();
        var entry = CustomAnimationResolver.findEntry(stack, "use_trident");
        var lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "use_trident", entry, client, hand);
        AnimationClip clip = lookup.clip();
        if (clip == null) clip = PunchyAnimationManager.resolveHandedClip("use_trident", client, hand, lastPreferredOption);
        if (clip == null) return;
        AnimationClip requestedClip = clip;
        var playbackEntry = lookup.entry();
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
        // A dual-handed clip gets a null arm, so it is not bound to one side.
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        // A clip that holds on its last frame is played once; any other charge clip loops for as
        // long as the charge lasts.
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);

        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            CustomAnimationResolver.playConfiguredClip(requestedClip, playbackEntry, speedMultiplier, true, hold);
            rememberMovementFlags(requestedClip, playbackEntry, hand, dualHanded);
            activeClip = requestedClip;
        });
    }

    /**
     * Chooses a throw clip in this order: the riptide default clip, the loyalty custom entry, the
     * plain custom entry, and finally the plain default clip. An entry found in the loyalty lookup
     * is kept over the plain one.
     */
    private void playThrow(Minecraft client, InteractionHand hand, ItemStack cachedStack) {
        ItemStack stack = (cachedStack != null && !cachedStack.isEmpty()) ? cachedStack : client.player.getItemInHand(hand);
        AnimationClip clip = null;
        PunchyTuningConfig.CustomAnimationEntry selectedEntry = null;

        if (lastWasRiptide) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw_riptide", client, hand, lastPreferredOption);
        } else if (lastWasLoyalty) {
            var entry = CustomAnimationResolver.findEntry(stack, "use_trident_throw_loyalty");
            var lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "use_trident_throw_loyalty", entry, client, hand);
            clip = lookup.clip();
            selectedEntry = lookup.entry();
        }

        if (clip == null) {
            var entry = CustomAnimationResolver.findEntry(stack, "use_trident_throw");
            var lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "use_trident_throw", entry, client, hand);
            clip = lookup.clip();
            if (selectedEntry == null) selectedEntry = lookup.entry();
        }

        if (clip == null) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw", client, hand, lastPreferredOption);
        }
        if (clip == null) return;
        AnimationClip requestedClip = clip;
        PunchyTuningConfig.CustomAnimationEntry playbackEntry = selectedEntry;
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0f);
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);

        // Riptide wins over loyalty: a trident with both enchantments gets the riptide clip and no
        // return tracking.
        final boolean loyaltyThrow = lastWasLoyalty && !lastWasRiptide;
        final boolean interruptibleThrow = loyaltyThrow || lastWasRiptide;
        // Tick and slot are captured now, before the deferred callback runs, so the return
        // tracking and swap checks start from the moment of the throw.
        final int playerTick = client.player != null ? client.player.tickCount : -1;
        final int hotbarSlot = client.player != null ? client.player.getInventory().getSelectedSlot() : -1;

        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            CustomAnimationResolver.playConfiguredClip(requestedClip, playbackEntry, speedMultiplier, true, false);
            rememberMovementFlags(requestedClip, playbackEntry, hand, dualHanded);
            interruptibleThrowClip = interruptibleThrow ? requestedClip : null;

            // Only a loyalty throw starts return tracking; any other throw clears the tracking
            // left by an earlier throw.
            if (loyaltyThrow) {
                waitingLoyaltyReturn = true;
                loyaltyHandBecameEmpty = false;
                loyaltyThrowStartTick = playerTick;
                loyaltyThrowStartHotbarSlot = hotbarSlot;
                loyaltyReturnHand = hand;
            } else {
                waitingLoyaltyReturn = false;
                loyaltyHandBecameEmpty = false;
                loyaltyThrowStartTick = -1;
                loyaltyThrowStartHotbarSlot = -1;
            }
        });
    }

    /**
     * A null entry clears the flags, so a default clip never reuses the flags of an earlier custom
     * entry.
     */
    private static void rememberMovementFlags(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry, InteractionHand hand, boolean dualHanded) {
        movementClip = clip;
        movementFlags = entry == null ? null : entry.customFlags;
        movementHand = hand;
        movementDualHanded = dualHanded;
    }

    /**
     * Returns flags only for the same clip instance that was last played. A dual-handed clip gets
     * them for any arm; otherwise only the use arm of the remembered hand does, so with a
     * main-hand throw the off-hand arm gets null.
     */
    public static PunchyTuningConfig.CustomFlags getMovementFlagsForClip(AnimationClip clip, HumanoidArm arm) {
        if (clip == null || clip != movementClip || arm == null || movementFlags == null) return null;
        if (movementDualHanded || PunchyAnimationManager.isDualHandedActive(clip, PunchyAnimationManager.POSE_HANDLER.getCurrentTime())) {
            return movementFlags;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || movementHand == null) return null;
        return PunchyAnimationManager.getUseArm(client, movementHand) == arm ? movementFlags : null;
    }

    /**
     * Works in two phases: first wait for the return hand to become empty, then wait for a trident
     * to appear in it again.
     */
    private void monitorLoyaltyReturn(Minecraft client) {
        if (client == null || client.player == null) {
            clearLoyaltyReturnTracking();
            return;
        }

        // While any item is in use, tracking stays paused without counting toward either phase.
        if (client.player.isUsingItem()) {
            // Hand is charging/using again; let the main charge pipeline handle state.
            return;
        }

        int nowTick = client.player.tickCount;
        // Stops tracking after 200 ticks: a throw at tick 1000 is dropped at tick 1201.
        if (loyaltyThrowStartTick >= 0 && (nowTick - loyaltyThrowStartTick) > 200) {
            clearLoyaltyReturnTracking();
            return;
        }

        ItemStack stack = client.player.getItemInHand(loyaltyReturnHand);
        boolean handEmpty = stack == null || stack.isEmpty();
        if (!loyaltyHandBecameEmpty) {
            if (handEmpty) {
                loyaltyHandBecameEmpty = true;
            }
            return;
        }

        // A returning trident stops any throw clip still playing and starts a pickup equip cycle;
        // a different item is left for shouldCancelLoyaltyThrowOnEquipSwap.
        if (!handEmpty && stack.getItem() instanceof TridentItem) {
            AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            if (isThrowClip(current)) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            }
            PunchyAnimationManager.clearSourceHand();
            activeClip = null;
            lastRecentActionPlayerTick = -1;

            HandEquipStateMachine.triggerPickupEquipCycle(client, loyaltyReturnHand);
            clearLoyaltyReturnTracking();
            return;
        }
    }

    private void clearLoyaltyReturnTracking() {
        waitingLoyaltyReturn = false;
        loyaltyHandBecameEmpty = false;
        loyaltyThrowStartTick = -1;
        loyaltyThrowStartHotbarSlot = -1;
    }

    /**
     * Reports a cancel only after the hand has emptied, and then only if it now holds a
     * non-trident item or a main-hand throw's selected slot has changed.
     */
    private boolean shouldCancelLoyaltyThrowOnEquipSwap(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }

        if (!waitingLoyaltyReturn) {
            return false;
        }

        ItemStack handStack = client.player.getItemInHand(loyaltyReturnHand);
        boolean handEmpty = handStack == null || handStack.isEmpty();

        // The hand has not emptied since the throw yet; nothing to cancel.
        if (!loyaltyHandBecameEmpty) {
            return false;
        }

        // Any non-trident in the trident hand means the throw is effectively over.
        if (!handEmpty && !(handStack.getItem() instanceof TridentItem)) {
            return true;
        }

        // For main-hand throws, switching selected slot mid-animation should cancel immediately.
        if (loyaltyReturnHand == InteractionHand.MAIN_HAND && loyaltyThrowStartHotbarSlot >= 0) {
            int selectedNow = client.player.getInventory().getSelectedSlot();
            if (selectedNow != loyaltyThrowStartHotbarSlot) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops only a throw clip, so an animation that has since replaced it keeps playing. Also
     * drops the equip block and all loyalty tracking.
     */
    private void cancelLoyaltyThrowForEquipSwap() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (isThrowClip(current)) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        }

        PunchyAnimationManager.clearSourceHand();
        activeClip = null;
        lastRecentActionPlayerTick = -1;
        clearLoyaltyReturnTracking();
    }

    /**
     * Matches by clip name against the three throw names, whichever variant was played.
     */
    private static boolean isThrowClip(AnimationClip clip) {
        return PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide");
    }

    /**
     * True for 12 ticks after the last charge or throw: with a stored tick of 100, ticks 100 to
     * 112 block and tick 113 does not; a current tick below the stored one never blocks.
     */
    public static boolean isRecentActionBlockingEquip(Minecraft client) {
        if (client == null || client.player == null) {
            return false;
        }

        int tick = lastRecentActionPlayerTick;
        if (tick < 0) {
            return false;
        }

        int now = client.player.tickCount;
        return now >= tick && (now - tick) <= RECENT_ACTION_BLOCK_TICKS;
    }

    /**
     * Also clears the interruptible throw clip and, through the static instance, any pending
     * loyalty return tracking.
     */
    public static void clearRecentActionEquipBlock() {
        lastRecentActionPlayerTick = -1;
        interruptibleThrowClip = null;
        if (instance != null) {
            instance.clearLoyaltyReturnTracking();
        }
    }

    /**
     * Compares by reference, so only the exact clip object from the last riptide or loyalty throw
     * matches.
     */
    public static boolean isInterruptibleThrowClip(AnimationClip clip) {
        return clip != null && clip == interruptibleThrowClip;
    }
}
