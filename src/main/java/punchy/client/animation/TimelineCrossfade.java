/*
 * Keeps a tree of pose nodes under root that answers per-track samples. retarget, replaceTracks
 * and shiftTimeline each wrap the current root in a new node. tick advances the tree and lets
 * finished blends collapse into their target. sample walks the tree, mixing blend children with
 * the caller's mixer and using identity for tracks a leaf lacks. tick must run once per step
 * before sampling, because blend progress is interpolated between the last two ticks using
 * partialTicks.
 */
package punchy.client.animation;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/** Crossfades between opaque poses. The graph records only track ownership; callers supply
 * the samplers and mixers. */
final class TimelineCrossfade<T> {
    /**
     * Samplers get no partialTicks; only Blend interpolates within a tick.
     */
    @FunctionalInterface interface Sampler<T> { T sample(String track, float time, float expressionTime); }
    @FunctionalInterface interface Mixer<T> { T mix(T from, T to, float weight); }

    record Pose<T>(Set<String> tracks, Sampler<T> sampler) {
        /**
         * The copy stops later caller edits from changing the owned tracks, and Set.copyOf rejects
         * null entries.
         */
        Pose { tracks = Set.copyOf(tracks); }
    }

    /**
     * This value is returned for any track a leaf does not own, so blends fade such tracks to or
     * from identity.
     */
    private final Supplier<T> identity;
    private final Mixer<T> mixer;
    private Node root;

    TimelineCrossfade(Pose<T> source, Supplier<T> identity, Mixer<T> mixer) {
        this.identity = identity;
        this.mixer = mixer;
        this.root = new Leaf(source);
    }

    void retarget(Pose<T> target, float seconds) {
        Node incoming = new Leaf(target);
        // Zero, negative or NaN durations fail the test and cut hard, dropping the previous tree.
        root = seconds > 0F ? new Blend(root, incoming, seconds) : incoming;
    }

    void replaceTracks(Pose<T> replacement) {
        // An empty replacement would change nothing, so it adds no node.
        if (!replacement.tracks().isEmpty()) root = new TrackOverride(root, replacement);
    }

    void shiftTimeline(float timeOffset, float expressionOffset) {
        // Zero offsets add no node, so the tree does not grow for no effect.
        if (timeOffset != 0F || expressionOffset != 0F) root = new Shift(root, timeOffset, expressionOffset);
    }

    /**
     * Negative steps count as zero. root is reassigned because a finished Blend returns its
     * target.
     */
    void tick(float seconds) { root = root.tick(Math.max(0F, seconds)); }

    boolean isTransitioning() { return root.isTransitioning(); }

    Set<String> tracks() { return root.tracks; }

    T sample(String track, float time, float expressionTime, float partialTicks) {
        return root.sample(track, time, expressionTime, Math.clamp(partialTicks, 0F, 1F));
    }

    /**
     * tracks lists the tracks a subtree can answer. Wrapping nodes refresh it after ticking their
     * child, since that child may have collapsed.
     */
    private abstract class Node {
        Set<String> tracks;
        Node(Set<String> tracks) { this.tracks = tracks; }
        abstract T sample(String track, float time, float expressionTime, float partialTicks);
        Node tick(float seconds) { return this; }
        boolean isTransitioning() { return false; }
    }

    private final class Shift extends Node {
        private Node source;
        private final float timeOffset;
        private final float expressionOffset;

        Shift(Node source, float timeOffset, float expressionOffset) {
            super(source.tracks);
            this.source = source;
            this.timeOffset = timeOffset;
            this.expressionOffset = expressionOffset;
        }

        @Override
        T sample(String track, float time, float expressionTime, float partialTicks) {
            // Offsets accumulate through nested shifts. For example, time 2.0 with offset 0.5
            // samples the source at 2.5.
            return source.sample(track, time + timeOffset, expressionTime + expressionOffset, partialTicks);
        }

        @Override
        Node tick(float seconds) {
            source = source.tick(seconds);
            tracks = source.tracks;
            return this;
        }

        @Override
        boolean isTransitioning() { return source.isTransitioning(); }
    }

    /**
     * Replacement tracks bypass the source, and any blend inside it, even mid-transition.
     */
    private final class TrackOverride extends Node {
        private Node source;
        private final Pose<T> replacement;

        TrackOverride(Node source, Pose<T> replacement) {
            super(union(source.tracks, replacement.tracks()));
            this.source = source;
            this.replacement = replacement;
        }

        @Override
        T sample(String track, float time, float expressionTime, float partialTicks) {
            if (replacement.tracks().contains(track)) return replacement.sampler().sample(track, time, expressionTime);
            return source.sample(track, time, expressionTime, partialTicks);
        }

        @Override
        Node tick(float seconds) {
            source = source.tick(seconds);
            tracks = union(source.tracks, replacement.tracks());
            return this;
        }

        @Override
        boolean isTransitioning() { return source.isTransitioning(); }
    }

    /**
     * A leaf never transitions, and ticking it returns it unchanged.
     */
    private final class Leaf extends Node {
        private final Pose<T> pose;

        Leaf(Pose<T> pose) {
            super(pose.tracks());
            this.pose = pose;
        }

        @Override
        T sample(String track, float time, float expressionTime, float partialTicks) {
            return tracks.contains(track) ? pose.sampler().sample(track, time, expressionTime) : identity.get();
        }
    }

    /**
     * Only from is ticked. to is always the Leaf built in retarget, while from may be an earlier
     * blend that keeps progressing.
     */
    private final class Blend extends Node {
        private Node from;
        private final Node to;
        private final float duration;
        private float elapsed;
        private float previousElapsed;

        Blend(Node from, Node to, float duration) {
            super(union(from.tracks, to.tracks));
            this.from = from;
            this.to = to;
            this.duration = duration;
        }

        @Override
        T sample(String track, float time, float expressionTime, float partialTicks) {
            // Elapsed time is interpolated within the tick. For example, previousElapsed 0.1,
            // elapsed 0.15, partialTicks 0.5 and duration 0.5 give progress 0.25.
            float progress = Math.clamp((previousElapsed + ((elapsed - previousElapsed) * partialTicks)) / duration, 0F, 1F);
            // Smoothstep eases the weight, so progress 0.25 yields 0.15625.
            float weight = progress * progress * (3F - (2F * progress));
            T fromPose = from.sample(track, time, expressionTime, partialTicks);
            T toPose = to.sample(track, time, expressionTime, partialTicks);
            return mixer.mix(fromPose, toPose, weight);
        }

        @Override
        Node tick(float seconds) {
            from = from.tick(seconds);
            previousElapsed = elapsed;
            elapsed = Math.min(duration, elapsed + seconds);
            // The tick that reaches duration keeps the blend so sampling can finish at weight 1.
            // The next tick returns to. With duration 0.5 and 0.3 ticks, the blend collapses on
            // the third tick.
            if (previousElapsed >= duration) return to;
            tracks = union(from.tracks, to.tracks);
            return this;
        }

        @Override
        boolean isTransitioning() { return true; }
    }

    private static Set<String> union(Set<String> first, Set<String> second) {
        Set<String> tracks = new HashSet<>(first);
        tracks.addAll(second);
        // The result is an immutable copy, so tracks() callers cannot change node state.
        return Set.copyOf(tracks);
    }
}
