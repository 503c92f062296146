/*
 * Simulates per-arm spring offsets in degrees that are advanced once per tick and read with
 * interpolation at render time. tick compares the player's view angles and the attack tracker's
 * epoch with the values it stored on the previous tick. It feeds the clamped turns and a swing
 * kick into any arm holding an axolotl bucket, then steps every arm's spring. getPose blends the
 * previous and current offsets.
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

/** The axolotl sloshing in a held bucket: per arm, a damped spring in degrees kicked by swings and view turns. */
public final class BedrockAxolPhysicsStateMachine {
    private static final float STIFFNESS = 0.25f;
    private static final float DAMPING = 0.3f;
    private static final float SWING_KICK = 25.0f;
    private final EnumMap<HumanoidArm, float[]> springs = new EnumMap<>(HumanoidArm.class);
    /**
     * NaN marks that there is no earlier reading, so the first tick sees no turn.
     */
    private float lastYaw = Float.NaN;
    private float lastPitch = Float.NaN;
    private long lastEpoch = AttackActionTracker.peekEpoch();

    public record FeedbackPose(float rotX, float rotZ) {
    }

    public void tick(Minecraft client) {
        LocalPlayer player = client.player;
        // wrapDegrees keeps a turn across the ±180 boundary small: turning from 179 to -179 gives
        // 2 rather than -358.
        float yawDelta = Float.isNaN(lastYaw) ? 0.0f : Mth.wrapDegrees(player.getYRot() - lastYaw);
        float pitchDelta = Float.isNaN(lastPitch) ? 0.0f : player.getXRot() - lastPitch;
        lastYaw = player.getYRot();
        lastPitch = player.getXRot();
        long epoch = AttackActionTracker.peekEpoch();
        // A hand counts as swung only on a tick where the epoch changed since the previous tick.
        InteractionHand swung = epoch != lastEpoch ? AttackActionTracker.peekLastRecordedHand() : null;
        lastEpoch = epoch;
        for (HumanoidArm arm : HumanoidArm.values()) {
            // x, z, vx, vz, prevX, prevZ
            float[] s = springs.computeIfAbsent(arm, a -> new float[6]);
            // Saving the offsets before stepping gives getPose its interpolation start.
            s[4] = s[0];
            s[5] = s[1];
            if (player.getItemHeldByArm(arm).is(Items.AXOLOTL_BUCKET)) {
                s[2] += Mth.clamp(pitchDelta, -20.0f, 20.0f) * 0.4f;
                s[3] += Mth.clamp(yawDelta, -20.0f, 20.0f) * 0.4f;
                InteractionHand hand = arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
                if (swung == hand) s[2] += SWING_KICK;
            }
            // Every arm's spring keeps stepping even without a bucket, so a held offset keeps
            // settling after the bucket is put away.
            s[2] += -STIFFNESS * s[0] - DAMPING * s[2];
            s[3] += -STIFFNESS * s[1] - DAMPING * s[3];
            s[0] += s[2];
            s[1] += s[3];
        }
    }

    public FeedbackPose getPose(HumanoidArm arm, float partialTicks) {
        float[] s = springs.get(arm);
        return s == null ? new FeedbackPose(0.0f, 0.0f)
                : new FeedbackPose(Mth.lerp(partialTicks, s[4], s[0]), Mth.lerp(partialTicks, s[5], s[1]));
    }
}
