/*
 * Owns the first-person PoseHandler, the swim handler and the clip library loaded from resource
 * packs, and answers the state machines' questions about which clip to play, which arm a hand is,
 * whether a hand is blacklisted, which stack to draw and which sounds to fire. loadAnimations
 * fills variants, which maps each clip name to its pack options; applySelection then picks one
 * option per name and caches the named clips, again when a mix reload is flushed. Per-tick callers
 * use updateItemOverrides to refresh RENDER_OVERRIDES before resolveRenderStack reads it, and
 * updateSoundEffects to play clip sounds through one cursor per handler.
 */
package punchy.client.animation;

import com.mojang.logging.LogUtils;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.compat.SpatialGuiCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Holds the first-person pose handlers and the clip library of the selected packs, and answers the
 * state machines' questions about clips, hands, the blacklist, item overrides and clip sounds.
 */
public final class PunchyAnimationManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DUAL_HANDED_EFFECT = "dual_handed";

    public static final PoseHandler POSE_HANDLER = new PoseHandler(true);
    public static final PoseHandler SWIM_HANDLER = new PoseHandler();
    /**
     * Default playback divisor; clipSpeedMultiplier returns its reciprocal, so 5.5 gives a
     * multiplier of about 0.18.
     */
    public static float ANIMATION_SPEED = 5.5f;

    public static AnimationClip ATTACK_CLIP;
    public static AnimationClip PUNCH_CLIP;
    public static AnimationClip INTERACT_CLIP;
    public static AnimationClip SWIMING_CLIP;
    public static AnimationClip SWIMING_ABOVE_CLIP;
    public static AnimationClip FALLING_IN_WATER_CLIP;

    public record ClipResolution(AnimationClip clip, String optionId) {}

    /**
     * Clip name to option id to clip, with options in insertion order, so the first option is the
     * final fallback in applySelection.
     */
    private static Map<String, LinkedHashMap<String, AnimationClip>> variants = Map.of();
    /**
     * Chosen option per clip name, rebuilt whole by applySelection.
     */
    private static Map<String, ClipResolution> selected = Map.of();
    /**
     * Normalized type key to the clip name it resolves to, used by
     * resolveTypeFallbackClipWithSource.
     */
    private static Map<String, String> namesByType = Map.of();
    /**
     * Set by requestMixReload and cleared by flushPendingMixReload, so any number of requests
     * between flushes trigger one reselection.
     */
    private static boolean pendingMixReload;

    private static InteractionHand sourceHand;
    /**
     * Held by identity: shouldSuppressOffhandForAttack only matches while this exact clip object
     * is current.
     */
    private static AnimationClip suppressOffhandClip;
    /**
     * Rebuilt by updateItemOverrides each call; an arm with no entry draws its own stack.
     */
    private static final Map<HumanoidArm, ItemStack> RENDER_OVERRIDES = new EnumMap<>(HumanoidArm.class);
    private static final AnimationSoundCursor POSE_SOUNDS = new AnimationSoundCursor();
    private static final AnimationSoundCursor SWIM_SOUNDS = new AnimationSoundCursor();

    private PunchyAnimationManager() {}

    public static void setAnimationSpeed(float speed) {
        ANIMATION_SPEED = speed;
    }

    /** Speed multiplier that plays a clip at its authored speed; consume and water-entry clips run at fixed speed. */
    public static float clipSpeedMultiplier(AnimationClip clip) {
        if (clip != null && ("use_eat".equals(clip.getName()) || "use_drink".equals(clip.getName())
                || "falling_in_water".equals(clip.getName()))) {
            return 1.0f;
        }
        // The 0.01 floor keeps a zero or negative speed from dividing by zero: a speed of 0 gives
        // a multiplier of 100.
        return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
    }

    public static void loadAnimations(ResourceManager resourceManager) {
        variants = PunchyAnimationLoader.loadAllWithPackVariants(resourceManager);
        applySelection();
        // The count is of clip names, not of pack options.
        LOGGER.info("[Punchy] Loaded {} animation clips", variants.size());
    }

    public static void requestMixReload() {
        pendingMixReload = true;
    }

    public static void flushPendingMixReload(Minecraft client) {
        if (!pendingMixReload) {
            return;
        }
        pendingMixReload = false;
        applySelection();
    }

    private static void applySelection() {
        // Each clip name's option is chosen in three steps: the per-clip pick from the config,
        // then the global priority option, then the first option loaded.
        Map<String, String> picks = PunchyConfig.snapshot().animationPackSelections;
        String global = PunchyTuningConfig.getGlobalMixPriorityOptionId();
        Map<String, ClipResolution> chosen = new HashMap<>();
        Map<String, String> byType = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, AnimationClip>> entry : variants.entrySet()) {
            ClipResolution resolution = pickOption(entry.getValue(), picks == null ? null : picks.get(entry.getKey()));
            if (resolution == null) {
                resolution = pickOption(entry.getValue(), global);
            }
            if (resolution == null) {
                Map.Entry<String, AnimationClip> first = entry.getValue().entrySet().iterator().next();
                resolution = new ClipResolution(first.getValue(), first.getKey());
            }
            chosen.put(entry.getKey(), resolution);
            // When two clip names normalize to the same key, the one that sorts first by compareTo
            // wins, so the result does not depend on HashMap order.
            byType.merge(BedrockItemSystem.normalizeAnimationType(entry.getKey()), entry.getKey(), (a, b) -> a.compareTo(b) <= 0 ? a : b);
        }
        // Both maps are built aside and then assigned, so readers never see a half-built
        // selection.
        selected = chosen;
        namesByType = byType;
        // The cached clips are recomputed after the maps change so they follow the new picks; a
        // name with no clip leaves its field null.
        ATTACK_CLIP = resolveCustomClip("attack");
        PUNCH_CLIP = resolveCustomClip("punch");
        INTERACT_CLIP = resolveCustomClip("interact");
        SWIMING_CLIP = resolveCustomClip("swiming");
        SWIMING_ABOVE_CLIP = resolveCustomClip("swiming_above");
        FALLING_IN_WATER_CLIP = resolveCustomClip("falling_in_water");
    }

    private static ClipResolution pickOption(Map<String, AnimationClip> options, String optionId) {
        // A null, empty or blank option id yields null, which sends applySelection and callers on
        // to their next fallback.
        if (options == null || optionId == null || optionId.isBlank()) {
            return null;
        }
        for (Map.Entry<String, AnimationClip> option : options.entrySet()) {
            // The option id is trimmed and matched without case; keys are compared as stored.
            if (option.getKey().equalsIgnoreCase(optionId.trim())) {
                return new ClipResolution(option.getValue(), option.getKey());
            }
        }
        return null;
    }

    /** One clip serves both hands; PoseHandler mirrors it by arm. */
    public static AnimationClip resolveHandedClip(String type, Minecraft client, InteractionHand hand) {
        return resolveNamedClip(type, client, hand, null);
    }

    public static AnimationClip resolveHandedClip(String type, Minecraft client, InteractionHand hand, String preferredOption) {
        return resolveNamedClip(type, client, hand, preferredOption);
    }

    public static AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand) {
        return resolveNamedClip(name, client, hand, null);
    }

    public static AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand, String preferredOption) {
        ClipResolution resolution = resolveNamedClipWithSource(name, client, hand, preferredOption);
        return resolution == null ? null : resolution.clip();
    }

    public static ClipResolution resolveNamedClipWithSource(String name, Minecraft client, InteractionHand hand, String preferredOption) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String key = name.trim();
        // A preferred option overrides the configured selection only when this clip actually has
        // that option.
        ClipResolution preferred = pickOption(variants.get(key), preferredOption);
        return preferred != null ? preferred : selected.get(key);
    }

    /** The clip named after a tuning type, compared without case, '_', '-' or spaces. */
    public static AnimationClip resolveTypeFallbackClip(String type, Minecraft client, InteractionHand hand, String preferredOption) {
        ClipResolution resolution = resolveTypeFallbackClipWithSource(type, client, hand, preferredOption);
        return resolution == null ? null : resolution.clip();
    }

    public static ClipResolution resolveTypeFallbackClipWithSource(String type, Minecraft client, InteractionHand hand, String preferredOption) {
        if (type == null || type.isBlank()) {
            return null;
        }
        // An exact name match wins; otherwise the normalized type is looked up, and if that misses
        // too the null name makes the next call return null.
        String name = variants.containsKey(type.trim()) ? type.trim() : namesByType.get(BedrockItemSystem.normalizeAnimationType(type));
        return resolveNamedClipWithSource(name, client, hand, preferredOption);
    }

    public static AnimationClip resolveCustomClip(String name) {
        return resolveNamedClip(name, null, null, null);
    }

    public static boolean isClipNamed(AnimationClip clip, String name) {
        // Both names are trimmed and compared without case.
        return clip != null && name != null && clip.getName() != null && clip.getName().trim().equalsIgnoreCase(name.trim());
    }

    public static boolean hasAnyDualHandedEffect(AnimationClip clip) {
        return clip != null && clip.hasEffectAny(DUAL_HANDED_EFFECT);
    }

    public static boolean isDualHandedActive(AnimationClip clip, float time) {
        return clip != null && clip.isEffectActive(DUAL_HANDED_EFFECT, time);
    }

    /** Whether a play of this clip poses both arms: dual-handed and neither hand blacklisted. */
    public static boolean isDualHandedActive(Minecraft client, AnimationClip clip, float time) {
        // Example: a clip with dual_handed active at this time still reports false when either
        // hand is blacklisted.
        return isDualHandedActive(clip, time)
                && !isHandBlacklisted(client, InteractionHand.MAIN_HAND)
                && !isHandBlacklisted(client, InteractionHand.OFF_HAND);
    }

    public static boolean isDualHandedActive() {
        return POSE_HANDLER.isCurrentDualHandedActive();
    }

    public static HumanoidArm getUseArm(Minecraft client, InteractionHand hand) {
        if (client == null || client.player == null || hand == null) {
            return null;
        }
        HumanoidArm main = client.player.getMainArm();
        // For a left-handed player the main hand gives LEFT and the off hand RIGHT.
        return hand == InteractionHand.MAIN_HAND ? main : main.getOpposite();
    }

    public static InteractionHand getHandForArm(Minecraft client, HumanoidArm arm) {
        if (client == null || client.player == null || arm == null) {
            return null;
        }
        // Inverse of getUseArm: the main arm maps to the main hand, the other arm to the off hand.
        return arm == client.player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    public static HumanoidArm getMiningArm() {
        return getUseArm(Minecraft.getInstance(), InteractionHand.MAIN_HAND);
    }

    public static void setSourceHand(Minecraft client, InteractionHand hand) {
        sourceHand = hand;
    }

    public static void clearSourceHand() {
        sourceHand = null;
    }

    public static HumanoidArm getSourceArm() {
        return getUseArm(Minecraft.getInstance(), sourceHand);
    }

    /** Clears the source hand when nothing plays, else sets it to the active arm's hand. */
    public static void syncSourceHandToActiveClip() {
        // The source hand survives a blend-out and is cleared only once the handler is neither
        // playing nor blending out.
        if (POSE_HANDLER.getCurrentClip() == null || !(POSE_HANDLER.isPlaying() || POSE_HANDLER.isBlendOutActive())) {
            sourceHand = null;
            return;
        }
        HumanoidArm arm = POSE_HANDLER.getActiveArm();
        // With no active arm the previous source hand is kept.
        if (arm != null) {
            sourceHand = getHandForArm(Minecraft.getInstance(), arm);
        }
    }

    public static boolean isHandBlacklisted(Minecraft client, InteractionHand hand) {
        return client != null && PunchyConfig.isHandBlacklisted(client.player, hand);
    }

    public static boolean isAnyHandBlacklisted() {
        Minecraft client = Minecraft.getInstance();
        return isHandBlacklisted(client, InteractionHand.MAIN_HAND) || isHandBlacklisted(client, InteractionHand.OFF_HAND);
    }

    public static void enforceBlacklist(Minecraft client) {
        // Only a clip still playing is checked; one already blending out is left to finish.
        if (POSE_HANDLER.getCurrentClip() == null || !POSE_HANDLER.isPlaying()) {
            return;
        }
        HumanoidArm arm = POSE_HANDLER.getActiveArm();
        // A play without an active arm is judged by the source hand instead.
        if (isHandBlacklisted(client, arm != null ? getHandForArm(client, arm) : sourceHand)) {
            POSE_HANDLER.stopImmediateWithBlendOut();
            clearSourceHand();
        }
    }

    /** Whether a play on this arm (null: both arms, judged by the source hand) must be dropped. */
    public static boolean shouldBlockClip(AnimationClip clip, HumanoidArm activeArm) {
        if (clip == null) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        // Same hand choice as enforceBlacklist, used to refuse a play before it starts rather than
        // stop it afterwards.
        return isHandBlacklisted(client, activeArm != null ? getHandForArm(client, activeArm) : sourceHand);
    }

    public static void setSuppressOffhandForAttack(AnimationClip clip, boolean suppress) {
        suppressOffhandClip = suppress ? clip : null;
    }

    public static boolean shouldSuppressOffhandForAttack() {
        return suppressOffhandClip != null && POSE_HANDLER.getCurrentClip() == suppressOffhandClip
                && (POSE_HANDLER.isPlaying() || POSE_HANDLER.isBlendOutActive());
    }

    /** Recomputes the per-arm stacks shown in place of the held ones (Spatial GUI, hand equip, consume swap). */
    public static void updateItemOverrides(Minecraft client) {
        // Clearing first means an arm whose sources all return nothing loses last tick's override.
        RENDER_OVERRIDES.clear();
        for (HumanoidArm arm : HumanoidArm.values()) {
            // Sources are tried in order: Spatial GUI, then hand equip, then the consume swap; the
            // first non-null stack wins.
            ItemStack stack = SpatialGuiCompat.renderStack(client.player, arm);
            if (stack == null) {
                stack = HandEquipStateMachine.renderStack(client.player, arm);
            }
            if (stack == null) {
                stack = ConsumeStateMachine.getForcedRenderStack(arm);
                // An empty consume stack adds no override, but an empty stack from the first two
                // sources is stored and makes resolveRenderStack draw an empty hand.
                if (stack.isEmpty()) {
                    continue;
                }
            }
            RENDER_OVERRIDES.put(arm, stack);
        }
    }

    public static boolean isItemForceShown(HumanoidArm arm) {
        ItemStack stack = RENDER_OVERRIDES.get(arm);
        return stack != null && !stack.isEmpty();
    }

    public static ItemStack resolveRenderStack(Player player, HumanoidArm arm, ItemStack baseStack) {
        // Overrides apply only to the local player; other players always get their own stack.
        ItemStack override = player != null && player == Minecraft.getInstance().player ? RENDER_OVERRIDES.get(arm) : null;
        return override != null ? override : baseStack;
    }

    /** Does nothing: no state hides the vanilla using mesh. */
    public static void updateUseMeshSuppression(Minecraft client) {
    }

    /** Plays the sound effects whose times the main and swim playbacks crossed since the last tick. */
    public static void updateSoundEffects(Minecraft client) {
        playCrossedSounds(client, POSE_HANDLER, POSE_SOUNDS);
        playCrossedSounds(client, SWIM_HANDLER, SWIM_SOUNDS);
    }

    private static void playCrossedSounds(Minecraft client, PoseHandler handler, AnimationSoundCursor cursor) {
        AnimationClip clip = handler.getCurrentClip();
        // Resetting the cursor while nothing plays makes the next play count its sounds from a
        // fresh start.
        if (clip == null || !handler.isPlaying()) {
            cursor.reset();
            return;
        }
        // The cursor is advanced before the empty-sounds check so it keeps up with silent clips
        // too.
        AnimationSoundCursor.Step step = cursor.advance(clip, handler.getPlaybackId(), handler.getPlaybackEntryTime(),
                handler.getCurrentTime(), clip.getLength());
        NavigableMap<Float, List<String>> sounds = clip.getSoundEffects();
        if (sounds.isEmpty()) {
            return;
        }
        for (AnimationSoundCursor.Range range : step.ranges()) {
            // A range with its end before its start is skipped rather than passed to subMap, which
            // would throw.
            if (range.end() < range.start()) {
                continue;
            }
            // Each range includes its end and includes its start only when the cursor asks for it,
            // so a sound time lying on a boundary between two steps plays once.
            for (List<String> effects : sounds.subMap(range.start(), range.includeStart(), range.end(), true).values()) {
                for (String effect : effects) {
                    // Effect ids are lowercased before parsing; one that does not parse is skipped
                    // silently.
                    Identifier id = Identifier.tryParse(effect.toLowerCase(Locale.ROOT));
                    if (id != null) {
                        client.player.playSound(SoundEvent.createVariableRangeEvent(id), 1.0f, 1.0f);
                    }
                }
            }
        }
    }
}
