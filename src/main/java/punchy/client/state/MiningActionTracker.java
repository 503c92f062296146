/*
 * Holds the client's mining state in static fields shared by every caller: the block being mined,
 * its face and hit point, and a cache of the last non-air target. recordStart and recordAttempt
 * set a one-shot trigger, bump an epoch counter and capture the current attack input gesture.
 * recordContinue only refreshes the target. recordStop clears the current target but keeps the
 * recent-target cache and timestamps, so peekRecentTarget and wasRecentMining can still answer
 * after mining ends.
 */
package punchy.client.state;

public final class MiningActionTracker {
    private static boolean miningActive;
    /**
     * Set by each start or attempt and cleared by consumeTrigger; several records before a consume
     * collapse into one trigger.
     */
    private static boolean triggered;
    private static boolean miningMud;
    private static net.minecraft.core.BlockPos miningPos;
    /**
     * Starts as NORTH and keeps its old value when a record call passes a null face; recordStop
     * resets it to NORTH.
     */
    private static net.minecraft.core.Direction miningFace = net.minecraft.core.Direction.NORTH;
    private static net.minecraft.world.phys.Vec3 miningHitLocation;
    /**
     * Counts every start and attempt, so readers can spot new triggers even when the boolean was
     * already consumed.
     */
    private static long triggerEpoch;
    /**
     * Gesture id captured at the last start or attempt; -1 until the first one.
     */
    private static long inputGesture = -1L;
    private static long lastRecordNano;
    /**
     * These last-trackable fields change only when a record call resolves a non-air block, so they
     * survive recordStop.
     */
    private static net.minecraft.core.BlockPos lastTrackablePos;
    private static net.minecraft.core.Direction lastTrackableFace = net.minecraft.core.Direction.NORTH;
    private static net.minecraft.world.phys.Vec3 lastTrackableHitLocation;
    private static net.minecraft.world.level.block.state.BlockState lastTrackableState;
    private static long lastTrackableNano;

    private MiningActionTracker() {
    }

    public static void recordStart() {
        recordStart(null, null);
    }

    public static void recordContinue() {
        recordContinue(null, null);
    }

    public static void recordStart(net.minecraft.core.BlockPos pos) {
        recordStart(pos, null);
    }

    public static void recordStart(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        recordStart(pos, face, null);
    }

    public static void recordStart(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.phys.Vec3 hitLocation) {
        miningActive = true;
        triggered = true;
        triggerEpoch++;
        inputGesture = AttackActionTracker.peekInputGesture();
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        net.minecraft.world.level.block.state.BlockState state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    public static void recordContinue(net.minecraft.core.BlockPos pos) {
        recordContinue(pos, null);
    }

    public static void recordContinue(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) {
        recordContinue(pos, face, null);
    }

    public static void recordContinue(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.phys.Vec3 hitLocation) {
        miningActive = true;
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        net.minecraft.world.level.block.state.BlockState state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    /**
     * Like recordStart but leaves miningActive as it is, so a single attempt fires the trigger
     * without marking mining active.
     */
    public static void recordAttempt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.phys.Vec3 hitLocation) {
        triggered = true;
        triggerEpoch++;
        inputGesture = AttackActionTracker.peekInputGesture();
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        net.minecraft.world.level.block.state.BlockState state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    public static void recordStop() {
        miningActive = false;
        miningMud = false;
        miningPos = null;
        miningFace = net.minecraft.core.Direction.NORTH;
        miningHitLocation = null;
    }

    public static boolean isMiningActive() {
        return miningActive;
    }

    public static boolean isMiningMud() {
        return miningMud;
    }

    /**
     * Returns true once per pending trigger and clears it.
     */
    public static boolean consumeTrigger() {
        if (!triggered) {
            return false;
        }
        triggered = false;
        return true;
    }

    /**
     * Block state is read again on each call, so a block that has since turned to air gives null
     * even while mining is active.
     */
    public static Target peekTarget() {
        if (!miningActive) {
            return null;
        }
        net.minecraft.world.level.block.state.BlockState state = resolveState(miningPos);
        if (miningPos == null || state == null || state.isAir()) {
            return null;
        }
        return new Target(miningPos, miningFace, state, miningHitLocation);
    }

    /**
     * A lastTrackableNano of zero means nothing is cached yet. For example, with a window of
     * 200,000,000 ns (0.2 s) and a target cached 0.25 s ago, the result is null.
     */
    public static Target peekRecentTarget(long windowNanos) {
        if (windowNanos <= 0L || lastTrackableNano <= 0L) {
            return null;
        }
        if (System.nanoTime() - lastTrackableNano > windowNanos) {
            return null;
        }
        if (lastTrackablePos == null || lastTrackableState == null || lastTrackableState.isAir()) {
            return null;
        }
        return new Target(lastTrackablePos, lastTrackableFace, lastTrackableState, lastTrackableHitLocation);
    }

    public static net.minecraft.core.BlockPos peekPos() {
        return miningPos;
    }

    public static net.minecraft.core.Direction peekFace() {
        return miningFace;
    }

    public static net.minecraft.world.level.block.state.BlockState peekState() {
        return resolveState(miningPos);
    }

    public static long peekEpoch() {
        return triggerEpoch;
    }

    /**
     * True while the attack gesture has not changed since the last start or attempt.
     */
    public static boolean belongsToCurrentInputGesture() {
        return inputGesture == AttackActionTracker.peekInputGesture();
    }

    public static boolean wasRecentMining(long windowNanos) {
        if (windowNanos <= 0L || lastRecordNano <= 0L) {
            return false;
        }
        return System.nanoTime() - lastRecordNano <= windowNanos;
    }

    /**
     * Returns null when there is no client level or no position.
     */
    private static net.minecraft.world.level.block.state.BlockState resolveState(net.minecraft.core.BlockPos pos) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc == null || mc.level == null || pos == null) {
            return null;
        }
        return mc.level.getBlockState(pos);
    }

    private static boolean isMudBlock(net.minecraft.world.level.block.state.BlockState state) {
        if (state == null) {
            return false;
        }
        return state.is(net.minecraft.world.level.block.Blocks.MUD)
                || state.is(net.minecraft.world.level.block.Blocks.PACKED_MUD)
                || state.is(net.minecraft.world.level.block.Blocks.MUD_BRICKS)
                || state.is(net.minecraft.world.level.block.Blocks.MUDDY_MANGROVE_ROOTS);
    }

    /**
     * Null or air targets are skipped so the cache keeps the last real block. The position is
     * stored as an immutable copy, and a null face falls back to miningFace, which the caller has
     * already updated.
     */
    private static void cacheTrackableTarget(
            net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction face,
            net.minecraft.world.phys.Vec3 hitLocation,
            net.minecraft.world.level.block.state.BlockState state
    ) {
        if (pos == null || state == null || state.isAir()) {
            return;
        }
        lastTrackablePos = pos.immutable();
        lastTrackableFace = face != null ? face : miningFace;
        lastTrackableHitLocation = hitLocation;
        lastTrackableState = state;
        lastTrackableNano = System.nanoTime();
    }

    public record Target(
            net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction face,
            net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.phys.Vec3 hitLocation
    ) {
    }
}
