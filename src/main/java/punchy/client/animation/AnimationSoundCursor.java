package punchy.client.animation;

import java.util.List;

/** Detects authored event times crossed since the last animation frame. A clip/playback change
 * starts at the entry time; a backwards time step is split into a wrapped pair of ranges. */
final class AnimationSoundCursor {
    private boolean initialized;
    private Object lastClip;
    private long lastPlaybackId;
    private float lastTime;

    record Range(float start, float end, boolean includeStart) {}
    record Step(boolean newPlayback, List<Range> ranges) {}

    Step advance(Object clip, long playbackId, float entryTime, float currentTime, float length) {
        boolean newPlayback = !initialized || playbackId != lastPlaybackId;
        float start = newPlayback || clip != lastClip ? entryTime : lastTime;
        List<Range> ranges = currentTime < start
            ? List.of(new Range(start, length, false), new Range(0F, currentTime, true))
            : List.of(new Range(start, currentTime, newPlayback && start == 0F));

        initialized = true;
        lastClip = clip;
        lastPlaybackId = playbackId;
        lastTime = currentTime;
        return new Step(newPlayback, ranges);
    }

    void reset() {
        initialized = false;
        lastClip = null;
        lastTime = 0F;
    }
}
