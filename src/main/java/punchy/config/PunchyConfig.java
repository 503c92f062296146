/*
 * Holds the settings as one Data object in a volatile field and stores them with Gson as
 * punchy.json in the platform config folder. Getters read the live object directly. An editor
 * takes a snapshot copy, changes it and passes it to applyAndSave, which installs another copy and
 * writes the file. Copies are made through a Gson JSON tree, so an object a caller holds is
 * separate from the live one. The class also decides whether Punchy skips a hand, matching item
 * ids against namespace entries or namespace:path globs with * and ?.
 */
package punchy.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

import punchy.platform.Services;

/**
 * The player's settings, stored as JSON in the loader's config folder.
 */
public final class PunchyConfig {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pretty printing indents the saved file; the same instance does the deep copies.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "punchy.json";
    private static final String SPATIAL_GUI_CLASS = "org.tastytrash.spatialGUI.SpatialGUI";

    /**
     * Replaced whole rather than mutated, and volatile, so a reader on another thread sees either
     * the old or the new complete object.
     */
    private static volatile Data live = new Data();
    /**
     * Null until first asked, then the cached result of the class lookup.
     */
    private static Boolean spatialGuiAvailable;

    private PunchyConfig() {
    }

    /**
     * All settings; a new instance holds the defaults.
     */
    public static class Data {
        public boolean enableMod = true;
        public boolean enableTuning = false;
        public float animationSpeed = 5.5f;
        public boolean renderArmorArmsFP = false;
        public boolean disableEnhancedFireArmEffects = false;
        public boolean enableBlurGlowAtDark = true;
        public boolean enableParticles = true;
        public boolean enableModelPartsGlow = true;
        public boolean disableBoatFirstPersonAnimations = false;
        public boolean disableNewKeyframeMoves = false;
        public boolean enableCustomWalk = true;
        public boolean enableSprintArmSwing = true;
        public boolean enableFallArmAnimation = true;
        public float sprintArmSwingIntensity = 1.0f;
        public float sprintArmSwingSpeed = 0.0f;
        public boolean enableCrawlAnimation = true;
        public boolean enableClimbAnimation = true;
        public boolean enableSwimAnimation = true;
        public boolean enableElytraFlightAnimation = true;
        public boolean enableFreezeShake = true;
        public boolean enableFreezeArmOverlay = true;
        public boolean enableMud = true;
        public boolean enableBurn = true;
        public boolean enableSweat = true;
        public boolean disableArmPhysics = false;
        public boolean disableNativeItemPhysics = false;
        public boolean disableBoatMinecartRaftModels = false;
        public boolean disablePistonModels = false;
        public boolean disableChestModels = false;
        public boolean disableEnchantingTableModels = false;
        public boolean disableResourcePackModelParts = false;
        public boolean spatialGuiCompat = true;
        public boolean interactiveStuffCompat = false;
        public boolean firstPersonModelHideEnabled = true;
        public float firstPersonModelHidePitch = 60.0f;
        public boolean bettercombatCompat = false;
        public boolean swordBlockingCompat = false;
        /** Item ids (with * and ? wildcards in the path) or whole namespaces. */
        public List<String> itemBlacklist = new ArrayList<>();
        /**
         * Keyed by blacklist entry; true makes that entry also block the hand not holding the
         * item.
         */
        public Map<String, Boolean> blacklistApplyDualHanded = new LinkedHashMap<>();
        /**
         * Per-clip pack choice keyed by clip name, written by the Mix Packs clip rows.
         */
        public Map<String, String> animationPackSelections = new LinkedHashMap<>();
        /** Mix Packs: animation type to pack option id; the key "*" holds the global priority option. */
        public Map<String, String> animationPackTypeSelections = new LinkedHashMap<>();
        /**
         * Pack choice keyed by item id, written by the Mix Packs held-item row.
         */
        public Map<String, String> mixSpecificForceOverride = new LinkedHashMap<>();
    }

    /**
     * Reads the settings file into the live settings; a missing or broken file gives the defaults.
     */
    public static void load() {
        Path file = configFile();
        Data loaded = null;
        // A missing file is not an error; the defaults are used.
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                // Fields absent from the file keep the values a new Data sets, because Gson builds
                // the object through its no-argument constructor; an empty file yields null, which
                // also falls back to defaults.
                loaded = GSON.fromJson(reader, Data.class);
            } catch (Exception e) {
                LOGGER.warn("[Punchy] Could not read {}, using defaults", file, e);
            }
        }
        live = loaded != null ? loaded : new Data();
    }

    public static Data snapshot() {
        // A deep copy: changing it has no effect until it is passed to applyAndSave.
        return copy(live);
    }

    public static void applyAndSave(Data data) {
        // The live settings change before the write, so the new values stay in effect for this
        // session even if writing fails.
        live = copy(data);
        Path file = configFile();
        try {
            // Creates the config folder if it does not exist yet.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(live, writer);
            }
        } catch (Exception e) {
            LOGGER.warn("[Punchy] Could not write {}", file, e);
        }
    }

    /**
     * The live object itself, without a copy; changes made through it alter current settings
     * without being saved.
     */
    static Data live() {
        return live;
    }

    private static Data copy(Data data) {
        // Serializing to a JSON tree and back makes new lists and maps, so the copy shares none
        // with the source.
        return GSON.fromJson(GSON.toJsonTree(data), Data.class);
    }

    private static Path configFile() {
        return Services.PLATFORM.getConfigDir().resolve(FILE_NAME);
    }

    public static boolean isModEnabled() {
        return live.enableMod;
    }

    public static float getAnimationSpeed() {
        return live.animationSpeed;
    }

    public static boolean isBetterCombatCompatEnabled() {
        return live.bettercombatCompat;
    }

    public static boolean isSpatialGuiCompatEnabled() {
        // Requires both the setting and the presence of the Spatial GUI class.
        return live.spatialGuiCompat && isSpatialGuiCompatAvailable();
    }

    public static boolean isSpatialGuiCompatAvailable() {
        if (spatialGuiAvailable == null) {
            boolean found;
            try {
                // Passing false for initialization checks for the class without running its static
                // initializers.
                Class.forName(SPATIAL_GUI_CLASS, false, PunchyConfig.class.getClassLoader());
                found = true;
            } catch (ClassNotFoundException | LinkageError e) {
                found = false;
            }
            spatialGuiAvailable = found;
        }
        return spatialGuiAvailable;
    }

    public static boolean enableElytraFlightAnimation() {
        return live.enableElytraFlightAnimation;
    }

    public static boolean enableSwimAnimation() {
        return live.enableSwimAnimation;
    }

    public static boolean enableCrawlAnimation() {
        return live.enableCrawlAnimation;
    }

    public static boolean enableClimbAnimation() {
        return live.enableClimbAnimation;
    }

    public static boolean enableFallArmAnimation() {
        return live.enableFallArmAnimation;
    }

    public static boolean enableMud() {
        return live.enableMud;
    }

    public static boolean enableBurn() {
        return live.enableBurn;
    }

    public static boolean enableParticles() {
        return live.enableParticles;
    }

    public static boolean isSwordBlockingCompatEnabled() {
        return live.swordBlockingCompat;
    }

    public static boolean firstPersonModelHideEnabled() {
        return live.firstPersonModelHideEnabled;
    }

    /**
     * FirstPersonModelCompat treats values above 85 as never hiding.
     */
    public static float getFirstPersonModelHidePitch() {
        return live.firstPersonModelHidePitch;
    }

    public static boolean disableBoatFirstPersonAnimations() {
        return live.disableBoatFirstPersonAnimations;
    }

    public static boolean disableNativeItemPhysics() {
        return live.disableNativeItemPhysics;
    }

    public static boolean disableNewKeyframeMoves() {
        return live.disableNewKeyframeMoves;
    }

    public static boolean disableResourcePackModelParts() {
        return live.disableResourcePackModelParts;
    }

    /**
     * Whether Punchy leaves this hand alone: its item matches the blacklist, or the other hand's item
     * matches an entry marked dual-handed.
     */
    public static boolean isHandBlacklisted(Player player, InteractionHand hand) {
        if (player == null || hand == null) {
            return false;
        }
        // The volatile field is read once, so both hand checks use the same settings.
        Data data = live;
        if (data.itemBlacklist == null || data.itemBlacklist.isEmpty()) {
            return false;
        }
        // For the hand's own item, any matching entry counts.
        if (matchesBlacklist(data, player.getItemInHand(hand), false)) {
            return true;
        }
        // For the other hand's item, only entries flagged dual-handed count, so a flagged entry
        // blocks both hands while its item is held in either.
        InteractionHand other = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        return matchesBlacklist(data, player.getItemInHand(other), true);
    }

    private static boolean matchesBlacklist(Data data, ItemStack stack, boolean dualHandedOnly) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null) {
            return false;
        }
        for (String entry : data.itemBlacklist) {
            // Entries are trimmed and lower-cased before matching, and null entries are skipped.
            if (entry == null || !matchesPattern(entry.trim().toLowerCase(Locale.ROOT), id)) {
                continue;
            }
            // The dual-handed flag is looked up by the entry string exactly as stored, not by its
            // trimmed, lower-cased form.
            if (!dualHandedOnly || data.blacklistApplyDualHanded != null && Boolean.TRUE.equals(data.blacklistApplyDualHanded.get(entry))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a colon an entry names a whole namespace, so "minecraft" matches every item in it;
     * with a colon, the namespace must match exactly and the rest is globbed against the path.
     */
    private static boolean matchesPattern(String pattern, Identifier id) {
        int colon = pattern.indexOf(':');
        if (colon < 0) {
            return pattern.equals(id.getNamespace());
        }
        return pattern.substring(0, colon).equals(id.getNamespace()) && glob(pattern, colon + 1, id.getPath());
    }

    /**
     * Wildcard match that backtracks to the last star: ? matches one character and * matches any
     * run, including none. Matching starts at start, so the namespace prefix does not need to be
     * cut off the pattern.
     */
    private static boolean glob(String pattern, int start, String text) {
        int p = start;
        int t = 0;
        int star = -1;
        int resume = 0;
        while (t < text.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
                p++;
                t++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                // Records the star and the text position it began at, and first tries matching it
                // to nothing.
                star = p++;
                resume = t;
            } else if (star >= 0) {
                // After a mismatch, lets the last star absorb one more character and retries from
                // just past it: for "*_sword" against "iron_sword", the star takes i, r, o and n
                // one at a time until the underscores line up.
                p = star + 1;
                t = ++resume;
            } else {
                return false;
            }
        }
        // Trailing stars can match empty text, so they are skipped; "diamond_*" therefore matches
        // "diamond_".
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        // Any unused non-star pattern character left means no match.
        return p == pattern.length();
    }
}
