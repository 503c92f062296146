/*
 * Picks which animation clip to play for a held item and the current world situation, then starts
 * it on the shared pose handler. Tuning entries from ToolTuning are filtered by normalized type,
 * item list and world triggers (water, weather, time, nearby blocks, biome), then sorted by a
 * specificity score. The first match supplies clip names, which the highest-priority matching
 * variation can override. resolveNamedOrTypeFallback turns an entry into a clip, falling back to a
 * per-type clip, and playConfiguredClip plays it with blend settings taken from the entry and the
 * clip's effects. Apart from constants, all state read or changed lives in
 * PunchyAnimationManager.POSE_HANDLER and the Minecraft client.
 */
package punchy.client.state;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;

public final class CustomAnimationResolver {
    /**
     * Clip effect name checked with hasEffectAny; a clip carrying it, or the effect on the next
     * line, makes shouldBlendFromCurrentOrigin true even when the entry has no
     * blend_from_current_origin flag.
     */
    private static final String EFFECT_BLEND_FROM_CURRENT_ORIGIN = "blend_from_current_origin";
    private static final String EFFECT_REBASE_BLEND_IN = "rebase_blend_in";
    /**
     * Rebase return speed passed to the pose handler in playConfiguredClip, but only when
     * shouldAutoBlendFromWalkOnWater holds at the moment the clip starts.
     */
    static final float WALK_ON_WATER_ACTION_REBASE_SPEED = 0.95f;

    /**
     * Result of resolveNamedOrTypeFallback. entry is the entry actually used, and can be null, for
     * example when the configured entry was dropped for a mismatched mix option. resolvedName is
     * the name looked up, or the fallback clip's own name. usedTypeFallback is true only when the
     * clip came from the per-type fallback rather than a configured name. A null clip means
     * nothing resolved, and resolvedName then carries the name that was tried.
     */
    record ClipLookup(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry, String resolvedName, boolean usedTypeFallback) {
    }

    /**
     * Holds static helpers only, so no instances are made.
     */
    private CustomAnimationResolver() {
    }

    /**
     * Tries four sources in order and returns the first non-null clip: a spatialguicompat entry
     * from its dedicated tuning, the named-or-type lookup for an empty hand, the
     * "new_punch_attack" clip, and finally the handed "attack" clip. Returns null without a client
     * or player, or when all four fail.
     */
    public static AnimationClip resolveSpatialGuiCompatClip(Minecraft client) {
        if (client == null || client.player == null) {
            return null;
        }
        PunchyTuningConfig.EmptyHandEntry config = PunchyTuningConfig.getSpatialGuiCompatTuning();
        if (config != null && config.customAnimation != null) {
            for (PunchyTuningConfig.CustomAnimationEntry entry : config.customAnimation) {
                if (entry == null) continue;
                // normalizeType strips underscores, dashes and spaces, so "spatial_gui_compat" and
                // "Spatial-GUI-Compat" both match here. An entry whose name resolves to no clip is
                // skipped, so a later entry can still supply one.
                if ("spatialguicompat".equals(CustomAnimationResolver.normalizeType(entry.type))) {
                    String name = CustomAnimationResolver.resolveSingleName(entry);
                    AnimationClip clip = PunchyAnimationManager.resolveNamedClip(name, client, InteractionHand.MAIN_HAND, PunchyTuningConfig.getMixPreferredOptionForEntry(ItemStack.EMPTY, entry));
                    if (clip == null) continue;
                    return clip;
                }
            }
        }
        // This type normalizes to the same key as above, but entries come through ToolTuning for
        // an empty stack, with world triggers and specificity sorting applied. Entries that list
        // items drop out, because matchesItemList rejects an empty stack.
        ClipLookup configured = CustomAnimationResolver.resolveNamedOrTypeFallback(ItemStack.EMPTY, "spatial_gui_compat", client, InteractionHand.MAIN_HAND);
        if (configured.clip() != null) {
            return configured.clip();
        }
        AnimationClip legacy = PunchyAnimationManager.resolveNamedClip("new_punch_attack", client, InteractionHand.MAIN_HAND);
        if (legacy != null) {
            return legacy;
        }
        return PunchyAnimationManager.resolveHandedClip("attack", client, InteractionHand.MAIN_HAND);
    }

    /**
     * Returns the most specific matching entry, defaults included, or null when none match.
     * findEntries has already sorted the list, so index 0 has the highest score, and ties stay in
     * config order.
     */
    static PunchyTuningConfig.CustomAnimationEntry findEntry(ItemStack stack, String targetType) {
        List<PunchyTuningConfig.CustomAnimationEntry> matches = CustomAnimationResolver.findEntries(stack, targetType, true);
        if (matches.isEmpty()) {
            return null;
        }
        return matches.get(0);
    }

    /**
     * Same as the overload above, but the caller can exclude defaults; entries then come from
     * getCustomAnimationWithoutDefaults.
     */
    static PunchyTuningConfig.CustomAnimationEntry findEntry(ItemStack stack, String targetType, boolean includeDefaults) {
        List<PunchyTuningConfig.CustomAnimationEntry> matches = CustomAnimationResolver.findEntries(stack, targetType, includeDefaults);
        if (matches.isEmpty()) {
            return null;
        }
        return matches.get(0);
    }

    /**
     * Returns the first entry with type "interaction" whose world triggers and block selector match.
     */
    static PunchyTuningConfig.CustomAnimationEntry findInteractionEntry(ItemStack stack, BlockState blockState) {
        // For interaction entries the items list names blocks, not items. It is matched against
        // the targeted block's id in matchesInteractionBlocks, and the held stack itself is never
        // compared. There is no specificity sort, so config order decides among matches. A null
        // blockState still matches an entry that has neither a block list nor a blockState
        // selector.
        if (stack == null) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        String normalizedTarget = CustomAnimationResolver.normalizeType("interaction");
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!normalizedTarget.equals(CustomAnimationResolver.normalizeType(entry.type))) {
                continue;
            }
            if (!CustomAnimationResolver.matchesWorldTriggers(entry)) {
                continue;
            }
            if (!CustomAnimationResolver.matchesInteractionBlocks(entry.items, blockState, entry.blockState)) {
                continue;
            }
            return entry;
        }
        return null;
    }

    /**
     * Finds the entry to use when a chest closes. The block must be a chest by registry path, and
     * the entry must be an interaction entry whose blockState requires open=false. Entries are
     * checked in config order, and the first one passing every test wins.
     */
    static PunchyTuningConfig.CustomAnimationEntry findInteractionCloseEntry(ItemStack stack, BlockState blockState) {
        if (stack == null || blockState == null || !CustomAnimationResolver.isChestBlock(blockState)) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (!CustomAnimationResolver.isInteractionEntry(entry)) {
                continue;
            }
            if (!CustomAnimationResolver.hasClosedChestState(entry.blockState)) {
                continue;
            }
            if (!CustomAnimationResolver.matchesWorldTriggers(entry)) {
                continue;
            }
            // hasClosedChestState has already ensured blockState is non-null. The copy leaves the
            // entry's stored selector intact. Removing "open" lets the remaining properties match
            // the block without testing its current open value.
            JsonObject closeSelector = entry.blockState.deepCopy();
            closeSelector.remove("open");
            if (!CustomAnimationResolver.matchesInteractionBlocks(entry.items, blockState, closeSelector)) {
                continue;
            }
            return entry;
        }
        return null;
    }

    /**
     * True only when the selector has an "open" primitive equal to "false", ignoring case and
     * surrounding spaces. "FALSE " counts, and so does a JSON boolean false, since Gson's
     * getAsString yields "false".
     */
    private static boolean hasClosedChestState(JsonObject required) {
        if (required == null || !required.has("open")) {
            return false;
        }
        JsonElement open = required.get("open");
        return open != null
            && open.isJsonPrimitive()
            && "false".equalsIgnoreCase(open.getAsString().trim());
    }

    /**
     * Matches on the registry path alone, so "chest" and any path ending in "_chest", such as
     * "trapped_chest", pass in any namespace.
     */
    private static boolean isChestBlock(BlockState state) {
        var blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (blockId == null) {
            return false;
        }
        String path = blockId.getPath();
        return "chest".equals(path) || path.endsWith("_chest");
    }

    static List<PunchyTuningConfig.CustomAnimationEntry> findEntries(ItemStack stack, String targetType) {
        return CustomAnimationResolver.findEntries(stack, targetType, true);
    }

    /**
     * Keeps each entry whose normalized type equals the target, whose items list contains the
     * stack when the list is non-empty, and whose world triggers hold. An empty or missing items
     * list matches any stack. A null or blank target gives an empty immutable list.
     */
    static List<PunchyTuningConfig.CustomAnimationEntry> findEntries(ItemStack stack, String targetType, boolean includeDefaults) {
        if (stack == null || targetType == null || targetType.isBlank()) {
            return List.of();
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = includeDefaults
            ? ToolTuning.getCustomAnimation(stack)
            : ToolTuning.getCustomAnimationWithoutDefaults(stack);
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        String normalizedTarget = CustomAnimationResolver.normalizeType(targetType);
        List<PunchyTuningConfig.CustomAnimationEntry> matches = new ArrayList<>();
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!normalizedTarget.equals(CustomAnimationResolver.normalizeType(entry.type))) {
                continue;
            }
            if (entry.items != null && !entry.items.isEmpty() && !CustomAnimationResolver.matchesItemList(stack, entry.items)) {
                continue;
            }
            if (!CustomAnimationResolver.matchesWorldTriggers(entry)) {
                continue;
            }
            matches.add(entry);
        }
        if (matches.size() > 1) {
            // Sorts by descending specificity. List.sort is stable, so entries with equal scores
            // keep config order. Example: an entry with items and in_water scores 101, so it goes
            // ahead of one that has only three world triggers and scores 3.
            matches.sort((a, b) -> Integer.compare(CustomAnimationResolver.entrySpecificityScore(b), CustomAnimationResolver.entrySpecificityScore(a)));
        }
        return matches;
    }

    /**
     * First Better Combat entry of the given type in config order, or null.
     */
    static PunchyTuningConfig.BetterCombatEntry findBetterCombatEntry(ItemStack stack, String targetType) {
        List<PunchyTuningConfig.BetterCombatEntry> matches = CustomAnimationResolver.findBetterCombatEntries(stack, targetType);
        if (matches.isEmpty()) {
            return null;
        }
        return matches.get(0);
    }

    /**
     * Filters by normalized type only. Unlike findEntries, it applies no item, world trigger or
     * specificity check.
     */
    static List<PunchyTuningConfig.BetterCombatEntry> findBetterCombatEntries(ItemStack stack, String targetType) {
        if (stack == null || targetType == null || targetType.isBlank()) {
            return List.of();
        }
        List<PunchyTuningConfig.BetterCombatEntry> entries = ToolTuning.getBetterCombat(stack);
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        String normalizedTarget = CustomAnimationResolver.normalizeType(targetType);
        List<PunchyTuningConfig.BetterCombatEntry> matches = new ArrayList<>();
        for (PunchyTuningConfig.BetterCombatEntry entry : entries) {
            if (entry == null || entry.type == null) {
                continue;
            }
            if (!normalizedTarget.equals(CustomAnimationResolver.normalizeType(entry.type))) {
                continue;
            }
            matches.add(entry);
        }
        return matches;
    }

    /**
     * Collects attack_1 through attack_6 in order, trimming each and skipping null or blank slots,
     * so gaps collapse: setting only attack_1 and attack_3 gives a two-name list. A null entry
     * yields an empty mutable list.
     */
    static List<String> resolveBetterCombatComboNames(PunchyTuningConfig.BetterCombatEntry entry) {
        List<String> names = new ArrayList<>(6);
        if (entry == null) {
            return names;
        }
        CustomAnimationResolver.addIfPresent(names, entry.attack_1);
        CustomAnimationResolver.addIfPresent(names, entry.attack_2);
        CustomAnimationResolver.addIfPresent(names, entry.attack_3);
        CustomAnimationResolver.addIfPresent(names, entry.attack_4);
        CustomAnimationResolver.addIfPresent(names, entry.attack_5);
        CustomAnimationResolver.addIfPresent(names, entry.attack_6);
        return names;
    }

    /**
     * A matching variation replaces the whole combo with its single name. Otherwise var_1 to var_3
     * form the combo, and name is used only when all three are blank. Unlike resolveBaseName, this
     * method never reads animation.
     */
    static List<String> resolveComboNames(PunchyTuningConfig.CustomAnimationEntry entry) {
        List<String> names = new ArrayList<>(3);
        if (entry == null) {
            return names;
        }
        PunchyTuningConfig.AnimationVariation variation = CustomAnimationResolver.selectVariation(entry, Minecraft.getInstance());
        if (variation != null) {
            names.add(variation.name.trim());
            return names;
        }
        CustomAnimationResolver.addIfPresent(names, entry.var_1);
        CustomAnimationResolver.addIfPresent(names, entry.var_2);
        CustomAnimationResolver.addIfPresent(names, entry.var_3);
        if (names.isEmpty()) {
            CustomAnimationResolver.addIfPresent(names, entry.name);
        }
        return names;
    }

    /**
     * Uses the variation name first, then resolveBaseName, and returns null when nothing is set.
     * Variation selection reads the live client, so the result can change from tick to tick as the
     * player's state changes.
     */
    public static String resolveSingleName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        PunchyTuningConfig.AnimationVariation variation = CustomAnimationResolver.selectVariation(entry, Minecraft.getInstance());
        if (variation != null) {
            return variation.name.trim();
        }
        return CustomAnimationResolver.resolveBaseName(entry);
    }

    /**
     * Tries animation, then name, then var_1; each is trimmed and blank values are skipped.
     */
    private static String resolveBaseName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        if (entry.name != null && !entry.name.isBlank()) {
            return entry.name.trim();
        }
        if (entry.var_1 != null && !entry.var_1.isBlank()) {
            return entry.var_1.trim();
        }
        return null;
    }

    /**
     * Returns the matching variation with the highest priority. Variations with blank names are
     * ignored. Without a player or level there is nothing to test against, so the result is null.
     */
    static PunchyTuningConfig.AnimationVariation selectVariation(PunchyTuningConfig.CustomAnimationEntry entry, Minecraft client) {
        if (entry == null || entry.variations == null || client == null || client.player == null || client.level == null) {
            return null;
        }
        PunchyTuningConfig.AnimationVariation best = null;
        int bestPriority = Integer.MIN_VALUE;
        for (PunchyTuningConfig.AnimationVariation variation : entry.variations) {
            if (variation == null || variation.name == null || variation.name.isBlank()) {
                continue;
            }
            if (!CustomAnimationResolver.matchesVariation(variation, client)) {
                continue;
            }
            // A missing priority counts as 0, and the strict > keeps the earlier of two equal
            // priorities. Example: if priorities null, 5 and 5 all match, the second variation
            // wins.
            int priority = variation.priority == null ? 0 : variation.priority;
            if (best == null || priority > bestPriority) {
                best = variation;
                bestPriority = priority;
            }
        }
        return best;
    }

    /**
     * Every configured condition must hold, and null ones are skipped. state and every entry of
     * states must match, and no entry of not_states may match. An unknown state name therefore
     * fails the variation when it is in states, but has no effect in not_states.
     */
    private static boolean matchesVariation(PunchyTuningConfig.AnimationVariation variation, Minecraft client) {
        LocalPlayer player = client.player;
        Level level = client.level;
        if (variation.state != null && !CustomAnimationResolver.matchesVariationState(variation.state, client)) {
            return false;
        }
        if (variation.states != null) {
            for (String state : variation.states) {
                if (!CustomAnimationResolver.matchesVariationState(state, client)) {
                    return false;
                }
            }
        }
        if (variation.not_states != null) {
            for (String state : variation.not_states) {
                if (CustomAnimationResolver.matchesVariationState(state, client)) {
                    return false;
                }
            }
        }
        if (variation.direction != null && !CustomAnimationResolver.matchesDirection(variation.direction, client)) {
            return false;
        }
        // health_below and health_above are both strict, so a player at exactly the threshold
        // fails both.
        if (variation.health_below != null && !(player.getHealth() < variation.health_below)) {
            return false;
        }
        if (variation.health_above != null && !(player.getHealth() > variation.health_above)) {
            return false;
        }
        // The divisor is floored at 1, so a max health of 0 cannot divide by zero. Example: health
        // 6 of 20 gives 0.3, which passes a health_percent_below of 0.35.
        if (variation.health_percent_below != null && !(player.getHealth() / Math.max(1.0f, player.getMaxHealth()) < variation.health_percent_below)) {
            return false;
        }
        // The food bounds are strict as well: food level 6 fails both food_below 6 and food_above
        // 6.
        if (variation.food_below != null && player.getFoodData().getFoodLevel() >= variation.food_below) {
            return false;
        }
        if (variation.food_above != null && player.getFoodData().getFoodLevel() <= variation.food_above) {
            return false;
        }
        // min_fall_distance is an inclusive minimum.
        if (variation.min_fall_distance != null && player.fallDistance < variation.min_fall_distance.floatValue()) {
            return false;
        }
        // in_water uses the wider contact test, which samples points around the body; inside_water
        // only checks whether the eyes are in water.
        if (variation.in_water != null && variation.in_water.booleanValue() != CustomAnimationResolver.isInWaterContact(level, player)) {
            return false;
        }
        if (variation.inside_water != null && variation.inside_water.booleanValue() != player.isEyeInFluid(FluidTags.WATER)) {
            return false;
        }
        if (variation.weather_detection != null && !CustomAnimationResolver.matchesWeather(variation.weather_detection, level)) {
            return false;
        }
        if (variation.time_detection != null && !CustomAnimationResolver.matchesTime(variation.time_detection, level)) {
            return false;
        }
        if (variation.block_detection != null && !CustomAnimationResolver.matchesBlock(variation.block_detection, level, player.blockPosition())) {
            return false;
        }
        return variation.biome_detection == null || CustomAnimationResolver.matchesBiome(variation.biome_detection, level, player.blockPosition());
    }

    /**
     * Lower-cases the name and turns dashes into underscores, then maps it to a live check on the
     * player or level; unknown names return false. The player counts as moving when horizontal
     * speed squared is above 0.0004, i.e. above 0.02 blocks per tick. Example: motion (0.015, 0,
     * 0.015) gives 0.00045, which counts as moving.
     */
    private static boolean matchesVariationState(String raw, Minecraft client) {
        if (raw == null || client.player == null || client.level == null) {
            return false;
        }
        LocalPlayer player = client.player;
        Vec3 motion = player.getDeltaMovement();
        double horizontal = motion.x * motion.x + motion.z * motion.z;
        boolean moving = horizontal > 0.0004;
        return switch (raw.trim().toLowerCase(Locale.ROOT).replace('-', '_')) {
            case "sneaking", "crouching" -> player.isCrouching();
            case "walking", "moving" -> moving && !player.isSprinting() && player.onGround();
            case "sprinting" -> moving && player.isSprinting() && player.onGround();
            case "idle", "stationary" -> !moving && player.onGround();
            // A vertical speed beyond ±0.08 separates jumping from falling. An airborne player
            // moving between those speeds matches in_air but neither of these two.
            case "jumping", "rising" -> !player.onGround() && motion.y > 0.08;
            case "falling" -> !player.onGround() && motion.y < -0.08;
            case "on_ground", "grounded" -> player.onGround();
            case "in_air", "airborne" -> !player.onGround();
            case "swimming" -> player.isSwimming();
            case "underwater" -> player.isEyeInFluid(FluidTags.WATER);
            case "climbing" -> player.onClimbable();
            case "riding" -> player.isPassenger();
            case "flying" -> player.getAbilities().flying;
            case "gliding" -> player.isFallFlying();
            case "burning" -> player.isOnFire();
            // hungry means a food level of 6 or less. low_health means 30 percent of max health or
            // less, with max health floored at 1.
            case "hungry" -> player.getFoodData().getFoodLevel() <= 6;
            case "low_health", "low_life" -> player.getHealth() / Math.max(1.0f, player.getMaxHealth()) <= 0.3f;
            // block_above tests the block two above the player's block position; block_below tests
            // the one directly under it. Both use blocksMotion, so only blocks that stop movement
            // count.
            case "under_block", "block_above" -> client.level.getBlockState(player.blockPosition().above(2)).blocksMotion();
            case "on_block", "block_below" -> client.level.getBlockState(player.blockPosition().below()).blocksMotion();
            case "raining" -> client.level.isRaining();
            case "thundering" -> client.level.isThundering();
            // Day is the first half of each 24000-tick cycle, ticks 0 to 11999, and night is 12000
            // to 23999.
            case "day" -> client.level.getOverworldClockTime() % 24_000L < 12_000L;
            case "night" -> client.level.getOverworldClockTime() % 24_000L >= 12_000L;
            default -> false;
        };
    }

    /**
     * Projects horizontal motion onto the player's yaw; at yaw 0, forward equals motion.z and
     * right equals -motion.x. Total horizontal speed of 0.02 blocks per tick or less gives false
     * for every direction. Example: yaw 0 and motion (0.1, 0, 0) give forward 0 and right -0.1, so
     * only "left" matches.
     */
    private static boolean matchesDirection(String raw, Minecraft client) {
        if (raw == null || client.player == null) {
            return false;
        }
        Vec3 motion = client.player.getDeltaMovement();
        double yaw = Math.toRadians(client.player.getYRot());
        double forward = motion.z * Math.cos(yaw) - motion.x * Math.sin(yaw);
        double right = -motion.x * Math.cos(yaw) - motion.z * Math.sin(yaw);
        if (forward * forward + right * right <= 0.0004) {
            return false;
        }
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            // Forward and backward win ties against sideways motion, because they use >= while
            // left and right need a strictly larger component. Each direction also needs more than
            // 0.02 along its own axis.
            case "forward" -> forward > 0.02 && Math.abs(forward) >= Math.abs(right);
            case "backward", "back" -> forward < -0.02 && Math.abs(forward) >= Math.abs(right);
            case "left" -> right < -0.02 && Math.abs(right) > Math.abs(forward);
            case "right" -> right > 0.02 && Math.abs(right) > Math.abs(forward);
            default -> false;
        };
    }

    /**
     * Unlike resolveSingleName, an explicit animation name beats any matching variation here; the
     * variation is consulted only when animation is blank.
     */
    static String resolveInteractionName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.animation != null && !entry.animation.isBlank()) {
            return entry.animation.trim();
        }
        return CustomAnimationResolver.resolveSingleName(entry);
    }

    /**
     * Uses its own start key first, then the shared single-name resolution; resolveLoopingName and
     * resolveEndName follow the same pattern with their own keys.
     */
    static String resolveStartName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.start != null && !entry.start.isBlank()) {
            return entry.start.trim();
        }
        return CustomAnimationResolver.resolveSingleName(entry);
    }

    static String resolveLoopingName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.looping != null && !entry.looping.isBlank()) {
            return entry.looping.trim();
        }
        // keep_looping is still accepted as a fallback name
        if (entry.keep_looping != null && !entry.keep_looping.isBlank()) {
            return entry.keep_looping.trim();
        }
        return CustomAnimationResolver.resolveSingleName(entry);
    }

    static String resolveEndName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.end != null && !entry.end.isBlank()) {
            return entry.end.trim();
        }
        return CustomAnimationResolver.resolveSingleName(entry);
    }

    /**
     * Compares the trimmed type ignoring case but without normalizeType, so "Interaction" passes
     * and "inter_action" does not.
     */
    static boolean isInteractionEntry(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && entry.type != null && "interaction".equalsIgnoreCase(entry.type.trim());
    }

    /**
     * Has no fallback: an entry without critical_hit gives null rather than the entry's general
     * name.
     */
    static String resolveCriticalName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.critical_hit != null && !entry.critical_hit.isBlank()) {
            return entry.critical_hit.trim();
        }
        return null;
    }

    /**
     * A null entry resets the loop speed parameters, so values from a previous entry are not left
     * in place for a clip without one.
     */
    static void applyLoopSpeed(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            PunchyAnimationManager.POSE_HANDLER.resetLoopSpeedParams();
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setLoopSpeedParams(entry.loop_speed_max, entry.loop_speed_ramp);
    }

    /**
     * This flag and the three below are true only for an explicit Boolean.TRUE; null or false in
     * the config leaves the default behaviour.
     */
    static boolean shouldStopImmediately(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.stop_immediate);
    }

    static boolean shouldSkipBlendIn(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
    }

    static boolean shouldSkipBlendOut(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_out);
    }

    static boolean shouldSkipHandEquip(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_hand_equip);
    }

    /**
     * True when the pose handler is neither playing nor blending out, so no pose is in progress to
     * blend from.
     */
    static boolean shouldSkipBlendInOnIdlePose() {
        return !PunchyAnimationManager.POSE_HANDLER.isPlaying() && !PunchyAnimationManager.POSE_HANDLER.isBlendOutActive();
    }

    /**
     * The entry flag alone is enough. Otherwise the clip must carry either effect, or the
     * walk-on-water auto case must hold. A null clip with no entry flag gives false even while
     * walking on water.
     */
    static boolean shouldBlendFromCurrentOrigin(PunchyTuningConfig.CustomAnimationEntry entry, AnimationClip clip) {
        if (entry != null && Boolean.TRUE.equals(entry.blend_from_current_origin)) {
            return true;
        }
        return clip != null && (clip.hasEffectAny(CustomAnimationResolver.EFFECT_BLEND_FROM_CURRENT_ORIGIN)
            || clip.hasEffectAny(CustomAnimationResolver.EFFECT_REBASE_BLEND_IN)
            || CustomAnimationResolver.shouldAutoBlendFromWalkOnWater());
    }

    /**
     * Gives false while walk-on-water render locomotion is active. Otherwise it is true only when
     * the walk_on_water_v2 type is active and the pose handler has a current clip that is playing
     * or blending out.
     */
    static boolean shouldAutoBlendFromWalkOnWater() {
        if (PunchyClient.getWalkOnWaterStateMachine().isRenderLocomotionActive()) {
            return false;
        }
        return ItemAnimationManager.isTypeActive("walk_on_water_v2")
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null
            && (PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive());
    }

    /**
     * Starts the clip on the shared pose handler in one of three ways: rebased from the current
     * pose when shouldBlendFromCurrentOrigin holds, directly when skipBlendIn is set, or with a
     * 0.15-second smooth real-time blend-in and possibly an off-arm entrance. A null clip does
     * nothing.
     */
    static void playConfiguredClip(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame) {
        if (clip == null) {
            return;
        }
        if (CustomAnimationResolver.shouldBlendFromCurrentOrigin(entry, clip)) {
            // The start time is the earliest non-neutral keyframe, so the rebased clip skips ahead
            // to where it first leaves the neutral pose.
            float startTimeSeconds = CustomAnimationResolver.resolveBlendFromCurrentOriginStartTime(clip);
            if (CustomAnimationResolver.shouldAutoBlendFromWalkOnWater()) {
                // This is set before the play call, the same order the blend-in setters follow on
                // the other path.
                PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(WALK_ON_WATER_ACTION_REBASE_SPEED);
            }
            PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, holdOnLastFrame, startTimeSeconds);
            // This path returns before the blend-out step at the end, so neither skip_blend_out
            // nor the 0.25-second blend-out is applied to rebased clips here.
            return;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (skipBlendIn) {
            handler.play(clip, speedMultiplier, true, holdOnLastFrame);
        } else {
            // Blend-in duration, easing and real-time mode are set just before the play call, and
            // only on this path.
            handler.setBlendInDurationNext(0.15f);
            handler.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
            handler.setBlendInRealTimeNext();
            HumanoidArm entranceArm = null;
            Minecraft mc = Minecraft.getInstance();
            // The off arm gets an entrance only for a dual-handed clip with an empty off hand,
            // outside an off-hand equip transition, and not while flying, gliding or riding;
            // otherwise entranceArm stays null.
            if (mc != null && mc.player != null
                && mc.player.getOffhandItem().isEmpty()
                && PunchyAnimationManager.isDualHandedActive(mc, clip, 0.0f)
                && !HandEquipStateMachine.isOffhandEquipTransitionActive()
                && !mc.player.getAbilities().flying
                && !mc.player.isFallFlying()
                && !mc.player.isPassenger()) {
                HumanoidArm offArm = mc.player.getMainArm().getOpposite();
                // Only let the off arm enter when no other arm pose is driving it.
                if (!handler.isArmPoseActive(offArm, 1.0f)
                    && !PunchyAnimationManager.SWIM_HANDLER.isArmPoseActive(offArm, 1.0f)) {
                    entranceArm = offArm;
                }
            }
            handler.playVariationAtTimeWithArmEntrance(clip, speedMultiplier, holdOnLastFrame, 0.0f, 0.0f, false, entranceArm);
        }
        // Runs after either non-rebased play call. An entry with skip_blend_out leaves the
        // blend-out setting untouched.
        if (!CustomAnimationResolver.shouldSkipBlendOut(entry)) {
            handler.setSmoothBlendOutOnFinish(0.25f);
        }
    }

    /**
     * First tries the entry's resolved name. If a variation's name found no clip, it tries the
     * entry's base name, then the per-type fallback clip. The preferred mix option starts from the
     * type setting, is replaced by the entry's own mix_pack_option, and is derived from the entry
     * only if still blank. A null or blank type gives an empty lookup.
     */
    static CustomAnimationResolver.ClipLookup resolveNamedOrTypeFallback(ItemStack stack, String type, PunchyTuningConfig.CustomAnimationEntry entry, Minecraft client, InteractionHand hand) {
        if (type == null || type.isBlank()) {
            return new CustomAnimationResolver.ClipLookup(null, entry, null, false);
        }
        boolean globalHandEquipType = CustomAnimationResolver.isGlobalHandEquipType(type);
        String preferred = PunchyTuningConfig.getMixPreferredOptionForType(stack, type);
        if (globalHandEquipType && (preferred == null || preferred.isBlank())) {
            preferred = PunchyTuningConfig.getGlobalMixPriorityOptionId();
        }
        if (globalHandEquipType) {
            PunchyTuningConfig.CustomAnimationEntry globalEntry = entry;
            String explicitName = CustomAnimationResolver.resolveSingleName(globalEntry);
            if (explicitName != null && !explicitName.isBlank()) {
                PunchyAnimationManager.ClipResolution resolution = PunchyAnimationManager.resolveNamedClipWithSource(explicitName, client, hand, preferred);
                if (resolution != null && resolution.clip() != null && CustomAnimationResolver.optionMatchesPreferred(resolution.optionId(), preferred)) {
                    return new CustomAnimationResolver.ClipLookup(resolution.clip(), globalEntry, explicitName, false);
                }
            }
            PunchyAnimationManager.ClipResolution fallback = PunchyAnimationManager.resolveTypeFallbackClipWithSource(type, client, hand, preferred);
            if (fallback != null && fallback.clip() != null) {
                return new CustomAnimationResolver.ClipLookup(fallback.clip(), null, fallback.clip().getName(), true);
            }
            return new CustomAnimationResolver.ClipLookup(null, null, explicitName, false);
        }
        PunchyTuningConfig.CustomAnimationEntry effectiveEntry = entry;
        // An entry tied to a different mix-compat option is dropped. Example: if preferred is "x"
        // and the entry's option "y" is a mix-compat option, the entry becomes null, no name
        // resolves, and the type fallback is searched with "x". If "y" is not mix-compat, the
        // entry stays and "y" becomes the preferred option below.
        if (effectiveEntry != null && preferred != null && !preferred.isBlank()) {
            String entryOption = effectiveEntry.mix_pack_option;
            if (entryOption != null && !entryOption.isBlank()) {
                String normalizedEntryOption = entryOption.trim().toLowerCase(Locale.ROOT);
                String normalizedPreferred = preferred.trim().toLowerCase(Locale.ROOT);
                if (!normalizedPreferred.equals(normalizedEntryOption) && PunchyTuningConfig.isMixCompatOption(normalizedEntryOption)) {
                    effectiveEntry = null;
                }
            }
        }
        if (effectiveEntry != null) {
            String entryOption = effectiveEntry.mix_pack_option;
            if (entryOption != null && !entryOption.isBlank()) {
                preferred = entryOption.trim().toLowerCase(Locale.ROOT);
            }
        }
        if (preferred == null || preferred.isBlank()) {
            preferred = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, effectiveEntry);
        }
        String resolvedName = CustomAnimationResolver.resolveSingleName(effectiveEntry);
        AnimationClip clip = null;
        if (resolvedName != null && !resolvedName.isBlank()) {
            clip = PunchyAnimationManager.resolveNamedClip(resolvedName, client, hand, preferred);
        }
        // If the selected variation's name found no clip, the entry's base name is retried.
        // resolvedName changes only if that retry succeeds, so a failed lookup still reports the
        // variation name.
        if (clip == null && effectiveEntry != null && CustomAnimationResolver.selectVariation(effectiveEntry, client) != null) {
            String baseName = CustomAnimationResolver.resolveBaseName(effectiveEntry);
            if (baseName != null && !baseName.equals(resolvedName)) {
                clip = PunchyAnimationManager.resolveNamedClip(baseName, client, hand, preferred);
                if (clip != null) {
                    resolvedName = baseName;
                }
            }
        }
        if (clip != null) {
            return new CustomAnimationResolver.ClipLookup(clip, effectiveEntry, resolvedName, false);
        }
        // The fallback result reports the clip's own name and sets usedTypeFallback, and the
        // effective entry stays in the lookup.
        PunchyAnimationManager.ClipResolution resolution = PunchyAnimationManager.resolveTypeFallbackClipWithSource(type, client, hand, preferred);
        if (resolution != null && resolution.clip() != null) {
            return new CustomAnimationResolver.ClipLookup(resolution.clip(), effectiveEntry, resolution.clip().getName(), true);
        }
        // No source gave a clip; resolvedName holds the name that was tried, which may be null.
        return new CustomAnimationResolver.ClipLookup(null, effectiveEntry, resolvedName, false);
    }

    /**
     * Uses the most specific matching entry, defaults included. With no entry, no name resolves,
     * so the lookup goes straight to the type fallback using the type's preferred option.
     */
    static CustomAnimationResolver.ClipLookup resolveNamedOrTypeFallback(ItemStack stack, String type, Minecraft client, InteractionHand hand) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
        return CustomAnimationResolver.resolveNamedOrTypeFallback(stack, type, entry, client, hand);
    }

    /**
     * Acts only when skip_blend_out is set; otherwise the handler's next blend-out duration is
     * left as it is.
     */
    static void applySkipBlendOut(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (CustomAnimationResolver.shouldSkipBlendOut(entry)) {
            PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
        }
    }

    /**
     * For each track, takes the first keyframe in iteration order that has a time above zero and
     * is not neutral, then returns the smallest such time clamped to the clip length. Example:
     * track A has non-neutral keys at 0.0 and 0.4, and track B has a neutral key at 0.1 and a
     * non-neutral one at 0.25, so the result is 0.25. With no qualifying key the result is 0.
     */
    private static float resolveBlendFromCurrentOriginStartTime(AnimationClip clip) {
        if (clip == null) {
            return 0f;
        }
        float earliest = Float.POSITIVE_INFINITY;
        for (BoneTrack track : clip.getTracks().values()) {
            if (track == null) {
                continue;
            }
            // First non-neutral keyframe after time zero in each track
            for (Keyframe keyframe : track.getKeyframes()) {
                if (keyframe == null) {
                    continue;
                }
                float timeStamp = keyframe.timeStamp();
                if (timeStamp <= 0f || CustomAnimationResolver.isNeutralKeyframe(keyframe)) {
                    continue;
                }
                earliest = Math.min(earliest, timeStamp);
                // Only the first qualifying keyframe of each track counts; the remaining keys in
                // that track are not examined.
                break;
            }
        }
        if (!Float.isFinite(earliest)) {
            return 0f;
        }
        return Math.max(0f, Math.min(earliest, clip.getLength()));
    }

    /**
     * Neutral means zero position and rotation and unit scale, each within 0.0001; a null
     * component counts as neutral.
     */
    private static boolean isNeutralKeyframe(Keyframe keyframe) {
        return CustomAnimationResolver.isZeroVector(keyframe.position())
            && CustomAnimationResolver.isZeroVector(keyframe.rotationEuler())
            && CustomAnimationResolver.isIdentityScale(keyframe.scale());
    }

    /**
     * && binds tighter than ||, so this reads as null, or all three components within 0.0001 of
     * zero.
     */
    private static boolean isZeroVector(Vector3f vector) {
        return vector == null
            || Math.abs(vector.x) < 0.0001f
            && Math.abs(vector.y) < 0.0001f
            && Math.abs(vector.z) < 0.0001f;
    }

    private static boolean isIdentityScale(Vector3f vector) {
        return vector == null
            || Math.abs(vector.x - 1f) < 0.0001f
            && Math.abs(vector.y - 1f) < 0.0001f
            && Math.abs(vector.z - 1f) < 0.0001f;
    }

    /**
     * Trims the value and adds it only when something is left, so null, empty and whitespace-only
     * names are dropped.
     */
    private static void addIfPresent(List<String> names, String value) {
        if (value == null) {
            return;
        }
        String trimmed = value.trim();
        if (!trimmed.isEmpty()) {
            names.add(trimmed);
        }
    }

    /**
     * Lower-cases the type, removes underscores, dashes and spaces, then folds "miningv2" into
     * "mining". Example: "Mining_V2" becomes "miningv2" and then "mining". A null type gives an
     * empty string.
     */
    public static String normalizeType(String type) {
        if (type == null) {
            return "";
        }
        String normalized = type.trim().toLowerCase(Locale.ROOT)
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "");
        if ("miningv2".equals(normalized) || "mining".equals(normalized)) {
            return "mining";
        }
        return normalized;
    }

    private static boolean isGlobalHandEquipType(String type) {
        return false;
    }

    /**
     * Both options must be non-blank and equal, ignoring case and surrounding spaces.
     */
    private static boolean optionMatchesPreferred(String resolvedOption, String preferredOption) {
        if (resolvedOption == null || resolvedOption.isBlank() || preferredOption == null || preferredOption.isBlank()) {
            return false;
        }
        return resolvedOption.trim().equalsIgnoreCase(preferredOption.trim());
    }

    /**
     * With no block list, only the blockState selector is checked. With a list, the targeted
     * block's full id must equal one parsed entry, and the selector must then match too; a null
     * state fails. Entries here are compared only as plain ids.
     */
    private static boolean matchesInteractionBlocks(List<String> blocks, BlockState state, JsonObject requiredState) {
        if (blocks == null || blocks.isEmpty()) {
            // Optional blockState-only selectors are allowed for interaction overrides.
            return CustomAnimationResolver.matchesBlockState(state, requiredState);
        }
        if (state == null) {
            return false;
        }
        var blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (blockId == null) {
            return false;
        }
        String current = blockId.toString();
        for (String entry : blocks) {
            if (entry == null) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            Identifier parsed = Identifier.tryParse(trimmed);
            if (parsed != null && current.equals(parsed.toString())) {
                return CustomAnimationResolver.matchesBlockState(state, requiredState);
            }
        }
        return false;
    }

    /**
     * Every key must name an existing property, matched ignoring case, whose printed value equals
     * the desired primitive ignoring case. An unknown property or a non-primitive value fails the
     * match. Blank keys are skipped, and an empty selector matches any state. Example: {"facing":
     * "North"} matches a state whose facing prints as "north".
     */
    private static boolean matchesBlockState(BlockState state, JsonObject required) {
        if (required == null || required.isEmpty()) {
            return true;
        }
        if (state == null) {
            return false;
        }
        for (Map.Entry<String, JsonElement> entry : required.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) {
                continue;
            }
            Property<?> property = CustomAnimationResolver.findProperty(state, key.trim());
            if (property == null) {
                return false;
            }
            JsonElement desiredElement = entry.getValue();
            if (desiredElement == null || !desiredElement.isJsonPrimitive()) {
                return false;
            }
            String desired = desiredElement.getAsString();
            if (desired == null) {
                return false;
            }
            String actual = String.valueOf(state.getValue(property));
            if (!desired.trim().equalsIgnoreCase(actual)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear search over the state's properties by name, ignoring case; returns null when no
     * property has that name.
     */
    private static Property<?> findProperty(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    /**
     * A non-empty items list adds 100 and each set world trigger adds 1, so an item-specific entry
     * outranks any entry with only world triggers. The six triggers add at most 6, for a top score
     * of 106. Variation fields play no part.
     */
    private static int triggerSpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return 0;
        }
        int score = 0;
        if (entry.items != null && !entry.items.isEmpty()) {
            score += 100;
        }
        if (entry.in_water != null) {
            score += 1;
        }
        if (entry.inside_water != null) {
            score += 1;
        }
        if (entry.block_detection != null) {
            score += 1;
        }
        if (entry.weather_detection != null) {
            score += 1;
        }
        if (entry.time_detection != null) {
            score += 1;
        }
        if (entry.biome_detection != null) {
            score += 1;
        }
        return score;
    }

    private static int entrySpecificityScore(PunchyTuningConfig.CustomAnimationEntry entry) {
        return CustomAnimationResolver.triggerSpecificityScore(entry);
    }

    /**
     * An entry with no world triggers matches without reading the client. Otherwise every set
     * trigger must hold, and a missing player or level fails the entry.
     */
    private static boolean matchesWorldTriggers(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return false;
        }
        if (entry.in_water == null
            && entry.inside_water == null
            && entry.block_detection == null
            && entry.weather_detection == null
            && entry.time_detection == null
            && entry.biome_detection == null) {
            return true;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return false;
        }
        LocalPlayer player = client.player;
        Level level = client.level;
        if (level == null) {
            return false;
        }
        if (entry.in_water != null) {
            boolean inWater = CustomAnimationResolver.isInWaterContact(level, player);
            if (entry.in_water.booleanValue() != inWater) {
                return false;
            }
        }
        if (entry.inside_water != null) {
            boolean inside = player.isEyeInFluid(FluidTags.WATER);
            if (entry.inside_water.booleanValue() != inside) {
                return false;
            }
        }
        if (entry.weather_detection != null && !CustomAnimationResolver.matchesWeather(entry.weather_detection, level)) {
            return false;
        }
        if (entry.time_detection != null && !CustomAnimationResolver.matchesTime(entry.time_detection, level)) {
            return false;
        }
        if (entry.block_detection != null && !CustomAnimationResolver.matchesBlock(entry.block_detection, level, player.blockPosition())) {
            return false;
        }
        return entry.biome_detection == null || CustomAnimationResolver.matchesBiome(entry.biome_detection, level, player.blockPosition());
    }

    /**
     * Tries the player's own water checks first, then samples 27 points: heights 0.05, 0.6 and 1.1
     * above the feet, each at the centre and 0.3 to either side on x and z. Water at any of them
     * counts as contact, so water beside the body, not only at the player's position, can match.
     */
    private static boolean isInWaterContact(Level level, Player player) {
        if (level == null || player == null) {
            return false;
        }
        if (player.isInWater() || player.isEyeInFluid(FluidTags.WATER)) {
            return true;
        }
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        double[] ys = new double[]{y + 0.05, y + 0.6, y + 1.1};
        double[] xs = new double[]{x, x - 0.3, x + 0.3};
        double[] zs = new double[]{z, z - 0.3, z + 0.3};
        for (double sy : ys) {
            for (double sx : xs) {
                for (double sz : zs) {
                    if (level.getFluidState(BlockPos.containing(sx, sy, sz)).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * When set, raining and thundering must equal the level's state. clear, when set, decides the
     * result after those checks and is satisfied only with no rain and no thunder. A null config
     * or level matches.
     */
    private static boolean matchesWeather(PunchyTuningConfig.WeatherDetection weather, Level level) {
        if (weather == null || level == null) {
            return true;
        }
        boolean raining = level.isRaining();
        boolean thundering = level.isThundering();
        if (weather.raining != null && weather.raining.booleanValue() != raining) {
            return false;
        }
        if (weather.thundering != null && weather.thundering.booleanValue() != thundering) {
            return false;
        }
        if (weather.clear != null) {
            boolean clear = !raining && !thundering;
            return weather.clear.booleanValue() == clear;
        }
        return true;
    }

    /**
     * range, when it holds two values, overrides min and max; a negative or missing bound is open.
     * Clock time is taken modulo 24000. With min above max the window wraps around the end of the
     * cycle: min 13000 and max 1000 match 23000 and 500 but not 6000. With both bounds open, every
     * time matches.
     */
    private static boolean matchesTime(PunchyTuningConfig.TimeDetection time, Level level) {
        if (time == null || level == null) {
            return true;
        }
        int min = time.min != null ? time.min : -1;
        int max = time.max != null ? time.max : -1;
        if (time.range != null && time.range.size() >= 2) {
            min = time.range.get(0);
            max = time.range.get(1);
        }
        if (min < 0 && max < 0) {
            return true;
        }
        int dayTime = (int)(level.getOverworldClockTime() % 24_000L);
        if (min < 0) {
            return dayTime <= max;
        }
        if (max < 0) {
            return dayTime >= min;
        }
        if (min <= max) {
            return dayTime >= min && dayTime <= max;
        }
        return dayTime >= min || dayTime <= max;
    }

    /**
     * Checks blocks around the player's block position, shifted by the offsets. Radius 0 tests
     * only that one position. Radius r scans a (2r+1)^3 cube, so radius 1 tests 27 positions and
     * radius 2 tests 125, returning on the first match. A negative radius counts as 0, and no
     * targets means a match.
     */
    private static boolean matchesBlock(PunchyTuningConfig.BlockDetection block, Level level, BlockPos origin) {
        if (block == null || level == null || origin == null) {
            return true;
        }
        List<String> targets = block.blocks;
        // blocks takes precedence; the single block is used only when the list is missing or
        // empty.
        if ((targets == null || targets.isEmpty()) && block.block != null) {
            targets = List.of(block.block);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }
        int radius = block.radius != null ? Math.max(0, block.radius) : 0;
        int offX = block.offsetX != null ? block.offsetX : 0;
        int offY = block.offsetY != null ? block.offsetY : 0;
        int offZ = block.offsetZ != null ? block.offsetZ : 0;
        BlockPos center = origin.offset(offX, offY, offZ);
        if (radius == 0) {
            return CustomAnimationResolver.matchesBlockList(level.getBlockState(center), targets);
        }
        // One mutable cursor is reused for every sampled position instead of building a new
        // BlockPos each time.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; ++dx) {
            for (int dy = -radius; dy <= radius; ++dy) {
                for (int dz = -radius; dz <= radius; ++dz) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (CustomAnimationResolver.matchesBlockList(level.getBlockState(cursor), targets)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs the same cube scan as matchesBlock but tests the biome at each position; biomes takes
     * precedence over the single biome, and empty targets match.
     */
    private static boolean matchesBiome(PunchyTuningConfig.BiomeDetection biome, Level level, BlockPos origin) {
        if (biome == null || level == null || origin == null) {
            return true;
        }
        List<String> targets = biome.biomes;
        if ((targets == null || targets.isEmpty()) && biome.biome != null) {
            targets = List.of(biome.biome);
        }
        if (targets == null || targets.isEmpty()) {
            return true;
        }
        int radius = biome.radius != null ? Math.max(0, biome.radius) : 0;
        int offX = biome.offsetX != null ? biome.offsetX : 0;
        int offY = biome.offsetY != null ? biome.offsetY : 0;
        int offZ = biome.offsetZ != null ? biome.offsetZ : 0;
        BlockPos center = origin.offset(offX, offY, offZ);
        if (radius == 0) {
            return CustomAnimationResolver.matchesBiomeList(level, center, targets);
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; ++dx) {
            for (int dy = -radius; dy <= radius; ++dy) {
                for (int dz = -radius; dz <= radius; ++dz) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (CustomAnimationResolver.matchesBiomeList(level, cursor, targets)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Entries starting with "#" are biome tags tested on the holder; the rest are biome ids
     * compared by resource key. Blank or unparsable entries are skipped, and the first hit returns
     * true.
     */
    private static boolean matchesBiomeList(Level level, BlockPos pos, List<String> targets) {
        if (level == null || pos == null || targets == null || targets.isEmpty()) {
            return false;
        }
        Holder<Biome> holder = level.getBiome(pos);
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId == null) {
                    continue;
                }
                TagKey<Biome> tag = TagKey.create(Registries.BIOME, tagId);
                if (holder.is(tag)) {
                    return true;
                }
            } else {
                Identifier parsed = Identifier.tryParse(trimmed);
                if (parsed == null) {
                    continue;
                }
                ResourceKey<Biome> key = ResourceKey.create(Registries.BIOME, parsed);
                if (holder.is(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same "#"-tag-or-id scheme for blocks. If the id lookup gives null, tags can still
     * match while plain ids cannot.
     */
    private static boolean matchesBlockList(BlockState state, List<String> targets) {
        if (state == null || targets == null || targets.isEmpty()) {
            return false;
        }
        var id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String current = id == null ? null : id.toString();
        for (String entry : targets) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId == null) {
                    continue;
                }
                TagKey<Block> tag = TagKey.create(Registries.BLOCK, tagId);
                if (state.is(tag)) {
                    return true;
                }
            } else {
                Identifier parsed = Identifier.tryParse(trimmed);
                if (parsed == null) {
                    continue;
                }
                if (current != null && current.equals(parsed.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same scheme for items. An empty stack or list returns false, which is why
     * findEntries calls this only for non-empty item lists.
     */
    public static boolean matchesItemList(ItemStack stack, List<String> items) {
        if (stack == null || stack.isEmpty() || items == null || items.isEmpty()) {
            return false;
        }
        Identifier itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (itemId == null) {
            return false;
        }
        String current = itemId.toString();
        for (String entry : items) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String trimmed = entry.trim();
            if (trimmed.startsWith("#")) {
                Identifier tagId = Identifier.tryParse(trimmed.substring(1));
                if (tagId == null) {
                    continue;
                }
                TagKey<Item> tag = TagKey.create(Registries.ITEM, tagId);
                if (stack.is(tag)) {
                    return true;
                }
            } else {
                Identifier parsed = Identifier.tryParse(trimmed);
                if (parsed == null) {
                    continue;
                }
                if (current.equals(parsed.toString())) {
                    return true;
                }
            }
        }
        return false;
    }
}
