/*
 * Holds a global first-person item profile per hand and per-item profiles in SPECIFICS, keyed by
 * item id, rounded custom model data and lowercased custom name. resolveProfile tries a stack's
 * keys from most to least precise and returns the first stored entry's hand profile. Editors get
 * live profiles from getGlobal or getSpecificProfile (the latter creates an entry on first access,
 * seeded from the best existing match). The cached radians only change in recomputeRadians, so
 * edits to degrees need it, or commitGlobal, afterwards. The rest forwards animation lookups to
 * PunchyTuningConfig and reads particle emitters and bone physics from item profiles.
 */
package punchy.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;

import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.CustomAnimationResolver;
import punchy.config.PunchyTuningConfig;

/**
 * Per-hand transforms of the first-person held item: a global profile, then the item's own profile on top.
 * Item profiles are keyed by item id, custom model data and custom name, and also carry physics and particles.
 */
public final class ToolTuning {
    /**
     * Index 0 is the right hand and index 1 is the left; applyGlobal and reset swap in new objects
     * instead of editing the old ones.
     */
    private static final Profile[] GLOBAL = {new Profile(), new Profile()};
    /**
     * Item-specific entries; a key with null model data or name matches only stacks whose lookup
     * produces that null variant.
     */
    private static final Map<SpecificKey, Specific> SPECIFICS = new HashMap<>();

    public enum PhysicsMode { NONE, PENDULUM, FORWARD_PENDULUM }

    /** Pendulum overrides; null fields keep the PendulumPhysics defaults. */
    public static class PhysicsSettings {
        /**
         * Boxed types so that null means "not set".
         */
        public Float limitDeg, limitDegUp, limitDegDown, force, speed, cameraSens, gravity, motionSens;
        public Boolean invert;
        public Boolean enableCreaturePhysics;
    }

    /**
     * rotX, rotY and rotZ are in degrees; radX, radY and radZ cache them in radians and, being
     * transient, are left out of Java and Gson serialization. Null Boolean, JsonArray and
     * JsonObject fields mean "not set".
     */
    public static class Profile {
        public float offX, offY, offZ, rotX, rotY, rotZ;
        public float scale = 1.0f;
        public float pivotX, pivotY, pivotZ;
        public PhysicsMode physicsMode;
        public PhysicsSettings physicsSettings;
        public Boolean keepArmTuning;
        public Boolean keepTriggerArmTuning;
        public JsonArray particles;
        public JsonObject bonePhysics;
        public transient float radX, radY, radZ;

        public void recomputeRadians() {
            radX = (float) Math.toRadians(rotX);
            radY = (float) Math.toRadians(rotY);
            radZ = (float) Math.toRadians(rotZ);
        }

        /**
         * Shallow copy: physicsSettings, particles and bonePhysics are shared with the source.
         * Radians are recomputed so the copy is consistent even if the source's cache was stale.
         */
        Profile copy() {
            Profile p = new Profile();
            p.offX = offX;
            p.offY = offY;
            p.offZ = offZ;
            p.rotX = rotX;
            p.rotY = rotY;
            p.rotZ = rotZ;
            p.scale = scale;
            p.pivotX = pivotX;
            p.pivotY = pivotY;
            p.pivotZ = pivotZ;
            p.physicsMode = physicsMode;
            p.physicsSettings = physicsSettings;
            p.keepArmTuning = keepArmTuning;
            p.keepTriggerArmTuning = keepTriggerArmTuning;
            p.particles = particles;
            p.bonePhysics = bonePhysics;
            p.recomputeRadians();
            return p;
        }

        /**
         * Reflects the profile for the other hand: offX 2, pivotX 1 and rotY 30 become -2, -1 and
         * -30. rotX, the Y and Z offsets and scale are kept.
         */
        public Profile mirror() {
            Profile p = copy();
            p.offX = -offX;
            p.pivotX = -pivotX;
            p.rotY = -rotY;
            p.rotZ = -rotZ;
            p.recomputeRadians();
            return p;
        }
    }

    public record SpecificSnapshot(VanillaFirstPersonItemLayer.ToolKind kind, Profile right, Profile left) {
    }

    /**
     * Record equality makes each combination of null and non-null parts a separate entry.
     */
    private record SpecificKey(Identifier itemId, Integer customModelData, String renamedKey) {
    }

    private static final class Specific {
        VanillaFirstPersonItemLayer.ToolKind kind;
        /**
         * Index 0 is the right hand and index 1 is the left.
         */
        final Profile[] profiles = new Profile[2];
    }

    private ToolTuning() {
    }

    private static int side(boolean left) {
        return left ? 1 : 0;
    }

    /** The live global profile; call commitGlobal after editing it. */
    public static Profile getGlobal(boolean left) {
        return GLOBAL[side(left)];
    }

    public static void commitGlobal(boolean left) {
        // Refreshes the cached radians of the live global profile after its degree fields were
        // edited.
        GLOBAL[side(left)].recomputeRadians();
    }

    public static void applyGlobal(boolean left, Profile profile) {
        // Stores a copy, so later changes to the argument do not reach the global profile.
        GLOBAL[side(left)] = profile.copy();
    }

    public static Profile snapshotGlobal(boolean left) {
        return GLOBAL[side(left)].copy();
    }

    public static void reset() {
        // Both hands return to the default profile and all item-specific entries are dropped.
        GLOBAL[0] = new Profile();
        GLOBAL[1] = new Profile();
        SPECIFICS.clear();
    }

    /**
     * The kind argument does not affect the lookup. Returns null for a null or empty stack, or
     * when no key has an entry.
     */
    public static Profile resolveProfile(ItemStack stack, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        if (stack != null && !stack.isEmpty()) {
            for (SpecificKey key : lookupKeys(stack)) {
                Specific specific = SPECIFICS.get(key);
                if (specific != null) return specific.profiles[side(left)];
            }
        }
        return null;
    }

    public static Profile getSpecificProfile(ItemStack held, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        // The key uses the stack's exact model data and name, so editing a renamed stack edits or
        // creates the entry for that name.
        return specific(new SpecificKey(itemId(held), resolveCustomModelDataForDebug(held),
                resolveStackRenamedKeyForDebug(held)), held, kind, left);
    }

    public static Profile getSpecificProfile(Identifier itemId, VanillaFirstPersonItemLayer.ToolKind kind, boolean left) {
        return specific(new SpecificKey(itemId, null, null), null, kind, left);
    }

    /**
     * On first access, each hand is seeded with a copy of the stack's best existing match (or a
     * default Profile when there is none or the stack is null), so edits leave the matched broader
     * entry untouched. The kind is recorded only when the entry is created.
     */
    private static Profile specific(SpecificKey key, ItemStack stack, VanillaFirstPersonItemLayer.ToolKind kind,
                                    boolean left) {
        Specific specific = SPECIFICS.get(key);
        if (specific == null) {
            specific = new Specific();
            specific.kind = kind;
            for (int i = 0; i < 2; i++) {
                Profile base = resolveProfile(stack, kind, i == 1);
                specific.profiles[i] = base == null ? new Profile() : base.copy();
            }
            SPECIFICS.put(key, specific);
        }
        return specific.profiles[side(left)];
    }

    public static void applySpecific(Identifier itemId, VanillaFirstPersonItemLayer.ToolKind kind, String renamedKey,
                                     Profile right, Profile left) {
        // Convenience form without custom model data or per-field overrides.
        applySpecific(itemId, null, kind, renamedKey, null, null, null, null, null, right, left);
    }

    public static void applySpecific(Identifier itemId, Integer customModelData, VanillaFirstPersonItemLayer.ToolKind kind,
                                     String renamedKey, PhysicsMode physicsMode, PhysicsSettings physicsSettings,
                                     Boolean keepArmTuning, Boolean keepTriggerArmTuning, JsonObject bonePhysics,
                                     Profile right, Profile left) {
        // Always replaces any existing entry for the key. Each override is written into both
        // hands' copies only when it is not null.
        Specific specific = new Specific();
        specific.kind = kind;
        specific.profiles[0] = right.copy();
        specific.profiles[1] = left.copy();
        for (Profile p : specific.profiles) {
            if (physicsMode != null) p.physicsMode = physicsMode;
            if (physicsSettings != null) p.physicsSettings = physicsSettings;
            if (keepArmTuning != null) p.keepArmTuning = keepArmTuning;
            if (keepTriggerArmTuning != null) p.keepTriggerArmTuning = keepTriggerArmTuning;
            if (bonePhysics != null) p.bonePhysics = bonePhysics;
        }
        SPECIFICS.put(new SpecificKey(itemId, customModelData, renamedKey), specific);
    }

    /**
     * Only plain item-id entries are included; the profiles are copies, while their shared JSON
     * and physics objects are not.
     */
    public static Map<Identifier, SpecificSnapshot> snapshotSpecifics() {
        Map<Identifier, SpecificSnapshot> out = new HashMap<>();
        SPECIFICS.forEach((key, s) -> {
            if (key.customModelData() == null && key.renamedKey() == null) {
                out.put(key.itemId(), new SpecificSnapshot(s.kind, s.profiles[0].copy(), s.profiles[1].copy()));
            }
        });
        return out;
    }

    public static Integer resolveCustomModelDataForDebug(ItemStack stack) {
        // The first float of the custom model data, rounded: 3.6 gives 4. Null when the stack or
        // component is missing or has no float.
        CustomModelData data = stack == null ? null : stack.get(DataComponents.CUSTOM_MODEL_DATA);
        Float value = data == null ? null : data.getFloat(0);
        return value == null ? null : Math.round(value);
    }

    public static String resolveStackRenamedKeyForDebug(ItemStack stack) {
        Component name = stack == null ? null : stack.get(DataComponents.CUSTOM_NAME);
        // Trimmed and lowercased, so "  Fire Sword " becomes "fire sword"; a blank or missing name
        // gives null.
        String key = name == null ? "" : name.getString().trim().toLowerCase(Locale.ROOT);
        return key.isEmpty() ? null : key;
    }

    /** Every loaded custom animation entry; callers match the stack against its items themselves. */
    public static List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimation(ItemStack stack) {
        return PunchyTuningConfig.getCustomAnimationEntries(true);
    }

    public static List<PunchyTuningConfig.CustomAnimationEntry> getCustomAnimationWithoutDefaults(ItemStack stack) {
        // Differs from getCustomAnimation only in passing false instead of true to
        // getCustomAnimationEntries.
        return PunchyTuningConfig.getCustomAnimationEntries(false);
    }

    public static List<PunchyTuningConfig.BetterCombatEntry> getBetterCombat(ItemStack stack) {
        List<PunchyTuningConfig.BetterCombatEntry> out = new ArrayList<>();
        for (PunchyTuningConfig.BetterCombatEntry entry : PunchyTuningConfig.getBetterCombatEntries()) {
            // Entries with no item list apply to every stack; the others apply only when the stack
            // matches their list.
            if (entry.items == null || entry.items.isEmpty() || CustomAnimationResolver.matchesItemList(stack, entry.items)) out.add(entry);
        }
        return out;
    }

    public static boolean hasCustomAnimationType(ItemStack stack, String type) {
        return findEntry(stack, type) != null;
    }

    public static String getLocomotionAnimationName(ItemStack stack, String... types) {
        // Types are tried in the given order and the first one with an entry wins; the entry's
        // animation is preferred over its name.
        for (String type : types) {
            PunchyTuningConfig.CustomAnimationEntry entry = findEntry(stack, type);
            if (entry != null) return entry.animation != null ? entry.animation : entry.name;
        }
        return null;
    }

    private static PunchyTuningConfig.CustomAnimationEntry findEntry(ItemStack stack, String type) {
        // Both sides go through normalizeAnimationType before comparing; the first matching entry
        // in config order is returned.
        String wanted = BedrockItemSystem.normalizeAnimationType(type);
        for (PunchyTuningConfig.CustomAnimationEntry entry : PunchyTuningConfig.getCustomAnimationEntries(true)) {
            if (wanted.equals(BedrockItemSystem.normalizeAnimationType(entry.type))
                    && (entry.items == null || entry.items.isEmpty() || CustomAnimationResolver.matchesItemList(stack, entry.items))) {
                return entry;
            }
        }
        return null;
    }

    public static JsonArray getParticleEmitters(ItemStack stack) {
        Profile right = resolveProfile(stack, null, false);
        Profile left = resolveProfile(stack, null, true);
        // The right-hand profile's emitters are preferred, then the left's; null when neither hand
        // has any.
        return right != null && right.particles != null ? right.particles : left == null ? null : left.particles;
    }

    public static JsonObject getSpecificBonePhysics(ItemStack stack) {
        Profile right = resolveProfile(stack, null, false);
        Profile left = resolveProfile(stack, null, true);
        // Same right-then-left preference as getParticleEmitters, for bone physics settings.
        return right != null && right.bonePhysics != null ? right.bonePhysics : left == null ? null : left.bonePhysics;
    }

    private static Identifier itemId(ItemStack stack) {
        return stack == null || stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    // Most precise first: id + model data + name, id + model data, id + name, id.
    private static List<SpecificKey> lookupKeys(ItemStack stack) {
        Identifier id = itemId(stack);
        Integer cmd = resolveCustomModelDataForDebug(stack);
        String name = resolveStackRenamedKeyForDebug(stack);
        List<SpecificKey> keys = new ArrayList<>(4);
        // Example: model data 3 and name "x" give (id, 3, x), (id, 3, null), (id, null, x), (id,
        // null, null). With neither set, only (id, null, null) is tried. With only one set, that
        // key and then (id, null, null).
        keys.add(new SpecificKey(id, cmd, name));
        if (name != null) keys.add(new SpecificKey(id, cmd, null));
        if (cmd != null) keys.add(new SpecificKey(id, null, name));
        if (cmd != null && name != null) keys.add(new SpecificKey(id, null, null));
        return keys;
    }
}
