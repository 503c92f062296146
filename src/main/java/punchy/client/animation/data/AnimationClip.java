/*
 * Holds one loaded animation: bone tracks keyed by bone name, clip-wide effect names, effects
 * switched on at timeline times and sound ids keyed by time. Both time maps are TreeMaps, which
 * lets getLastEffectTime and the sound cursor query a time window with headMap and subMap.
 * getLength falls back to the last keyframe time when no positive length was set.
 */
package punchy.client.animation.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * One Bedrock animation: bone tracks plus clip-wide, timeline and sound effects. Clips are compared by identity.
 */
public class AnimationClip {
    private final String name;
    private final float length;
    private final boolean loop;
    /**
     * Settable after construction because the file's own flag is applied after parsing.
     */
    private boolean holdOnLastFrame;
    /**
     * Marks the length as coming from the file, so even a length of 0 is returned as is rather
     * than derived.
     */
    private boolean lengthDefined;
    /**
     * Insertion-ordered; adding a track for a bone already present replaces the earlier one.
     */
    private final Map<String, BoneTrack> tracks = new LinkedHashMap<>();
    private final Set<String> effects = new HashSet<>();
    private final TreeMap<Float, Set<String>> timelineEffects = new TreeMap<>();
    private final TreeMap<Float, List<String>> soundEffects = new TreeMap<>();

    public AnimationClip(String name, float length, boolean loop) {
        this.name = name;
        this.length = length;
        this.loop = loop;
    }

    /** A distinct clip with the same data; tracks are shared, the effect collections are copied. */
    public static AnimationClip copyOf(AnimationClip src) {
        AnimationClip copy = new AnimationClip(src.name, src.length, src.loop);
        copy.holdOnLastFrame = src.holdOnLastFrame;
        copy.lengthDefined = src.lengthDefined;
        // The same BoneTrack objects are shared, so changing a track changes it in both clips.
        copy.tracks.putAll(src.tracks);
        copy.effects.addAll(src.effects);
        src.timelineEffects.forEach((time, set) -> copy.timelineEffects.put(time, new HashSet<>(set)));
        src.soundEffects.forEach((time, list) -> copy.soundEffects.put(time, new ArrayList<>(list)));
        return copy;
    }

    public String getName() {
        return name;
    }

    /** Length in seconds; without a positive animation_length, the last keyframe time (as Bedrock does). */
    public float getLength() {
        if (length > 0.0F || lengthDefined) {
            return length;
        }
        float last = 0.0F;
        for (BoneTrack track : tracks.values()) {
            if (!track.getTimeIndex().isEmpty()) {
                // Example: tracks whose last keys are 0.8 and 1.25 give a length of 1.25; a clip
                // with no keyframes gives 0.
                last = Math.max(last, track.getTimeIndex().lastKey());
            }
        }
        return last;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isHoldOnLastFrame() {
        return holdOnLastFrame;
    }

    public void setHoldOnLastFrame(boolean holdOnLastFrame) {
        this.holdOnLastFrame = holdOnLastFrame;
    }

    public void setLengthDefined(boolean lengthDefined) {
        this.lengthDefined = lengthDefined;
    }

    /** Nothing reads whether the file set loop. */
    public void setLoopDefined(boolean loopDefined) {
    }

    public void addTrack(BoneTrack track) {
        tracks.put(track.getBoneName(), track);
    }

    public Map<String, BoneTrack> getTracks() {
        return tracks;
    }

    public void addEffect(String effect) {
        effects.add(effect);
    }

    public void addTimelineEffect(float time, String effect) {
        // Several effects at one time are merged into one set, so duplicates collapse.
        timelineEffects.computeIfAbsent(time, t -> new HashSet<>()).add(effect);
    }

    public void addSoundEffect(float time, String effect) {
        // Sounds at one time keep their order and duplicates; each entry is played.
        soundEffects.computeIfAbsent(time, t -> new ArrayList<>()).add(effect);
    }

    public NavigableMap<Float, List<String>> getSoundEffects() {
        // The live map is returned, so callers read current data without a copy.
        return soundEffects;
    }

    public boolean hasEffectAny(String effect) {
        if (effects.contains(effect)) {
            return true;
        }
        for (Set<String> set : timelineEffects.values()) {
            if (set.contains(effect)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEffectActive(String effect, float time) {
        return !Float.isNaN(getLastEffectTime(effect, time));
    }

    /** The latest timeline time at or before time holding the effect, 0 for a clip-wide one, else NaN. */
    public float getLastEffectTime(String effect, float time) {
        // Walks timeline times from the given time backwards. Example: {0.2: dual_handed, 0.6:
        // other} at time 0.7 returns 0.2; at time 0.1 only a clip-wide effect gives 0, otherwise
        // NaN.
        for (Map.Entry<Float, Set<String>> entry : timelineEffects.headMap(time, true).descendingMap().entrySet()) {
            if (entry.getValue().contains(effect)) {
                return entry.getKey();
            }
        }
        return effects.contains(effect) ? 0.0F : Float.NaN;
    }

    public NavigableMap<Float, Set<String>> getTimelineEffects() {
        return timelineEffects;
    }

    public Iterable<Map.Entry<Float, Set<String>>> getTimelineEffectsUpTo(float time) {
        // Includes an effect placed exactly at the given time.
        return timelineEffects.headMap(time, true).entrySet();
    }
}
