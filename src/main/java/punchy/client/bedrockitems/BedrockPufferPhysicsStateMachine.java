/*
 * Drives a per-arm puff amount with a target of 1 for forty ticks after a trigger, then a target
 * of 0. A trigger is a swing with a pufferfish bucket, or being hurt while the arm holds one. tick
 * advances a damped spring toward the target, and getPose turns the interpolated amount into a
 * scale of 1 plus 0.6 times it, so a full puff scales by 1.6.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Items;

import punchy.client.state.AttackActionTracker;

/** The pufferfish in a held bucket: per arm, it puffs up on a swing or hurt and deflates after two seconds. */
public final class BedrockPufferPhysicsStateMachine {
    private static final int PUFF_TICKS = 40;
    private final EnumMap<HumanoidArm, float[]> states = new EnumMap<>(HumanoidArm.class);
    private long lastEpoch = AttackActionTracker.peekEpoch();

    public record FeedbackPose(float scale) {
    }

    public void tick(Minecraft client) {
        LocalPlayer player = client.player;
        long epoch = AttackActionTracker.peekEpoch();
        InteractionHand swung = epoch != lastEpoch ? AttackActionTracker.peekLastRecordedHand() : null;
        lastEpoch = epoch;
        for (HumanoidArm arm : HumanoidArm.values()) {
            // puff, velocity, prevPuff, ticksLeft
            float[] s = states.computeIfAbsent(arm, a -> new float[4]);
            s[2] = s[0];
            InteractionHand hand = arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            if (player.getItemHeldByArm(arm).is(Items.PUFFERFISH_BUCKET) && (swung == hand || player.hurtTime > 0)) {
                // Each new trigger restarts the full countdown rather than adding to it; while
                // hurtTime stays above zero, the countdown keeps restarting.
                s[3] = PUFF_TICKS;
            }
            // The target is read before the countdown drops, so a fresh trigger holds target 1 for
            // exactly forty ticks.
            float target = s[3] > 0 ? 1.0f : 0.0f;
            s[3] = Math.max(0.0f, s[3] - 1.0f);
            // A damped spring moves the puff toward the target instead of jumping there.
            s[1] += 0.3f * (target - s[0]) - 0.35f * s[1];
            s[0] += s[1];
        }
    }

    public FeedbackPose getPose(HumanoidArm arm, float partialTicks) {
        float[] s = states.get(arm);
        return new FeedbackPose(1.0f + 0.6f * (s == null ? 0.0f : Mth.lerp(partialTicks, s[2], s[0])));
    }
}
