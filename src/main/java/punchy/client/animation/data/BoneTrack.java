/*
 * Keeps one bone's keyframes in a TreeMap keyed by time stamp, so the map and the values view
 * iterate in ascending time order.
 */
package punchy.client.animation.data;

import java.util.Collection;
import java.util.TreeMap;

/** The keyframes of one bone, indexed by time. */
public class BoneTrack {
    private final String boneName;
    private final TreeMap<Float, Keyframe> timeIndex = new TreeMap<>();

    public BoneTrack(String boneName) {
        this.boneName = boneName;
    }

    public String getBoneName() {
        return boneName;
    }

    public void addKeyframe(Keyframe keyframe) {
        // A keyframe with the same time stamp as an earlier one replaces it.
        timeIndex.put(keyframe.timeStamp(), keyframe);
    }

    public TreeMap<Float, Keyframe> getTimeIndex() {
        return timeIndex;
    }

    public Collection<Keyframe> getKeyframes() {
        return timeIndex.values();
    }
}
