/*
 * Reads every copy of the tuning JSON in the resource stack and parses the first as the base. Each
 * later copy is laid over it, and the merged result plus the combined animation lists are kept in
 * static fields that the getters read. After each load, the runtime transform tables in
 * ToolTuning, ArmToolTuning and FishingLineProxyTuning are reset and filled from the merged file,
 * with the active profile file's transforms laid on top. captureRuntime turns those tables back
 * into the same TuningFile layout so they can be written as JSON. The mix-pack lookups read the
 * live config maps and return lower-cased option ids.
 */
package punchy.config;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.CustomAnimationResolver;
import punchy.client.tuning.TuningProfileManager;
import punchy.platform.Services;

/**
 * Tuning shipped by the mod and by resource packs: hand and item transforms, custom animations and per-item
 * switches. Tuning profiles use the same layout, holding only the transforms.
 */
public final class PunchyTuningConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Every resource-stack layer that supplies this path contributes one tuning source.
     */
    private static final Identifier TUNING_ID = Identifier.fromNamespaceAndPath("minecraft", "punchy/compat/default_tuning.json");
    /**
     * Key in the animationPackTypeSelections map whose value is the fallback option when no item
     * override applies.
     */
    public static final String GLOBAL_MIX_KEY = "*";

    /**
     * Raw text of the last stack that was applied. A later load with an identical stack returns
     * early, so runtime transforms set since then are kept.
     */
    private static List<String> loadedSources;
    /**
     * Merged tuning, or null before the first successful load. Every getter reads a null here as
     * an empty configuration.
     */
    private static TuningFile loaded;
    /**
     * These three lists start empty and are swapped for new unmodifiable lists on each successful
     * load. They are never changed in place, so a caller's reference stays valid.
     */
    private static List<CustomAnimationEntry> allEntries = List.of();
    private static List<CustomAnimationEntry> packEntries = List.of();
    private static List<BetterCombatEntry> betterCombatEntries = List.of();

    private PunchyTuningConfig() {
    }

    /**
     * Fields are matched to JSON keys by their exact names, snake_case ones included. Boxed types
     * stay null when a key is absent, which keeps "not set" apart from false or zero.
     */
    public static class CustomAnimationEntry {
        public String type;
        /** Item ids or #tags; block ids for interaction entries. */
        public List<String> items;
        public JsonObject blockState;
        public Boolean in_water;
        public Boolean inside_water;
        public WeatherDetection weather_detection;
        public TimeDetection time_detection;
        public BlockDetection block_detection;
        public BiomeDetection biome_detection;
        public String mix_pack_option;
        public String animation;
        public String name;
        public String var_1;
        public String var_2;
        public String var_3;
        public List<AnimationVariation> variations;
        public String start;
        public String looping;
        public String keep_looping;
        public String end;
        public String critical_hit;
        public String close_animation;
        public String throw_animation;
        public String pull_animation;
        public Float loop_speed_max;
        public Float loop_speed_ramp;
        public Boolean stop_immediate;
        public Boolean skip_blend_in;
        public Boolean skip_blend_out;
        public Boolean skip_hand_equip;
        public Boolean blend_from_current_origin;
        public Boolean trigger_on_input;
        public Float interfaceDelay;
        public CustomFlags customFlags;
    }

    /** A conditional alternative clip of an entry; the highest priority among matching ones wins. */
    public static class AnimationVariation {
        public String name;
        public Integer priority;
        public String state;
        public List<String> states;
        public List<String> not_states;
        public String direction;
        public Float health_below;
        public Float health_above;
        public Float health_percent_below;
        public Integer food_below;
        public Integer food_above;
        public Float min_fall_distance;
        public Boolean in_water;
        public Boolean inside_water;
        public WeatherDetection weather_detection;
        public TimeDetection time_detection;
        public BlockDetection block_detection;
        public BiomeDetection biome_detection;
    }

    public static class BetterCombatEntry {
        public String type;
        public List<String> items;
        public String attack_1;
        public String attack_2;
        public String attack_3;
        public String attack_4;
        public String attack_5;
        public String attack_6;
    }

    /**
     * Has no fields, so Gson accepts a customFlags object but keeps none of its keys.
     */
    public static class CustomFlags {
    }

    public static class WeatherDetection {
        public Boolean raining;
        public Boolean thundering;
        public Boolean clear;
    }

    /** Day-time window in ticks (0..23999); wraps when min is above max. */
    public static class TimeDetection {
        public Integer min;
        public Integer max;
        public List<Integer> range;
    }

    public static class BlockDetection {
        public List<String> blocks;
        public String block;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    public static class BiomeDetection {
        public List<String> biomes;
        public String biome;
        public Integer radius;
        public Integer offsetX;
        public Integer offsetY;
        public Integer offsetZ;
    }

    public static class EmptyHandEntry {
        public List<CustomAnimationEntry> customAnimation;
        public HandPoses armTransforms;
        public HandPoses transforms;
    }

    public static class HandPoses {
        public Pose left;
        public Pose right;
    }

    /** An offset (blocks), rotation (degrees), scale and pivot. */
    public static class Pose {
        /**
         * Gson fills these by field name. A key missing from the JSON keeps the field's initial
         * value.
         */
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        /**
         * Starts at 1 so that a pose whose JSON omits scale keeps its size instead of shrinking to
         * zero.
         */
        public float scale = 1.0f;
        public float pivotX;
        public float pivotY;
        public float pivotZ;

        /**
         * The arm profile takes scale first and has no pivot, so pivot values are dropped here and
         * in toFishingLine.
         */
        public ArmToolTuning.Profile toArm() {
            return new ArmToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ);
        }

        public ToolTuning.Profile toTool() {
            ToolTuning.Profile profile = new ToolTuning.Profile();
            profile.offX = offX;
            profile.offY = offY;
            profile.offZ = offZ;
            profile.rotX = rotX;
            profile.rotY = rotY;
            profile.rotZ = rotZ;
            profile.scale = scale;
            profile.pivotX = pivotX;
            profile.pivotY = pivotY;
            profile.pivotZ = pivotZ;
            // Called after every field is set, so the values it derives come from this pose and
            // not from the profile's defaults.
            profile.recomputeRadians();
            return profile;
        }

        FishingLineProxyTuning.Profile toFishingLine() {
            return new FishingLineProxyTuning.Profile(offX, offY, offZ, rotX, rotY, rotZ, scale);
        }

        /**
         * Pivot stays at 0. The arm and fishing-line profiles read back through this method carry
         * no pivot.
         */
        static Pose of(float offX, float offY, float offZ, float rotX, float rotY, float rotZ, float scale) {
            Pose pose = new Pose();
            pose.offX = offX;
            pose.offY = offY;
            pose.offZ = offZ;
            pose.rotX = rotX;
            pose.rotY = rotY;
            pose.rotZ = rotZ;
            pose.scale = scale;
            return pose;
        }
    }

    /**
     * kind holds an enum constant name. It is matched case-insensitively in kind() when the file
     * is applied.
     */
    static class SpecificPoses extends HandPoses {
        String kind;
    }

    /**
     * Holds ToolTuning.Profile objects directly, so Gson reads tool transforms straight into that
     * type rather than through Pose.
     */
    static class ToolHands {
        ToolTuning.Profile left;
        ToolTuning.Profile right;
    }

    static class ToolSpecific extends ToolHands {
        String kind;
    }

    /**
     * One layout serves the built-in file, pack layers, profile files and exported files. Any
     * field is null when its key is absent.
     */
    static class TuningFile {
        ToolHands globalTransforms;
        HandPoses globalArmTransforms;
        HandPoses emptyHandArmTransforms;
        HandPoses fishingLineTransforms;
        Map<String, ToolSpecific> itemSpecific;
        Map<String, SpecificPoses> armSpecific;
        List<CustomAnimationEntry> customAnimation;
        List<BetterCombatEntry> betterCombat;
        List<String> disableMiningAnimation;
        List<String> disableSwimming;
        List<String> disableMaceFallAnimation;
        EmptyHandEntry spatialGuiCompat;
    }

    /** Loads and applies the built-in and pack tuning (higher packs win); false when the built-in file is unreadable. */
    public static boolean loadAndApply(ResourceManager rm) {
        // All layers are read before any is parsed, so the whole stack can be compared with the
        // last applied one.
        List<String> sources = new ArrayList<>();
        try {
            for (Resource resource : rm.getResourceStack(TUNING_ID)) {
                try (InputStream in = resource.open()) {
                    sources.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            LOGGER.warn("[Punchy] Could not read tuning", e);
            return false;
        }
        // No layer supplies the tuning path, so there is nothing to apply and the earlier state
        // stays.
        if (sources.isEmpty()) {
            return false;
        }
        // List equality compares the texts in order. Changing, adding or reordering any pack
        // therefore forces a full reload.
        if (sources.equals(loadedSources)) {
            return true;
        }
        TuningFile merged;
        try {
            merged = PunchyConfig.GSON.fromJson(sources.get(0), TuningFile.class);
        } catch (Exception e) {
            LOGGER.warn("[Punchy] Could not parse the built-in tuning", e);
            return false;
        }
        // Gson returns null for an empty document. The base then starts with every section unset.
        if (merged == null) {
            merged = new TuningFile();
        }
        List<CustomAnimationEntry> fromPacks = new ArrayList<>();
        for (int i = 1; i < sources.size(); i++) {
            try {
                TuningFile pack = PunchyConfig.GSON.fromJson(sources.get(i), TuningFile.class);
                if (pack != null) {
                    // Inserting at index 0 puts later layers' entries first. For a stack [base, A,
                    // B], fromPacks holds B's entries followed by A's.
                    fromPacks.addAll(0, nonNull(pack.customAnimation));
                    // Changes merged in place, so each later layer overrides the result of all the
                    // layers before it.
                    mergeOver(merged, pack);
                }
            } catch (Exception e) {
                LOGGER.warn("[Punchy] Skipping a resource pack's tuning", e);
            }
        }
        List<CustomAnimationEntry> all = new ArrayList<>(fromPacks);
        all.addAll(nonNull(merged.customAnimation));
        // The shared state is assigned only here, after every layer has been handled, so an
        // aborted load never leaves it half-updated.
        loadedSources = sources;
        loaded = merged;
        packEntries = Collections.unmodifiableList(fromPacks);
        allEntries = Collections.unmodifiableList(all);
        betterCombatEntries = Collections.unmodifiableList(new ArrayList<>(nonNull(merged.betterCombat)));
        Path profile = TuningProfileManager.getActiveProfileFilePath();
        // applyProfileFromFileLight resets to the loaded defaults itself. The defaults are applied
        // alone only when there is no active profile or its file cannot be read.
        if (profile == null || !applyProfileFromFileLight(profile)) {
            applyLoadedDefaultsOnly();
        }
        // Returns true even when some pack layers were skipped.
        return true;
    }

    /**
     * Whole objects are replaced, not merged field by field. A pack whose globalTransforms has
     * only right sets left to null, and applyTransforms then skips left, leaving its reset value.
     * Maps merge by key and lists are prepended, so the later layer comes first.
     */
    private static void mergeOver(TuningFile base, TuningFile over) {
        if (over.globalTransforms != null) base.globalTransforms = over.globalTransforms;
        if (over.globalArmTransforms != null) base.globalArmTransforms = over.globalArmTransforms;
        if (over.emptyHandArmTransforms != null) base.emptyHandArmTransforms = over.emptyHandArmTransforms;
        if (over.fishingLineTransforms != null) base.fishingLineTransforms = over.fishingLineTransforms;
        if (over.spatialGuiCompat != null) base.spatialGuiCompat = over.spatialGuiCompat;
        base.itemSpecific = merge(base.itemSpecific, over.itemSpecific);
        base.armSpecific = merge(base.armSpecific, over.armSpecific);
        base.betterCombat = prepend(over.betterCombat, base.betterCombat);
        base.disableMiningAnimation = prepend(over.disableMiningAnimation, base.disableMiningAnimation);
        base.disableSwimming = prepend(over.disableSwimming, base.disableSwimming);
        base.disableMaceFallAnimation = prepend(over.disableMaceFallAnimation, base.disableMaceFallAnimation);
    }

    /**
     * Never returns null. Base keys keep their order, and a key present in both keeps its position
     * but takes over's value, because re-putting a LinkedHashMap key does not move it. New keys
     * are added at the end.
     */
    private static <T> Map<String, T> merge(Map<String, T> base, Map<String, T> over) {
        Map<String, T> out = new LinkedHashMap<>(base == null ? Map.of() : base);
        if (over != null) {
            out.putAll(over);
        }
        return out;
    }

    /**
     * Always returns a new list, so the shared lists from earlier layers are never changed.
     */
    private static <T> List<T> prepend(List<T> first, List<T> rest) {
        List<T> out = new ArrayList<>(nonNull(first));
        out.addAll(nonNull(rest));
        return out;
    }

    /**
     * Returns the given list itself when it is not null, without copying it.
     */
    private static <T> List<T> nonNull(List<T> list) {
        return list == null ? List.of() : list;
    }

    /**
     * The resets run before the null check, so with nothing loaded the tables are left at their
     * reset values and the method returns false.
     */
    public static boolean applyLoadedDefaultsOnly() {
        ToolTuning.reset();
        ArmToolTuning.reset();
        // The boolean is the left-hand flag, matching the apply calls below, so both rod hands are
        // reset.
        FishingLineProxyTuning.reset(FishingLineProxyTuning.Kind.ROD, false);
        FishingLineProxyTuning.reset(FishingLineProxyTuning.Kind.ROD, true);
        if (loaded == null) {
            return false;
        }
        applyTransforms(loaded);
        return true;
    }

    /** Resets the runtime transforms to the loaded tuning, then applies the transforms of one profile file. */
    public static boolean applyProfileFromFileLight(Path profileFile) {
        // A read or parse failure returns false before anything is reset, so the runtime tables
        // are unchanged. loadAndApply then falls back to the defaults.
        TuningFile profile;
        try (Reader reader = Files.newBufferedReader(profileFile)) {
            profile = PunchyConfig.GSON.fromJson(reader, TuningFile.class);
        } catch (Exception e) {
            LOGGER.warn("[Punchy] Could not read tuning profile {}", profileFile, e);
            return false;
        }
        if (profile == null) {
            return false;
        }
        // Runs even when nothing is loaded, and its result is ignored. The profile is then laid
        // over whatever the reset left.
        applyLoadedDefaultsOnly();
        applyTransforms(profile);
        return true;
    }

    /**
     * Applies only the pieces that are present. Any hand or section left null keeps whatever the
     * tables already hold. In every call, false means the right hand and true the left.
     */
    private static void applyTransforms(TuningFile file) {
        ToolHands tools = file.globalTransforms;
        if (tools != null) {
            if (tools.right != null) ToolTuning.applyGlobal(false, tools.right);
            if (tools.left != null) ToolTuning.applyGlobal(true, tools.left);
        }
        HandPoses poses = file.globalArmTransforms;
        if (poses != null) {
            if (poses.right != null) ArmToolTuning.applyGlobal(false, poses.right.toArm());
            if (poses.left != null) ArmToolTuning.applyGlobal(true, poses.left.toArm());
        }
        poses = file.emptyHandArmTransforms;
        if (poses != null) {
            if (poses.right != null) ArmToolTuning.apply(PlayerArmModelLayer.ToolKind.EMPTY_HAND, false, poses.right.toArm());
            if (poses.left != null) ArmToolTuning.apply(PlayerArmModelLayer.ToolKind.EMPTY_HAND, true, poses.left.toArm());
        }
        poses = file.fishingLineTransforms;
        if (poses != null) {
            if (poses.right != null) FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, false, poses.right.toFishingLine());
            if (poses.left != null) FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, true, poses.left.toFishingLine());
        }
        if (file.itemSpecific != null) {
            for (Map.Entry<String, ToolSpecific> entry : file.itemSpecific.entrySet()) {
                ToolSpecific specific = entry.getValue();
                // An entry is applied only if its key parses as an identifier, its kind names a
                // known constant and both hands are given. Otherwise it is skipped without a log
                // message.
                Identifier id = Identifier.tryParse(entry.getKey());
                VanillaFirstPersonItemLayer.ToolKind kind = specific == null ? null : kind(VanillaFirstPersonItemLayer.ToolKind.class, specific.kind);
                if (id != null && kind != null && specific.right != null && specific.left != null) {
                    ToolTuning.applySpecific(id, kind, null, specific.right, specific.left);
                }
            }
        }
        if (file.armSpecific != null) {
            for (Map.Entry<String, SpecificPoses> entry : file.armSpecific.entrySet()) {
                SpecificPoses specific = entry.getValue();
                Identifier id = Identifier.tryParse(entry.getKey());
                PlayerArmModelLayer.ToolKind kind = specific == null ? null : kind(PlayerArmModelLayer.ToolKind.class, specific.kind);
                if (id != null && kind != null && specific.right != null && specific.left != null) {
                    ArmToolTuning.applySpecific(id, kind, specific.right.toArm(), specific.left.toArm());
                }
            }
        }
    }

    /**
     * Trims and upper-cases with the root locale, so " foo " matches a constant FOO. A null or
     * unknown name gives null instead of an exception.
     */
    private static <E extends Enum<E>> E kind(Class<E> type, String name) {
        try {
            return name == null ? null : Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Builds the file from the current runtime tables, not from the loaded tuning. Animation
     * lists, disable lists and spatialGuiCompat are left null.
     */
    private static TuningFile captureRuntime() {
        TuningFile file = new TuningFile();
        file.globalTransforms = new ToolHands();
        file.globalTransforms.right = ToolTuning.snapshotGlobal(false);
        file.globalTransforms.left = ToolTuning.snapshotGlobal(true);
        file.globalArmTransforms = hands(armPose(ArmToolTuning.snapshotGlobal(false)), armPose(ArmToolTuning.snapshotGlobal(true)));
        file.emptyHandArmTransforms = hands(armPose(ArmToolTuning.get(PlayerArmModelLayer.ToolKind.EMPTY_HAND, false)),
            armPose(ArmToolTuning.get(PlayerArmModelLayer.ToolKind.EMPTY_HAND, true)));
        file.fishingLineTransforms = hands(fishingPose(FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, false)),
            fishingPose(FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, true)));
        file.itemSpecific = new LinkedHashMap<>();
        for (Map.Entry<Identifier, ToolTuning.SpecificSnapshot> entry : ToolTuning.snapshotSpecifics().entrySet()) {
            ToolTuning.SpecificSnapshot snapshot = entry.getValue();
            ToolSpecific specific = new ToolSpecific();
            specific.kind = snapshot.kind().name();
            specific.right = snapshot.right();
            specific.left = snapshot.left();
            // Keys are written as Identifier strings, which applyTransforms reads back with
            // tryParse.
            file.itemSpecific.put(entry.getKey().toString(), specific);
        }
        file.armSpecific = new LinkedHashMap<>();
        for (Map.Entry<Identifier, ArmToolTuning.SpecificSnapshot> entry : ArmToolTuning.snapshotSpecifics().entrySet()) {
            ArmToolTuning.SpecificSnapshot snapshot = entry.getValue();
            // The arm poses pass through armPose, so a null hand from a snapshot stays null.
            file.armSpecific.put(entry.getKey().toString(),
                specific(snapshot.kind().name(), armPose(snapshot.right()), armPose(snapshot.left())));
        }
        return file;
    }

    private static HandPoses hands(Pose right, Pose left) {
        HandPoses poses = new HandPoses();
        poses.right = right;
        poses.left = left;
        return poses;
    }

    private static SpecificPoses specific(String kind, Pose right, Pose left) {
        SpecificPoses poses = new SpecificPoses();
        poses.kind = kind;
        poses.right = right;
        poses.left = left;
        return poses;
    }

    /**
     * Rebuilds a Pose with zero pivot. A null profile gives a null pose, so that hand is omitted
     * when the file is applied again.
     */
    private static Pose armPose(ArmToolTuning.Profile p) {
        return p == null ? null : Pose.of(p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ, p.scale);
    }

    private static Pose fishingPose(FishingLineProxyTuning.Profile p) {
        return p == null ? null : Pose.of(p.offX, p.offY, p.offZ, p.rotX, p.rotY, p.rotZ, p.scale);
    }

    public static boolean saveRuntimeTuning(Path file) {
        return write(file, captureRuntime());
    }

    /**
     * Parent folders are created first. Any failure, in creating them or in writing, is logged and
     * gives false, without throwing.
     */
    private static boolean write(Path file, TuningFile content) {
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                PunchyConfig.GSON.toJson(content, writer);
            }
            return true;
        } catch (Exception e) {
            LOGGER.warn("[Punchy] Could not write tuning file {}", file, e);
            return false;
        }
    }

    /**
     * Writes the runtime transforms together with the loaded animation, Better Combat, disable and
     * spatialGuiCompat sections, giving a complete file in the tuning layout. The file is then
     * opened with the platform's handler. Returns false if either the write or the open fails.
     */
    public static boolean exportTuningHelperDevAndOpen() {
        TuningFile out = captureRuntime();
        TuningFile source = loaded;
        if (source != null) {
            // allEntries puts pack entries first, followed by the built-in ones.
            out.customAnimation = allEntries;
            out.betterCombat = betterCombatEntries;
            out.disableMiningAnimation = source.disableMiningAnimation;
            out.disableSwimming = source.disableSwimming;
            out.disableMaceFallAnimation = source.disableMaceFallAnimation;
            out.spatialGuiCompat = source.spatialGuiCompat;
        }
        Path file = Services.PLATFORM.getConfigDir().resolve("punchy").resolve("tuning_helper_dev.json");
        if (!write(file, out)) {
            return false;
        }
        try {
            Util.getPlatform().openPath(file);
            return true;
        } catch (Exception e) {
            LOGGER.warn("[Punchy] Could not open {}", file, e);
            return false;
        }
    }

    /**
     * Reads the loaded file, not the runtime table. When nothing is configured the result is a
     * zero offset and rotation with a scale of 1.
     */
    public static ArmToolTuning.Profile getDefaultGlobalArmBase(boolean leftArm) {
        HandPoses poses = loaded == null ? null : loaded.globalArmTransforms;
        Pose pose = poses == null ? null : leftArm ? poses.left : poses.right;
        return pose == null ? new Pose().toArm() : pose.toArm();
    }

    /** Packs' entries first, then with includeDefaults the built-in ones; the same list until the files change. */
    public static List<CustomAnimationEntry> getCustomAnimationEntries(boolean includeDefaults) {
        // Returns the shared unmodifiable list itself, without copying it.
        return includeDefaults ? allEntries : packEntries;
    }

    public static List<BetterCombatEntry> getBetterCombatEntries() {
        return betterCombatEntries;
    }

    public static EmptyHandEntry getSpatialGuiCompatTuning() {
        TuningFile file = loaded;
        return file == null ? null : file.spatialGuiCompat;
    }

    /**
     * With nothing loaded this is false. The same holds for the two checks below.
     */
    public static boolean isMiningAnimationDisabledForStack(ItemStack stack) {
        TuningFile file = loaded;
        return file != null && CustomAnimationResolver.matchesItemList(stack, file.disableMiningAnimation);
    }

    public static boolean isSwimingDisabledForStack(ItemStack stack) {
        TuningFile file = loaded;
        return file != null && CustomAnimationResolver.matchesItemList(stack, file.disableSwimming);
    }

    public static boolean isMaceFallAnimationDisabledForStack(ItemStack stack) {
        TuningFile file = loaded;
        return file != null && CustomAnimationResolver.matchesItemList(stack, file.disableMaceFallAnimation);
    }

    /** The pack option preferred for this item's clips: its Mix Packs override, else the global priority option. */
    public static String getMixPreferredOptionForStack(ItemStack stack) {
        // An item's forced override comes before the global option.
        String forced = itemOverride(stack);
        return forced != null ? forced : getGlobalMixPriorityOptionId();
    }

    /**
     * Unlike the stack lookup, this one has no global fallback. A missing selection for the type
     * gives null, which lets getMixPreferredOptionForEntry go on to the stack preference.
     */
    public static String getMixPreferredOptionForType(ItemStack stack, String animationType) {
        String forced = itemOverride(stack);
        return forced != null ? forced : option(PunchyConfig.live().animationPackTypeSelections,
                CustomAnimationResolver.normalizeType(animationType));
    }

    /** The entry's own mix_pack_option, else the preference for its type, else for the stack. */
    public static String getMixPreferredOptionForEntry(ItemStack stack, CustomAnimationEntry entry) {
        // A null entry skips straight to the stack preference. An entry whose mix_pack_option is "
        // Pack:X " gives "pack:x".
        if (entry != null) {
            String own = normalizeOption(entry.mix_pack_option);
            if (own != null) {
                return own;
            }
            String forType = getMixPreferredOptionForType(stack, entry.type);
            if (forType != null) {
                return forType;
            }
        }
        return getMixPreferredOptionForStack(stack);
    }

    public static String getGlobalMixPriorityOptionId() {
        return option(PunchyConfig.live().animationPackTypeSelections, GLOBAL_MIX_KEY);
    }

    /** Whether the option id names a resource pack's variant (pack:...). */
    public static boolean isMixCompatOption(String normalizedOptionId) {
        // Expects the lower-cased form from normalizeOption, because startsWith is case-sensitive.
        return normalizedOptionId != null && normalizedOptionId.startsWith("pack:");
    }

    /**
     * A null or empty stack has no override. The lookup key is the item's registry id string, such
     * as "minecraft:golden_sword".
     */
    private static String itemOverride(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id == null ? null : option(PunchyConfig.live().mixSpecificForceOverride, id.toString());
    }

    /**
     * Gives null when the map, the key or the stored value is missing, and treats a blank value as
     * unset.
     */
    private static String option(Map<String, String> selections, String key) {
        return selections == null || key == null ? null : normalizeOption(selections.get(key));
    }

    /**
     * Trims and lower-cases with the root locale, so options written in different cases compare
     * equal.
     */
    private static String normalizeOption(String option) {
        return option == null || option.isBlank() ? null : option.trim().toLowerCase(Locale.ROOT);
    }
}
