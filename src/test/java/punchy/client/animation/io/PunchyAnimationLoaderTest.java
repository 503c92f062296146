/*
 * Writes one Bedrock animation file holding several named animations into a temporary folder pack,
 * wraps that folder in a resource manager, and loads each animation by name from the same file. No
 * game is booted: clips are sampled for bone "b" at chosen times through
 * PoseHandler.sampleClipPose, and the tests check interpolation, loop flags, expressions and scale
 * parsing.
 */
package punchy.client.animation.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import punchy.Drawn;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.data.AnimationClip;

/** A Bedrock animation file in a folder pack, read by the loader and sampled through PoseHandler. */
class PunchyAnimationLoaderTest {
    /**
     * Names the file written in writePack: namespace punchy, path under assets/punchy.
     */
    private static final Identifier FILE = Identifier.fromNamespaceAndPath("punchy", "animations/test.animation.json");
    /**
     * swing is linear with a post value at 1.0; curve switches to catmullrom at 1.0; hold gives
     * loop as a string; wave and broken use expressions; grow and big give scale as single
     * numbers.
     */
    private static final String JSON = """
            {"format_version": "1.8.0", "animations": {
              "swing": {"animation_length": 2, "bones": {"b": {"position": {
                "0.0": [0, 0, 0], "1.0": {"post": [10, 0, 0]}, "2.0": [30, 0, 0]}}}},
              "curve": {"loop": true, "animation_length": 3, "bones": {"b": {"position": {
                "0.0": [0, 0, 0], "1.0": {"post": [0, 0, 0], "lerp_mode": "catmullrom"}, "2.0": [10, 0, 0], "3.0": [30, 0, 0]}}}},
              "hold": {"loop": "hold_on_last_frame", "bones": {"b": {"position": {"0.0": [0, 0, 0], "0.5": [4, 0, 0]}}}},
              "wave": {"animation_length": 2, "bones": {"b": {"position": ["q.anim_time * 4 - math.abs(-1)", 0, 0]}}},
              "broken": {"animation_length": 1, "bones": {"b": {"position": ["q.anim_time +", 0, 0]}}},
              "grow": {"animation_length": 1, "bones": {"b": {"scale": {"0.0": 1, "1.0": {"post": 3}}}}},
              "big": {"animation_length": 1, "bones": {"b": {"scale": 2}}}
            }}""";

    @TempDir
    static Path pack;
    private static ResourceManager resources;

    @BeforeAll
    static void writePack() throws IOException {
        Drawn.write(pack.resolve("assets/punchy/animations/test.animation.json"), JSON);
        // The manager holds only this one pack, named "test".
        resources = new MultiPackResourceManager(List.of(new PathPackResources("test", pack)));
    }

    private static AnimationClip clip(String name) {
        return PunchyAnimationLoader.load(resources, FILE, name);
    }

    private static float x(AnimationClip clip, float time) {
        // A new handler for each sample, so no playback state affects the result.
        return new PoseHandler().sampleClipPose(clip, "b", time).position().x;
    }

    @Test
    void samplesKeyframesLinearlyAndByCatmullRom() {
        AnimationClip swing = clip("swing");
        assertEquals(10F, x(swing, 1.0F), 1e-4);
        // Linear between keys: at 0.5 s, halfway from 0 to 10 gives 5; at 1.5 s, halfway from 10
        // to 30 gives 20.
        assertEquals(5F, x(swing, 0.5F), 1e-4);
        assertEquals(20F, x(swing, 1.5F), 1e-4);
        // Catmull-Rom through 0, 0, 10, 30: 3.75 halfway between the middle keys (linear would give 5).
        assertEquals(3.75F, x(clip("curve"), 1.5F), 1e-4);
    }

    @Test
    void readsLoopAndHoldOnLastFrame() {
        AnimationClip curve = clip("curve");
        assertTrue(curve.isLoop());
        assertEquals(3F, curve.getLength());
        AnimationClip hold = clip("hold");
        // A loop value of "hold_on_last_frame" is not read as looping; it sets the hold flag
        // instead.
        assertFalse(hold.isLoop());
        assertTrue(hold.isHoldOnLastFrame());
        // No animation_length: the last keyframe ends the clip, as in Bedrock.
        assertEquals(0.5F, hold.getLength());
    }

    @Test
    void evaluatesExpressionsAgainstTimeAndRefusesInvalidOnes() {
        AnimationClip wave = clip("wave");
        // x = time * 4 - |-1|: at 0.5 s that is 2 - 1 = 1, and at 1.5 s it is 6 - 1 = 5.
        assertEquals(1F, x(wave, 0.5F), 1e-4);
        assertEquals(5F, x(wave, 1.5F), 1e-4);
        // The expression ends on a dangling "+", and the loader returns null for the whole clip.
        assertNull(clip("broken"));
    }

    @Test
    void aScaleGivenAsOneNumberScalesEveryAxis() {
        PoseHandler handler = new PoseHandler();
        // grow goes from 1 to 3 over 1 s, giving 2 at 0.5 s on y; big holds 2 on every axis, read
        // here on z.
        assertEquals(2F, handler.sampleClipPose(clip("grow"), "b", 0.5F).scale().y, 1e-4);
        assertEquals(2F, handler.sampleClipPose(clip("big"), "b", 0.5F).scale().z, 1e-4);
    }
}
