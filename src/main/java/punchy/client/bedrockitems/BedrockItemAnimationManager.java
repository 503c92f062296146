/*
 * Keeps per-arm playback state for the clip that a held Bedrock item maps to its current use type.
 * tick resolves the item definition, picks a use type and finds the matching clip. It then either
 * restarts playback when the clip or type changed, or advances time by one tick. applyToParts
 * later samples that clip at an interpolated time and adds the result onto the model parts.
 * isSwimSuppressed reports whether an arm currently has a clip.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.modelparts.util.ModelPartMath;
import punchy.client.state.ConsumeStateMachine;
import punchy.config.PunchyTuningConfig;

/**
 * Plays Bedrock items' model-parts animations on their bones, per arm, for the current use type.
 */
public final class BedrockItemAnimationManager {
    private static final float TICK_SECONDS = 0.05f;
    /**
     * Entries are created lazily per arm by tick; the other methods treat a missing entry as no
     * animation.
     */
    private static final EnumMap<HumanoidArm, ArmState> ARMS = new EnumMap<>(HumanoidArm.class);

    private static final class ArmState {
        String type;
        AnimationClip clip;
        float time;
        float prevTime;
        /**
         * Whether the held crossbow was charged at the last check; a change from charged to
         * uncharged is read as a shot.
         */
        boolean charged;
    }

    private BedrockItemAnimationManager() {
    }

    public static void tick(Minecraft client) {
        LocalPlayer player = client.player;
        for (HumanoidArm arm : HumanoidArm.values()) {
            ArmState state = ARMS.computeIfAbsent(arm, a -> new ArmState());
            ItemStack stack = player.getItemHeldByArm(arm);
            BedrockItemDefinition def = BedrockItemSystem.get().resolveDefinition(stack);
            String type = def == null ? null : activeType(player, arm, stack, state);
            AnimationClip clip = type == null ? null : findClip(def, type);
            // Any change of clip or type resets both times to zero and skips advancing this tick,
            // so a new clip starts at its first frame.
            if (clip != state.clip || !Objects.equals(type, state.type)) {
                state.type = type;
                state.clip = clip;
                state.time = state.prevTime = 0.0f;
                continue;
            }
            if (clip == null) continue;
            state.prevTime = state.time;
            state.time += TICK_SECONDS;
            // Non-looping clips hold their last frame. A finished shot type also drops its clip,
            // so activeType stops returning the shot and the arm is freed on the next tick.
            if (!clip.isLoop() && state.time >= clip.getLength()) {
                state.time = clip.getLength();
                if (type.endsWith("shot")) {
                    state.clip = null;
                }
            }
        }
    }

    /**
     * Checks the sources in a fixed order: active use of this arm's hand, then a forced consume
     * type, then bow follow-through, then crossbow follow-through. It returns null when none
     * applies.
     */
    private static String activeType(LocalPlayer player, HumanoidArm arm, ItemStack stack, ArmState state) {
        InteractionHand hand = arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (player.isUsingItem() && player.getUsedItemHand() == hand) {
            return switch (stack.getUseAnimation()) {
                case EAT -> "useeat";
                case DRINK -> "usedrink";
                case BOW -> "usebow";
                case CROSSBOW -> "usecrossbow";
                case SPEAR, TRIDENT -> "spearcharge";
                case BLOCK -> "useshield";
                default -> "useitem";
            };
        }
        // This bookkeeping runs only on ticks when the arm is not using its item.
        boolean fired = state.charged && !CrossbowItem.isCharged(stack);
        state.charged = CrossbowItem.isCharged(stack);
        String forced = ConsumeStateMachine.getForcedConsumeTypeForArm(arm);
        if (forced != null) {
            // The finish of an eat or drink still shows the consumed item.
            return BedrockItemSystem.normalizeAnimationType(forced);
        }
        // A bow that was in use becomes usebowshot once use stops, and usebowshot persists only
        // while its clip is still set.
        if ("usebow".equals(state.type) || ("usebowshot".equals(state.type) && state.clip != null)) {
            return "usebowshot";
        }
        if (fired || ("usecrossbowshot".equals(state.type) && state.clip != null)) {
            return "usecrossbowshot";
        }
        return null;
    }

    /**
     * Returns the clip of the first entry whose normalized type matches. It returns null when the
     * definition has no entries or none match.
     */
    private static AnimationClip findClip(BedrockItemDefinition def, String type) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = def.getModelPartsAnimation();
        if (entries == null) return null;
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (type.equals(BedrockItemSystem.normalizeAnimationType(entry.type))) {
                return def.getClip(entry.animation);
            }
        }
        return null;
    }

    /** True while a Bedrock item animation owns the arm, so the swim overlay leaves it alone. */
    public static boolean isSwimSuppressed(HumanoidArm arm) {
        ArmState state = ARMS.get(arm);
        return state != null && state.clip != null;
    }

    static void applyToParts(HumanoidArm arm, Map<String, ModelPart> parts, float partialTicks) {
        ArmState state = ARMS.get(arm);
        if (state == null || state.clip == null) return;
        // Blends the previous and current tick times by partialTicks, so playback is smooth
        // between ticks.
        float time = Mth.lerp(partialTicks, state.prevTime, state.time);
        PoseHandler sampler = PunchyAnimationManager.POSE_HANDLER;
        for (Map.Entry<String, ModelPart> entry : parts.entrySet()) {
            // Non-looping clips use the clamped sampler, so times at or past the end hold the last
            // pose.
            PoseHandler.ExternalPose pose = state.clip.isLoop()
                    ? sampler.sampleClipPose(state.clip, entry.getKey(), time)
                    : sampler.sampleClipPoseClamped(state.clip, entry.getKey(), time);
            if (pose == null) continue;
            ModelPart part = entry.getValue();
            // A legacy pose carries a whole matrix, which is multiplied onto the part's local
            // matrix and set as its explicit transform instead of being added per channel.
            if (pose.isLegacy() && part instanceof TransformablePart transformable) {
                transformable.punchy$setExplicitTransform(ModelPartMath.getLocalMatrix(part).mul(pose.legacyTransform()));
                continue;
            }
            // Position and rotation are added to the part's current pose and scale is multiplied
            // in. The caller therefore has to reset the parts before each call.
            part.x += pose.position().x;
            part.y += pose.position().y;
            part.z += pose.position().z;
            part.xRot += (float) Math.toRadians(pose.rotationDegrees().x);
            part.yRot += (float) Math.toRadians(pose.rotationDegrees().y);
            part.zRot += (float) Math.toRadians(pose.rotationDegrees().z);
            part.xScale *= pose.scale().x;
            part.yScale *= pose.scale().y;
            part.zScale *= pose.scale().z;
        }
    }
}
