/*
 * Builds one-bone clips in code, plays them on a fresh PoseHandler, advances it with tick, and
 * reads the pose by applying it to a blank ModelPart and taking its x. One test checks linear
 * sampling and how time wraps in a loop; the other checks a blended switch to a new clip.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;

/** Plays clips of one bone "b" moving along x; use_keyframes_v2 puts the pose on the part's own fields. */
class PoseHandlerTest {

    /** A looping one-second clip with x keys given as time, x pairs. */
    private static AnimationClip clip(String name, float... timesAndX) {
        // Length 1 s and looping, so the times passed to tick wrap at 1.0.
        AnimationClip clip = new AnimationClip(name, 1.0F, true);
        clip.addEffect("use_keyframes_v2");
        BoneTrack track = new BoneTrack("b");
        // Reads the values in pairs; an odd count would throw ArrayIndexOutOfBoundsException at
        // timesAndX[i + 1].
        for (int i = 0; i < timesAndX.length; i += 2) {
            Vector3f position = new Vector3f(timesAndX[i + 1], 0, 0);
            track.addKeyframe(new Keyframe(timesAndX[i], position, null, null, null, "linear",
                    position, null, null, null, null, null, null, null, null));
        }
        clip.addTrack(track);
        return clip;
    }

    private static float renderedX(PoseHandler handler) {
        // A new empty part on every call, so no earlier pose leaks into the reading; the partial
        // tick passed is 1.0.
        ModelPart part = new ModelPart(List.of(), Map.of());
        handler.applyTransformations(Map.of("b", part), 1.0F);
        return part.x;
    }

    @Test
    void playsTicksAndLoopsAClip() {
        PoseHandler handler = new PoseHandler();
        handler.play(clip("reach", 0F, 0F, 1F, 10F), 1.0F, true);
        // Two ticks of 0.25 s reach 0.5 s, halfway from x 0 to x 10, so the linear key gives 5.
        handler.tick(0.25F, 1.0F);
        handler.tick(0.25F, 1.0F);
        assertEquals(5F, renderedX(handler), 1e-4);
        // Three more ticks bring the total to 1.25 s, which wraps to 0.25 s in the 1 s loop.
        for (int i = 0; i < 3; i++) {
            handler.tick(0.25F, 1.0F);
        }
        assertTrue(handler.isPlaying());
        assertEquals(0.25F, handler.getCurrentTime(), 1e-4);
    }

    @Test
    void blendsFromTheCurrentPoseIntoTheNextClip() {
        PoseHandler handler = new PoseHandler();
        handler.play(clip("from", 0F, 10F), 1.0F, true);
        // "from" holds x at 10, so the blend below starts from 10.
        handler.tick(0.05F, 1.0F);
        handler.playWithBlendFromCurrent(clip("to", 0F, 20F), 1.0F, false);
        handler.tick(0.05F, 1.0F);
        // A quarter of the 0.2 s blend-in, eased by smoothstep: 10 + 10 * 0.15625.
        assertEquals(11.5625F, renderedX(handler), 1e-3);
        // Four more 0.05 s ticks make 0.25 s since the switch, past the 0.2 s blend, so only "to"
        // at x 20 is left.
        for (int i = 0; i < 4; i++) {
            handler.tick(0.05F, 1.0F);
        }
        assertEquals(20F, renderedX(handler), 1e-4);
    }
}
