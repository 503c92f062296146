/*
 * Holds at most one pending entry: a later record overwrites an unconsumed earlier one, and
 * consume returns it once and resets it to null, as clear does.
 */
package punchy.client.state;

import punchy.config.PunchyTuningConfig;

/**
 * Holds the triggerable animation whose key was pressed until TriggerableStateMachine takes it.
 */
public final class TriggerableActionTracker {
    private static PunchyTuningConfig.CustomAnimationEntry pending;

    private TriggerableActionTracker() {
    }

    static void record(PunchyTuningConfig.CustomAnimationEntry entry) {
        pending = entry;
    }

    static PunchyTuningConfig.CustomAnimationEntry consume() {
        PunchyTuningConfig.CustomAnimationEntry entry = pending;
        pending = null;
        return entry;
    }

    public static void clear() {
        pending = null;
    }
}
