/*
 * Each tick this picks an idle clip for the player's main arm from the item held in that arm and
 * installs it in the shared pose handler's secondary slot. It tags that clip with the compat-idle
 * flag so later ticks can tell it apart from secondary clips set by other systems. tick clears the
 * idle when there is no player, when a block reason applies, or when no clip resolves. It backs
 * off when a foreign secondary clip holds the other arm, and preloads the idle while a dual-handed
 * hand-in clip plays. The two instance fields cache what was last installed, so an unchanged idle
 * is not restarted every tick.
 */
package punchy.client.state;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class IdlePoseStateMachine {
    /**
     * Fade-in time for an idle installed from tick; the prewarm path installs with no blend.
     */
    private static final float IDLE_RETURN_BLEND_SECONDS = 0.27F;
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final boolean DEBUG_DUAL_IDLE_HANDOFF = false;
    /**
     * flags come from the matched custom entry and are null when only a clip was found through
     * fallback.
     */
    private record IdleSelection(AnimationClip clip, HumanoidArm arm, PunchyTuningConfig.CustomFlags flags) {
    }

    /**
     * Name and arm of the last idle this instance installed; both null means it believes nothing
     * is installed. Every path that gives up or clears the slot resets both.
     */
    private String activeIdleClipName = null;
    private HumanoidArm activeIdleArm = null;

    public void tick(Minecraft client) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (client == null || client.player == null) {
            clearActiveIdle(handler);
            return;
        }

        // Resolved before the block check because the prewarm branch needs the selection even
        // while blocked.
        IdleSelection desired = resolveDesiredIdle(client, handler);
        String blockReason = resolveBlockReason(handler);
        if (blockReason != null) {
            // While a dual-handed hand-in clip plays, the idle is loaded ahead of time without a
            // blend, so it is already in place once the hand-in finishes.
            if (shouldPrewarmIdleUnderDualHandIn(handler, desired)) {
                prewarmIdle(handler, desired);
                return;
            }
            traceDualIdleHandoff("blocked=" + blockReason, handler);
            clearActiveIdle(handler);
            return;
        }
        if (desired == null || desired.clip() == null || desired.arm() == null) {
            clearActiveIdle(handler);
            return;
        }

        // Back off while another system owns the secondary slot on the other arm, unless it can be cleared safely.
        if (isForeignSecondaryActive(handler, desired.arm())) {
            // Leave the other system's clip alone but forget the cache, so the idle is installed
            // again once that clip is gone.
            if (!shouldIgnoreForeignSecondary(handler)) {
                activeIdleClipName = null;
                activeIdleArm = null;
                return;
            }
            // Reached only when the foreign clip is not an equip clip and the primary handler is
            // fully idle.
            handler.clearSecondaryClip();
        }

        String desiredClipName = clipName(desired.clip());
        // Skipping here stops the clip from restarting at time 0.0 on every tick.
        if (isDesiredIdleAlreadyApplied(handler, desired, desiredClipName)) {
            return;
        }

        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(desired.clip());
        // Starts the clip at time 0.0 and blends over 0.27 s from the current pose, so switching
        // items does not snap the arm.
        handler.setSecondaryClipAtTimeWithBlendFromCurrentAndFlags(
                desired.clip(),
                desired.arm(),
                speedMultiplier,
                0.0F,
                true,
                IDLE_RETURN_BLEND_SECONDS,
                desired.flags()
        );
        // This flag is what clearActiveIdle, isForeignSecondaryActive and
        // isDesiredIdleAlreadyApplied rely on to recognise the clip as this class's own.
        handler.setSecondaryCompatIdle(true);
        traceDualIdleHandoff("installed=" + desiredClipName, handler);
        activeIdleClipName = desiredClipName;
        activeIdleArm = desired.arm();
    }

    private void prewarmIdle(PoseHandler handler, IdleSelection desired) {
        String desiredClipName = clipName(desired.clip());
        if (isDesiredIdleAlreadyApplied(handler, desired, desiredClipName)) {
            return;
        }
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(desired.clip());
        // Unlike tick, this install has no blend time, because the primary hand-in clip still
        // covers the arm.
        handler.setSecondaryClipAtTimeWithFlags(desired.clip(), desired.arm(), speedMultiplier, 0.0F, desired.flags());
        handler.setSecondaryCompatIdle(true);
        traceDualIdleHandoff("prewarmed=" + desiredClipName, handler);
        activeIdleClipName = desiredClipName;
        activeIdleArm = desired.arm();
    }

    /**
     * True only when the primary clip is playing, has a hand-in name and is flagged as
     * dual-handed.
     */
    private boolean shouldPrewarmIdleUnderDualHandIn(PoseHandler handler, IdleSelection desired) {
        if (handler == null || desired == null || desired.clip() == null || desired.arm() == null) {
            return false;
        }
        AnimationClip primary = handler.getCurrentClip();
        return primary != null
                && handler.isPlaying()
                && isHandInClip(primary)
                && handler.isCurrentDualHandedActive();
    }

    /**
     * Only the main arm is ever considered for idle.
     */
    private IdleSelection resolveDesiredIdle(Minecraft client, PoseHandler handler) {
        HumanoidArm mainArm = client.player.getMainArm();
        return resolveIdleForArm(client, mainArm);
    }

    /**
     * Returns null when the arm maps to no hand, the hand is blacklisted or the stack is empty.
     * The entry lookup passes false first and retries with the two-argument overload. The clip
     * then comes from resolveNamedOrTypeFallback, which may find a clip even when no entry
     * matched.
     */
    private IdleSelection resolveIdleForArm(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null || arm == null) {
            return null;
        }
        InteractionHand hand = PunchyAnimationManager.getHandForArm(client, arm);
        if (hand == null || PunchyConfig.isHandBlacklisted(client.player, hand)) {
            return null;
        }
        ItemStack stack = resolveStack(client, arm);
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "idle", false);
        if (entry == null) {
            entry = CustomAnimationResolver.findEntry(stack, "idle");
        }
        CustomAnimationResolver.ClipLookup lookup =
            CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "idle", entry, client, hand);
        if (lookup == null || lookup.clip() == null) {
            return null;
        }
        return new IdleSelection(lookup.clip(), arm, entry != null ? entry.customFlags : null);
    }

    /**
     * The secondary slot is blended out only when it carries the compat-idle flag, so clips from
     * other systems are never removed here; the cache is reset in every case.
     */
    private void clearActiveIdle(PoseHandler handler) {
        if (handler == null) {
            activeIdleClipName = null;
            activeIdleArm = null;
            return;
        }
        if (handler.isSecondaryCompatIdle()) {
            handler.clearSecondaryClipWithBlendOut();
            handler.setSecondaryCompatIdle(false);
        }
        activeIdleClipName = null;
        activeIdleArm = null;
    }

    /**
     * Foreign means a secondary clip that lacks the compat-idle flag and sits on an arm other than
     * the desired one; a clip on the same arm, or one with a null arm, does not count.
     */
    private boolean isForeignSecondaryActive(PoseHandler handler, HumanoidArm desiredArm) {
        if (handler == null || desiredArm == null) {
            return false;
        }
        if (handler.isSecondaryCompatIdle()) {
            return false;
        }
        if (handler.getSecondaryClip() == null) {
            return false;
        }
        return handler.getSecondaryArm() != null && handler.getSecondaryArm() != desiredArm;
    }

    /**
     * A foreign clip may be cleared only when it is not a hand-in or hand-out clip and the primary
     * handler has no clip, is not playing and is not blending out.
     */
    private boolean shouldIgnoreForeignSecondary(PoseHandler handler) {
        if (handler == null) {
            return false;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary == null) {
            return false;
        }
        if (isEquipClip(secondary)) {
            return false;
        }
        return handler.getCurrentClip() == null && !handler.isPlaying() && !handler.isBlendOutActive();
    }

    /**
     * Checks both the cache and the handler's real slot, so if another system replaced the clip,
     * the names stop matching and tick installs the idle again.
     */
    private boolean isDesiredIdleAlreadyApplied(PoseHandler handler, IdleSelection desired, String desiredClipName) {
        if (handler == null || desired == null || desiredClipName == null) {
            return false;
        }
        if (!desiredClipName.equals(activeIdleClipName) || desired.arm() != activeIdleArm) {
            return false;
        }
        if (!handler.isSecondaryCompatIdle()) {
            return false;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        return secondary != null
            && desiredClipName.equals(clipName(secondary))
            && handler.getSecondaryArm() == desired.arm();
    }

    /**
     * Maps a screen arm to a hand using the main arm; for example, a player whose main arm is LEFT
     * asking for RIGHT gets the offhand item.
     */
    private ItemStack resolveStack(Minecraft client, HumanoidArm arm) {
        boolean mainRight = client.player.getMainArm() == HumanoidArm.RIGHT;
        return arm == HumanoidArm.RIGHT
                ? (mainRight ? client.player.getMainHandItem() : client.player.getOffhandItem())
                : (mainRight ? client.player.getOffhandItem() : client.player.getMainHandItem());
    }

    /**
     * The first matching reason wins, and null lets the idle run. A playing primary clip blocks
     * unless it is an equip clip without dual-handed activity. Swim states block unless
     * walk-on-water is active, its render entry is not blending and a compat idle is already
     * installed, so an existing idle survives on water but none is newly started there.
     */
    private String resolveBlockReason(PoseHandler handler) {
        if (handler == null) {
            return "no_handler";
        }
        AnimationClip primary = handler.getCurrentClip();
        if (primary != null && handler.isPlaying()) {
            if (!isEquipClip(primary) || handler.isCurrentDualHandedActive()) {
                return "pose_playing";
            }
        }
        boolean walkOnWaterActive = ItemAnimationManager.isTypeActive("walk_on_water_v2")
            && !PunchyClient.getWalkOnWaterStateMachine().isRenderEntryBlending();
        boolean compatIdleActive = handler.isSecondaryCompatIdle();
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return walkOnWaterActive && compatIdleActive ? null : "swim_playing";
        }
        if (PunchyAnimationManager.SWIM_HANDLER.isBlendOutActive()) {
            return walkOnWaterActive && compatIdleActive ? null : "swim_blend_out";
        }
        if (PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != null) {
            return walkOnWaterActive && compatIdleActive ? null : "swim_clip_lingering";
        }
        if (walkOnWaterActive) {
            return "item_walk_on_water";
        }
        if (ItemAnimationManager.isTypeActive("mining")) {
            return "item_mining";
        }
        if (ItemAnimationManager.isTypeActive("useItem")) {
            return "item_use";
        }
        return null;
    }

    /**
     * Matching trims the name and lowercases it, so " Hand_In_Sword" matches as "hand_in_sword",
     * while "hand_inside" does not match.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("hand_in")
                || normalized.equals("hand_out")
                || normalized.startsWith("hand_in_")
                || normalized.startsWith("hand_out_");
    }

    /**
     * Accepts hand-in names only, including ones that contain "_hand_in", such as "dual_hand_in";
     * hand-out names are rejected.
     */
    private boolean isHandInClip(AnimationClip clip) {
        if (clip == null || clip.getName() == null) {
            return false;
        }
        String normalized = clip.getName().trim().toLowerCase(Locale.ROOT);
        return normalized.equals("hand_in")
                || normalized.startsWith("hand_in_")
                || normalized.contains("_hand_in");
    }

    /**
     * A null clip becomes the text "null", but a clip whose name is null returns null, which
     * isDesiredIdleAlreadyApplied treats as not applied.
     */
    private String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    // Debug tracing hook; does nothing in regular builds.
    private void traceDualIdleHandoff(String event, PoseHandler handler) {
    }

    private String lastDualIdleTrace = "";
}
