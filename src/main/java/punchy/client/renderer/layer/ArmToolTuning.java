/*
 * Keeps first-person arm transform profiles in static tables: one global pair, one pair per tool
 * kind made on first access, and one pair per item id that also records a kind. Every pair holds
 * the right hand at index 0 and the left at index 1. The apply setters store copies, so a caller's
 * Profile never aliases a stored one. The getters return the live stored instance for in-place
 * editing, and the matching commit method must then run so the cached radians follow the edited
 * degrees. resolve prefers the item's pair, then the kind's, and otherwise gives null.
 */
package punchy.client.renderer.layer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Per-hand transforms of the first-person arm: a global profile, then the item's or else its kind's profile on top.
 */
public final class ArmToolTuning {
    /**
     * Both sides start as identity, so this layer changes nothing until it is tuned.
     */
    private static final Profile[] GLOBAL = {identity(), identity()};
    /**
     * Filled lazily by get, apply and commitKind; a kind with no entry makes resolve return null
     * rather than an identity profile.
     */
    private static final Map<PlayerArmModelLayer.ToolKind, Profile[]> KINDS = new EnumMap<>(PlayerArmModelLayer.ToolKind.class);
    /**
     * An entry here takes precedence over the kind table in resolve.
     */
    private static final Map<Identifier, Specific> SPECIFICS = new HashMap<>();

    /**
     * Offsets are added to the pose translation, rotations are in degrees and scale is uniform.
     * Rendering reads only the rad fields, so writing rotX, rotY or rotZ has no visible effect
     * until recompute runs.
     */
    public static class Profile {
        public float offX, offY, offZ, rotX, rotY, rotZ, scale;
        float radX, radY, radZ;

        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ) {
            this.scale = scale;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            recompute();
        }

        void recompute() {
            // Example: rotY 90 caches radY of about 1.5708.
            radX = (float) Math.toRadians(rotX);
            radY = (float) Math.toRadians(rotY);
            radZ = (float) Math.toRadians(rotZ);
        }

        Profile copy() {
            return new Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        /**
         * Reflects through the YZ plane: X offset and Y and Z rotations change sign, the rest is
         * kept; offX 0.1 with rotY 30 becomes offX -0.1 with rotY -30.
         */
        public Profile mirror() {
            return new Profile(scale, -offX, offY, offZ, rotX, -rotY, -rotZ);
        }
    }

    /**
     * Built from copies in snapshotSpecifics, so editing a snapshot leaves the stored profiles
     * unchanged.
     */
    public record SpecificSnapshot(PlayerArmModelLayer.ToolKind kind, Profile right, Profile left) {
    }

    private static final class Specific {
        /**
         * Set only when the entry is created; a later getSpecificProfile for the same id keeps the
         * first kind.
         */
        PlayerArmModelLayer.ToolKind kind;
        final Profile[] profiles = {identity(), identity()};
    }

    private ArmToolTuning() {
    }

    private static Profile identity() {
        return new Profile(1.0f, 0, 0, 0, 0, 0, 0);
    }

    /**
     * false (right) maps to 0 and true (left) to 1.
     */
    private static int side(boolean left) {
        return left ? 1 : 0;
    }

    public static Profile getGlobal(boolean left) {
        return GLOBAL[side(left)];
    }

    public static Profile get(PlayerArmModelLayer.ToolKind kind, boolean left) {
        // An unseen kind gets an identity pair, so from then on resolve finds that kind even if
        // nothing was tuned.
        return KINDS.computeIfAbsent(kind, k -> new Profile[]{identity(), identity()})[side(left)];
    }

    public static Profile getSpecificProfile(Identifier itemId, PlayerArmModelLayer.ToolKind kind, boolean left) {
        // The first call registers the item, which from then on makes resolve choose it over its
        // kind, even while both sides are still identity.
        return SPECIFICS.computeIfAbsent(itemId, id -> {
            Specific specific = new Specific();
            specific.kind = kind;
            return specific;
        }).profiles[side(left)];
    }

    /**
     * A null itemId, as passed for an empty hand, skips straight to the kind table. The global
     * profile is not part of this result; the arm layer applies it separately.
     */
    static Profile resolve(Identifier itemId, PlayerArmModelLayer.ToolKind kind, boolean left) {
        Specific specific = itemId == null ? null : SPECIFICS.get(itemId);
        if (specific != null) return specific.profiles[side(left)];
        Profile[] byKind = KINDS.get(kind);
        return byKind == null ? null : byKind[side(left)];
    }

    public static void applyGlobal(boolean left, Profile profile) {
        GLOBAL[side(left)] = profile.copy();
    }

    public static void apply(PlayerArmModelLayer.ToolKind kind, boolean left, Profile profile) {
        get(kind, left);
        KINDS.get(kind)[side(left)] = profile.copy();
    }

    public static void applySpecific(Identifier itemId, PlayerArmModelLayer.ToolKind kind, Profile right, Profile left) {
        // Replaces any existing entry for the id as a whole, kind included.
        Specific specific = new Specific();
        specific.kind = kind;
        specific.profiles[0] = right.copy();
        specific.profiles[1] = left.copy();
        SPECIFICS.put(itemId, specific);
    }

    /** Makes in-place edits of the live global profile take effect. */
    public static void commitGlobal(boolean left) {
        GLOBAL[side(left)].recompute();
    }

    public static void commitKind(PlayerArmModelLayer.ToolKind kind, boolean left) {
        get(kind, left).recompute();
    }

    public static void commitSpecific(Identifier itemId, boolean left) {
        Specific specific = SPECIFICS.get(itemId);
        // An id with no entry is ignored.
        if (specific != null) specific.profiles[side(left)].recompute();
    }

    public static Profile snapshotGlobal(boolean left) {
        return GLOBAL[side(left)].copy();
    }

    /**
     * After this resolve returns null for every item and kind until they are set again.
     */
    public static void reset() {
        GLOBAL[0] = identity();
        GLOBAL[1] = identity();
        KINDS.clear();
        SPECIFICS.clear();
    }

    public static Map<Identifier, SpecificSnapshot> snapshotSpecifics() {
        Map<Identifier, SpecificSnapshot> out = new HashMap<>();
        SPECIFICS.forEach((id, s) -> out.put(id, new SpecificSnapshot(s.kind, s.profiles[0].copy(), s.profiles[1].copy())));
        return out;
    }
}
