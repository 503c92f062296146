/*
 * Reads Bedrock-style animation JSON through the game's resource manager and turns each named
 * animation into an AnimationClip with bone tracks, effects, timeline effects and sound effects.
 * loadAllWithPackVariants finds JSON files under two namespace/path roots, expands each id into
 * its resource stack, orders the entries by the client's selected pack order, then parses them and
 * groups clips by name and pack option id. loadAll reduces that grouping to one clip per name, and
 * load reads one named clip from the top resource of a single file. Per bone, the rotation,
 * position and scale keys are merged by time into keyframes, with axes remapped and string
 * components compiled as expressions. A bad file or a bad animation is logged and skipped, so the
 * remaining clips still load.
 */
package punchy.client.animation.io;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.slf4j.Logger;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.AnimationExpression;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.animation.data.VectorExpression;

/**
 * PunchyAnimationLoader
 *
 * Loads Bedrock .animation.json files from Minecraft resource packs.
 * Uses GSON for parsing.
 *
 * EXPECTED FORMAT (Bedrock .animation.json):
 * {
 *   "format_version": "1.8.0",
 *   "animations": {
 *     "animation.player.m_swing_horizontal": {
 *       "loop": false,
 *       "animation_length": 0.3,
 *       "bones": {
 *         "m_swing": {
 *           "rotation": {
 *             "0.0":  [x, y, z],
 *             "0.15": [x, y, z],
 *             "0.3":  [x, y, z]
 *           },
 *           "position": { ... },
 *           "scale":    { "0.0": 1.0 }
 *         }
 *       }
 *     }
 *   }
 * }
 */
public class PunchyAnimationLoader {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Option key under which loadAllWithPackVariants stores the highest-priority copy of every
     * clip; optionIdFromPackId also returns it for blank, "vanilla" and "mod_resources" pack ids.
     */
    public static final String DEFAULT_PACK_OPTION_ID = "punchy_default";
    /**
     * Option key for files under punchy:animations/, whichever pack supplies them, and for any
     * pack id that isPunchyBuiltInPackId recognizes.
     */
    private static final String BUILTIN_PACK_OPTION_ID = "pack:punchy:punchy";
    private static final List<Identifier> INTERNAL_ANIMATION_IDS = List.of(
            Identifier.fromNamespaceAndPath("punchy", "animations/player_3_p.animation.json"),
            Identifier.fromNamespaceAndPath("minecraft", "punchy/animations/player.animation.json"));

    /**
     * Load a single animation from a resource pack.
     *
     * @param rm        ResourceManager
     * @param resLoc    location of the file (e.g.
     *                  minecraft:punchy/animations/player.animation.json)
     * @param animName  animation name within the JSON
     *                  (e.g. animation.player.m_swing_horizontal)
     * @return AnimationClip or null if not found
     */
    public static AnimationClip load(ResourceManager rm, Identifier resLoc, String animName) {
        // Missing arguments and blank names return null, the same result as a missing file or a
        // missing clip.
        if (rm == null || resLoc == null || animName == null || animName.isBlank())
            return null;

        try {
            // getResourceOrThrow yields only the one resource that wins for this id, so variants
            // from lower packs are never consulted here. Any failure, such as an absent resource,
            // ends in the null return below.
            Resource resource = rm.getResourceOrThrow(resLoc);
            Map<String, AnimationClip> clips = readClipsFromResource(resource);
            // The lookup is trimmed, but readClips stores clip names exactly as they appear in the
            // JSON keys.
            return clips.get(animName.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Load all animations, picking the default pack variant of each clip.
     */
    public static Map<String, AnimationClip> loadAll(ResourceManager rm) {
        Map<String, AnimationClip> selected = new HashMap<>();
        Map<String, LinkedHashMap<String, AnimationClip>> variants = loadAllWithPackVariants(rm);

        for (Map.Entry<String, LinkedHashMap<String, AnimationClip>> entry : variants.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            // loadAllWithPackVariants puts the default option first for every name it returns, so
            // this normally finds it. Otherwise the first variant in insertion order is used.
            AnimationClip clip = entry.getValue().get(DEFAULT_PACK_OPTION_ID);
            if (clip == null) {
                clip = entry.getValue().values().iterator().next();
            }
            if (clip != null) {
                selected.put(entry.getKey(), AnimationClip.copyOf(clip));
            }
        }
        return selected;
    }

    /**
     * Builds a map from trimmed clip name to pack option id to clip. Because the entries arrive
     * sorted from the highest pack priority down, the putIfAbsent calls below keep the first,
     * highest-priority clip for each name and option.
     */
    public static Map<String, LinkedHashMap<String, AnimationClip>> loadAllWithPackVariants(ResourceManager rm) {
        Map<String, LinkedHashMap<String, AnimationClip>> result = new HashMap<>();
        if (rm == null) {
            return result;
        }

        List<AnimationResourceEntry> entries = collectAnimationResourceEntries(rm);
        // Holds the overall winner for each clip name across all options; the second pass puts it
        // under the default option.
        Map<String, AnimationClip> selectedByPriority = new HashMap<>();
        for (AnimationResourceEntry entry : entries) {
            if (entry == null || entry.resource == null) {
                continue;
            }

            Map<String, AnimationClip> clips = readClipsFromResource(entry.resource);
            if (clips.isEmpty()) {
                continue;
            }
            // All clips in one file share the same option id, derived from the file's id or from
            // its source pack.
            String optionId = optionIdForAnimationEntry(entry);
            for (Map.Entry<String, AnimationClip> clipEntry : clips.entrySet()) {
                if (clipEntry == null || clipEntry.getKey() == null || clipEntry.getValue() == null) {
                    continue;
                }
                String clipName = clipEntry.getKey().trim();
                if (clipName.isBlank()) {
                    continue;
                }

                LinkedHashMap<String, AnimationClip> variants = result.computeIfAbsent(clipName, (ignored) -> new LinkedHashMap<>());
                variants.putIfAbsent(optionId, AnimationClip.copyOf(clipEntry.getValue()));
                selectedByPriority.putIfAbsent(clipName, AnimationClip.copyOf(clipEntry.getValue()));
            }
        }

        for (Map.Entry<String, AnimationClip> entry : selectedByPriority.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            LinkedHashMap<String, AnimationClip> variants = result.computeIfAbsent(entry.getKey(), (ignored) -> new LinkedHashMap<>());
            LinkedHashMap<String, AnimationClip> ordered = new LinkedHashMap<>();
            ordered.put(DEFAULT_PACK_OPTION_ID, AnimationClip.copyOf(entry.getValue()));
            for (Map.Entry<String, AnimationClip> variant : variants.entrySet()) {
                if (variant == null || variant.getKey() == null || variant.getValue() == null) {
                    continue;
                }
                ordered.putIfAbsent(variant.getKey(), AnimationClip.copyOf(variant.getValue()));
            }
            result.put(entry.getKey(), ordered);
        }
        return result;
    }

    /**
     * Files in the punchy namespace under animations/ always map to the built-in option, even when
     * a different pack overrides them. Other files map by their source pack id.
     */
    private static String optionIdForAnimationEntry(AnimationResourceEntry entry) {
        if (entry != null
                && entry.id != null
                && "punchy".equals(entry.id.getNamespace())
                && entry.id.getPath() != null
                && entry.id.getPath().startsWith("animations/")) {
            return BUILTIN_PACK_OPTION_ID;
        }
        return optionIdFromPackId(entry != null && entry.resource != null ? entry.resource.sourcePackId() : null);
    }

    /**
     * Produces one entry per (id, resource) pair, tagged with its pack priority, discovery index
     * and position within the id's stack, then sorts the entries so the highest-priority packs are
     * processed first.
     */
    private static List<AnimationResourceEntry> collectAnimationResourceEntries(ResourceManager rm) {
        Map<Identifier, Boolean> animationResources = discoverAnimationResourceIds(rm);
        if (animationResources.isEmpty()) {
            return Collections.emptyList();
        }

        Map<String, Integer> packPriorities = resolvePackPriorities();
        // Fallback priorities start one below the lowest selected-pack weight. Example: weights
        // {3,2,1} give 0, then -1, and so on; with no selected packs the first fallback is -1.
        // Because Java evaluates the getOrDefault argument before the lookup, the counter
        // decrements on every call, matched or not, so later resources always receive lower
        // fallback values.
        int nextFallbackPriority = packPriorities.values().stream().mapToInt(Integer::intValue).min().orElse(0) - 1;
        int discoveryOrder = 0;
        List<AnimationResourceEntry> entries = new ArrayList<>();
        for (Identifier id : animationResources.keySet()) {
            // Without a usable stack, only the top resource is taken, with stackOrder 0. If that
            // also fails the id is dropped, but discoveryOrder still advances so later ids keep
            // distinct indices.
            List<Resource> stack = tryGetResourceStack(rm, id);
            if (stack == null || stack.isEmpty()) {
                try {
                    Resource resource = rm.getResourceOrThrow(id);
                    int priority = packPriorities.getOrDefault(resource.sourcePackId(), nextFallbackPriority--);
                    entries.add(new AnimationResourceEntry(id, resource, priority, discoveryOrder, 0));
                } catch (Exception ignored) {
                }
                discoveryOrder++;
                continue;
            }

            int stackOrder = 0;
            // Walks the stack from its last element to its first, so the last element receives
            // stackOrder 0 and sorts ahead of earlier elements of the same id when priorities are
            // equal.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Resource resource = stack.get(i);
                if (resource == null) {
                    continue;
                }

                int priority = packPriorities.getOrDefault(resource.sourcePackId(), nextFallbackPriority--);
                entries.add(new AnimationResourceEntry(id, resource, priority, discoveryOrder, stackOrder++));
            }
            discoveryOrder++;
        }

        // reversed() is applied before the thenComparing calls, so only the pack priority is
        // descending. Ties are broken by ascending discovery order, then stack order, then the id
        // string.
        entries.sort(Comparator
                .comparingInt((AnimationResourceEntry entry) -> entry.packPriority).reversed()
                .thenComparingInt(entry -> entry.discoveryOrder)
                .thenComparingInt(entry -> entry.stackOrder)
                .thenComparing(entry -> entry.id.toString()));
        return entries;
    }

    /**
     * The LinkedHashMap keeps the discovery order, which later becomes the sort tie-breaker, and
     * putIfAbsent removes duplicate ids. The Boolean values only mark presence.
     */
    private static Map<Identifier, Boolean> discoverAnimationResourceIds(ResourceManager rm) {
        Map<Identifier, Boolean> result = new LinkedHashMap<>();
        if (rm == null) {
            return result;
        }

        // Two roots are scanned in this order: punchy:animations/ first, then
        // minecraft:punchy/animations/.
        collectAnimationResourceIds(rm, "animations", "punchy", "animations/", result);
        collectAnimationResourceIds(rm, "punchy/animations", "minecraft", "punchy/animations/", result);
        return result;
    }

    private static void collectAnimationResourceIds(ResourceManager rm, String searchPath, String namespace, String prefix,
                                                    Map<Identifier, Boolean> result) {
        // Any file ending in .json under the prefix is accepted, not only *.animation.json. The
        // namespace check limits each search root to its intended namespace.
        Map<Identifier, Resource> found = rm.listResources(searchPath, loc ->
                loc.getNamespace().equals(namespace)
                        && loc.getPath().startsWith(prefix)
                        && loc.getPath().endsWith(".json"));
        for (Identifier id : found.keySet()) {
            result.putIfAbsent(id, Boolean.TRUE);
        }
    }

    /**
     * Returns a copy of the stack, or null when the stack is empty or the call throws, so the
     * caller needs only one null/empty check to choose the single-resource path.
     */
    private static List<Resource> tryGetResourceStack(ResourceManager rm, Identifier id) {
        if (rm == null || id == null) {
            return null;
        }

        try {
            List<Resource> stack = rm.getResourceStack(id);
            if (stack == null || stack.isEmpty()) return null;
            return new ArrayList<>(stack);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Assigns weights from the list size down to 1 in list order. Example: [builtin, b, a] gives
     * builtin=3, b=2, a=1. A duplicate id keeps its first, higher weight but still uses up a
     * weight, because weight-- runs before putIfAbsent checks the key. Blank ids are skipped
     * without using one.
     */
    private static Map<String, Integer> resolvePackPriorities() {
        Map<String, Integer> priorities = new HashMap<>();
        List<String> selected = getSelectedResourcePackIdsHighToLow();
        int weight = selected.size();
        for (String packId : selected) {
            if (packId == null || packId.isBlank()) {
                continue;
            }
            priorities.putIfAbsent(packId, weight--);
        }
        return priorities;
    }

    /**
     * The repository's selected ids are reversed, so the list is treated as highest priority
     * first. An exception from the repository leaves the list empty, but the built-in pack can
     * still be added.
     */
    private static List<String> getSelectedResourcePackIdsHighToLow() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return List.of();

        List<String> result = new ArrayList<>();
        try {
            PackRepository repository = client.getResourcePackRepository();
            if (repository != null) {
                for (String packId : repository.getSelectedIds()) {
                    if (packId != null && !packId.isBlank()) {
                        result.add(packId);
                    }
                }
            }
        } catch (Exception ignored) {
            // Fallback below.
        }
        Collections.reverse(result);

        // The pack that supplies the compat tuning file is put at the front, giving it the highest
        // weight, unless it is already listed.
        String builtinPackId = resolveActiveBuiltInPackId(client);
        if (builtinPackId != null && !builtinPackId.isBlank() && !result.contains(builtinPackId)) {
            result.add(0, builtinPackId);
        }
        return result;
    }

    /**
     * Identifies the active built-in pack as the source of one specific JSON file. A missing file,
     * a blank pack id or any exception gives null.
     */
    private static String resolveActiveBuiltInPackId(Minecraft client) {
        if (client == null || client.getResourceManager() == null) {
            return null;
        }
        try {
            Identifier id = Identifier.fromNamespaceAndPath("minecraft", "punchy/compat/default_tuning.json");
            return client.getResourceManager().getResource(id)
                    .map(Resource::sourcePackId)
                    .filter(packId -> packId != null && !packId.isBlank())
                    .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A read or parse failure, including a root that is not a JSON object, is logged and yields an
     * empty map. One broken file therefore does not stop the others from loading.
     */
    private static Map<String, AnimationClip> readClipsFromResource(Resource resource) {
        Map<String, AnimationClip> clips = new HashMap<>();
        if (resource == null) {
            return clips;
        }

        try (InputStreamReader reader = new InputStreamReader(resource.open())) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return readClips(json, resource.sourcePackId());
        } catch (Exception exception) {
            LOGGER.warn("[Punchy] Could not read animations from pack {}", resource.sourcePackId(), exception);
            return clips;
        }
    }

    /**
     * Read multiple animations from a global JSON.
     */
    private static Map<String, AnimationClip> readClips(JsonObject json, String source) {
        // Gson returns null for a missing "animations" member. A member that is not an object
        // throws instead, and readClipsFromResource logs that failure for the whole file.
        Map<String, AnimationClip> clips = new HashMap<>();
        JsonObject animations = json.getAsJsonObject("animations");
        if (animations == null)
            return clips;

        // Non-object entries are skipped silently. Each animation is built in its own try block,
        // so one bad animation does not discard its siblings in the same file.
        for (Map.Entry<String, JsonElement> e : animations.entrySet()) {
            if (!e.getValue().isJsonObject())
                continue;
            try {
                AnimationClip clip = buildClip(e.getKey(), e.getValue().getAsJsonObject());
                if (clip != null)
                    clips.put(e.getKey(), clip);
            } catch (Exception exception) {
                LOGGER.warn("[Punchy] Could not load animation '{}' from '{}'", e.getKey(), source, exception);
            }
        }

        return clips;
    }

    /**
     * Build an AnimationClip from a "animation.name": { ... } block.
     */
    private static AnimationClip buildClip(String name, JsonObject animData) {
        // A missing animation_length gives 0. The two *Defined flags record whether the keys were
        // present, which separates an explicit 0 or false from an absent key.
        if (name == null || animData == null)
            return null;

        float length = animData.has("animation_length") ? animData.get("animation_length").getAsFloat() : 0.0f;
        LoopInfo loopInfo = parseLoopInfo(animData);

        AnimationClip clip = new AnimationClip(name, length, loopInfo.loop());
        clip.setHoldOnLastFrame(loopInfo.holdOnLastFrame());
        clip.setLengthDefined(animData.has("animation_length"));
        clip.setLoopDefined(animData.has("loop"));

        if (animData.has("bones")) {
            // Each bone value must be a JSON object. Otherwise getAsJsonObject throws, and
            // readClips logs the failure and drops the whole clip.
            JsonObject bonesObj = animData.getAsJsonObject("bones");
            for (String boneName : bonesObj.keySet()) {
                JsonObject boneData = bonesObj.getAsJsonObject(boneName);
                clip.addTrack(parseBoneTrack(boneName, boneData));
            }
        }

        // Effects and timeline effects are read after the tracks. An exception in either one also
        // discards the clip in readClips.
        parseEffects(clip, animData);
        parseTimelineEffects(clip, animData);
        return clip;
    }

    /**
     * Parse all channels of a bone
     * (rotation / position / scale).
     */
    private static BoneTrack parseBoneTrack(String boneName, JsonObject data) {
        // The TreeMap keyed by time merges rotation, position and scale keys that share a
        // timestamp into one builder and yields the keyframes in ascending time. A channel with no
        // key at a given time leaves its builder fields null, and those nulls are passed to
        // Keyframe. Channels are read in the order rotation, position, scale, so an interpolation
        // mode from a later channel at the same time overwrites an earlier one.
        BoneTrack track = new BoneTrack(boneName);

        TreeMap<Float, KeyframeBuilder> builders = new TreeMap<>();

        readChannel(data.get("rotation"), builders, PunchyAnimationLoader::readRotation);
        readChannel(data.get("position"), builders, (b, el) -> {
            ParsedVector raw = parseVector(el, 0f);
            // Each mapped argument names a 1-based source axis, with a minus sign for negation.
            // For raw [1,2,3]: the legacy form is (1,-3,-2), or (-1,-3,2) for bones whose name
            // contains "itemgrip"; the V2 form is (1,-2,3).
            ParsedVector legacy = shouldFlipGripZ(boneName) ? raw.mapped(-1, -3, 2) : raw.mapped(1, -3, -2);
            ParsedVector v2 = raw.mapped(1, -2, 3);
            b.position = legacy.value();
            b.positionExpression = legacy.expression();
            b.positionV2 = v2.value();
            b.positionExpressionV2 = v2.expression();
        });
        readChannel(data.get("scale"), builders, (b, el) -> {
            ParsedVector raw = parseVector(el, 1f);
            // Bone names containing "item", which includes every "itemgrip" bone, swap y and z:
            // [1,2,3] becomes (1,3,2). A missing or non-array value defaults to 1 on all axes.
            ParsedVector scale = shouldSwapScaleAxes(boneName) ? raw.mapped(1, 3, 2) : raw;
            b.scale = scale.value();
            b.scaleExpression = scale.expression();
        });

        for (Map.Entry<Float, KeyframeBuilder> e : builders.entrySet()) {
            KeyframeBuilder b = e.getValue();
            // Keyframes with no interpolation mode from any channel default to "linear".
            track.addKeyframe(new Keyframe(e.getKey(), b.position, b.rotationEuler, b.rotation, b.scale,
                    b.interpolation != null ? b.interpolation : "linear",
                    b.positionV2, b.rotationPreEulerV2, b.rotationPostEulerV2,
                    b.positionExpression, b.rotationExpression, b.scaleExpression,
                    b.positionExpressionV2, b.rotationPreExpressionV2, b.rotationPostExpressionV2));
        }

        return track;
    }

    /**
     * Read a channel that can be a constant vector or keys by timestamps.
     */
    private static void readChannel(JsonElement channel, TreeMap<Float, KeyframeBuilder> builders,
            BiConsumer<KeyframeBuilder, JsonElement> read) {
        // An array or a bare number is a constant and goes to a single key at time 0. In an
        // object, every key must parse as a float; Float.parseFloat throws on anything else, which
        // fails the clip. The interpolation mode is read from each key's own value.
        if (channel == null || channel.isJsonNull()) {
            return;
        }
        if (channel.isJsonArray() || (channel.isJsonPrimitive() && channel.getAsJsonPrimitive().isNumber())) {
            read.accept(getBuilder(builders, 0f), channel);
        } else if (channel.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : channel.getAsJsonObject().entrySet()) {
                KeyframeBuilder b = getBuilder(builders, Float.parseFloat(e.getKey()));
                read.accept(b, e.getValue());
                String interpolation = readInterpolation(e.getValue());
                if (interpolation != null) b.interpolation = interpolation;
            }
        }
    }

    /**
     * The legacy Euler angles use mapping (1,-3,2), so raw [10,20,30] becomes (10,-30,20). The
     * quaternion is built from these degrees converted to radians and passed to JOML's rotationZYX
     * as z, y, x. The V2 pre/post values stay unmapped: if only one of pre or post is given, the
     * other copies it; if neither is given, or the value is not an object, both use the raw
     * vector.
     */
    private static void readRotation(KeyframeBuilder b, JsonElement el) {
        ParsedVector raw = parseVector(el, 0f);
        ParsedVector legacy = raw.mapped(1, -3, 2);
        b.rotationEuler = legacy.value();
        b.rotationExpression = legacy.expression();
        Vector3f e = b.rotationEuler;
        b.rotation = new Quaternionf().rotationZYX(
                (float) Math.toRadians(e.z), (float) Math.toRadians(e.y), (float) Math.toRadians(e.x));

        JsonObject obj = el.isJsonObject() ? el.getAsJsonObject() : null;
        JsonElement pre = obj != null ? obj.get("pre") : null;
        JsonElement post = obj != null ? obj.get("post") : null;
        if (pre == null || pre.isJsonNull()) pre = post;
        if (post == null || post.isJsonNull()) post = pre;
        ParsedVector before = pre == null ? raw : parseVector(pre, 0f);
        ParsedVector after = post == null ? raw : parseVector(post, 0f);
        b.rotationPreEulerV2 = before.value();
        b.rotationPreExpressionV2 = before.expression();
        b.rotationPostEulerV2 = after.value();
        b.rotationPostExpressionV2 = after.expression();
    }

    /**
     * Boxed Float keys make equal times share one builder, so "0" and "0.0" merge.
     */
    private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
        return map.computeIfAbsent(time, k -> new KeyframeBuilder());
    }

    /**
     * A bare number is copied to all three axes. A null, a string, or an object without
     * post/vector/pre falls back to the given default on every axis (0 for rotation and position,
     * 1 for scale). An array must have exactly three elements.
     */
    private static ParsedVector parseVector(JsonElement el, float fallback) {
        JsonElement value = unwrapKeyframeElement(el);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
            return new ParsedVector(new Vector3f(value.getAsFloat()), null);
        }
        if (value == null || !value.isJsonArray()) {
            return new ParsedVector(new Vector3f(fallback), null);
        }
        if (value.getAsJsonArray().size() != 3) {
            throw new IllegalArgumentException("Expected three vector components");
        }

        Vector3f base = new Vector3f();
        AnimationExpression[] expressions = new AnimationExpression[3];
        for (int axis = 0; axis < 3; axis++) {
            JsonElement component = value.getAsJsonArray().get(axis);
            // A component that is not a numeric string fails getAsFloat with NumberFormatException
            // and is compiled as an expression instead. Its value evaluated at 0.0 becomes the
            // static base, so both a value and an expression are available afterwards.
            try {
                base.setComponent(axis, component.getAsFloat());
            } catch (NumberFormatException exception) {
                AnimationExpression expression = AnimationExpression.compile(component.getAsString());
                if (expression == null) {
                    throw new IllegalArgumentException("Invalid animation expression: " + component, exception);
                }
                expressions[axis] = expression;
                base.setComponent(axis, (float) expression.evaluate(0.0));
            }
        }
        VectorExpression expression = new VectorExpression(expressions[0], expressions[1], expressions[2]);
        // The expression is kept only when isPresent reports one, so purely numeric vectors carry
        // null.
        return new ParsedVector(base, expression.isPresent() ? expression : null);
    }

    private record ParsedVector(Vector3f value, VectorExpression expression) {
        /**
         * Output axis i takes source axis |arg|-1, multiplied by the argument's sign; a matching
         * expression is moved the same way and wrapped with negated when the sign is negative.
         * Example: (1,-3,2) on (a,b,c) gives (a,-c,b). When the expression is null, the result's
         * expression stays null.
         */
        ParsedVector mapped(int x, int y, int z) {
            int[] axes = {x, y, z};
            Vector3f mapped = new Vector3f();
            AnimationExpression[] source = expression == null
                    ? new AnimationExpression[3]
                    : new AnimationExpression[]{expression.x(), expression.y(), expression.z()};
            AnimationExpression[] result = new AnimationExpression[3];
            for (int i = 0; i < 3; i++) {
                int axis = Math.abs(axes[i]) - 1;
                mapped.setComponent(i, value.get(axis) * Math.signum(axes[i]));
                result[i] = axes[i] < 0 ? AnimationExpression.negated(source[axis]) : source[axis];
            }
            return new ParsedVector(mapped,
                    expression == null ? null : new VectorExpression(result[0], result[1], result[2]));
        }
    }

    /**
     * lerp_mode takes precedence over easing. The value is trimmed and lowercased, so "Catmullrom
     * " becomes "catmullrom".
     */
    private static String readInterpolation(JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject obj = el.getAsJsonObject();
        if (obj.has("lerp_mode")) {
            return obj.get("lerp_mode").getAsString().trim().toLowerCase(Locale.ROOT);
        }
        if (obj.has("easing")) {
            return obj.get("easing").getAsString().trim().toLowerCase(Locale.ROOT);
        }
        return null;
    }

    private static boolean shouldSwapScaleAxes(String boneName) {
        if (boneName == null) {
            return false;
        }

        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("item");
    }

    private static boolean shouldFlipGripZ(String boneName) {
        if (boneName == null) {
            return false;
        }

        String name = boneName.toLowerCase(Locale.ROOT);
        return name.contains("itemgrip");
    }

    /**
     * Prefers post, then vector, then pre. An object with none of these is returned unchanged, and
     * parseVector then treats it as a non-array and uses the fallback value.
     */
    private static JsonElement unwrapKeyframeElement(JsonElement el) {
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (!el.isJsonObject()) {
            return el;
        }

        JsonObject obj = el.getAsJsonObject();
        if (obj.has("post")) {
            return obj.get("post");
        }
        if (obj.has("vector")) {
            return obj.get("vector");
        }
        if (obj.has("pre")) {
            return obj.get("pre");
        }
        return el;
    }

    /**
     * Collects the fields of one keyframe time across all channels; any field left null means that
     * channel had no key at that time.
     */
    private static class KeyframeBuilder {
        Vector3f position, positionV2, rotationEuler;
        Quaternionf rotation;
        Vector3f scale;
        String interpolation;
        Vector3f rotationPreEulerV2, rotationPostEulerV2;
        VectorExpression positionExpression, rotationExpression, scaleExpression;
        VectorExpression positionExpressionV2, rotationPreExpressionV2, rotationPostExpressionV2;
    }

    /**
     * Read effects, events and sound effects from the JSON block for an animation
     *
     * Expected format:
     * "effects": {"sound": "effects/swing.ogg"},
     * "event": "sword_swing",
     * "sound_effects": {
     *   "0.15": {"effect": "attack.sweep"}
     * }
     */
    static void parseEffects(AnimationClip clip, JsonObject animData) {
        // All four keys feed the same addEffect list, in the order effects, effect, events, event.
        // Timed sound effects are read last.
        if (clip == null || animData == null) return;

        if (animData.has("effects")) {
            collectEffectStrings(clip, animData.get("effects"));
        }

        if (animData.has("effect")) {
            collectEffectStrings(clip, animData.get("effect"));
        }

        if (animData.has("events")) {
            collectEffectStrings(clip, animData.get("events"));
        }

        if (animData.has("event")) {
            collectEffectStrings(clip, animData.get("event"));
        }

        // "sound_effects" with timestamps
        if (animData.has("sound_effects")) {
            collectSoundEffects(clip, animData.get("sound_effects"));
        }
    }

    /**
     * Parse timeline events from animation JSON
     *
     * Expected format:
     * "timeline": {
     *   "0.000": "punchy:prepare_attack",
     *   "0.150": "punchy:impact",
     *   "0.300": "punchy:impact;particle:sweep_confetti_up"
     * }
     */
    static void parseTimelineEffects(AnimationClip clip, JsonObject animData) {
        if (clip == null || animData == null) return;

        if (animData.has("timeline")) {
            // The timeline must be an object, or getAsJsonObject throws and the clip is dropped.
            // Time keys go through the lenient parseTime, so a non-numeric key lands at 0.
            JsonObject timeline = animData.getAsJsonObject("timeline");
            for (Map.Entry<String, JsonElement> entry : timeline.entrySet()) {
                float time = parseTime(entry.getKey());
                collectTimelineEffects(clip, time, entry.getValue());
            }
        }
    }

    /**
     * Recursively collect effect strings from JSON elements
     */
    private static void collectEffectStrings(AnimationClip clip, JsonElement element) {
        // Strings are split on ';', trimmed and lowercased, so "A; b;;" adds "a" and "b". Arrays
        // and object values are searched recursively; object keys, numbers and booleans are
        // ignored.
        if (clip == null || element == null || element.isJsonNull()) return;

        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty()) return;

            String[] parts = value.split(";");
            for (String part : parts) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    clip.addEffect(trimmed.toLowerCase(Locale.ROOT));
                }
            }
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectEffectStrings(clip, child);
            }
            return;
        }

        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectEffectStrings(clip, entry.getValue());
            }
        }
    }

    /**
     * Recursively collect timeline effects for a specific time
     */
    private static void collectTimelineEffects(AnimationClip clip, float time, JsonElement element) {
        // Uses the same splitting as collectEffectStrings. Strings nested anywhere under one
        // timeline key all share that key's time.
        if (clip == null || element == null || element.isJsonNull()) return;

        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String value = element.getAsString();
            if (value == null || value.isEmpty()) return;

            String[] parts = value.split(";");
            for (String part : parts) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    clip.addTimelineEffect(time, trimmed.toLowerCase(Locale.ROOT));
                }
            }
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectTimelineEffects(clip, time, child);
            }
            return;
        }

        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectTimelineEffects(clip, time, entry.getValue());
            }
        }
    }

    /**
     * Collect sound effects with timestamps from the "sound_effects" block
     */
    private static void collectSoundEffects(AnimationClip clip, JsonElement element) {
        // An object value contributes its "effect" field, and a string value is used directly.
        // These names are trimmed but, unlike the other effect names, keep their case. A root that
        // is not an object adds nothing.
        if (clip == null || element == null || element.isJsonNull()) return;

        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();

            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                float time = parseTime(entry.getKey());
                JsonElement value = entry.getValue();

                if (value != null && value.isJsonObject()) {
                    JsonObject soundObj = value.getAsJsonObject();
                    if (soundObj.has("effect")) {
                        String effect = soundObj.get("effect").getAsString();
                        if (effect != null && !effect.isBlank()) {
                            clip.addSoundEffect(time, effect.trim());
                        }
                    }
                } else if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String effect = value.getAsString();
                    if (effect != null && !effect.isBlank()) {
                        clip.addSoundEffect(time, effect.trim());
                    }
                }
            }
        }
    }

    /**
     * Parse a time string to float
     */
    private static float parseTime(String key) {
        // Empty or non-numeric keys map to 0.0 instead of failing, so they collapse onto the first
        // frame.
        if (key == null || key.isEmpty()) return 0.0f;
        try {
            return Float.parseFloat(key);
        } catch (NumberFormatException ignored) {
            return 0.0f;
        }
    }

    /**
     * A boolean sets loop directly. The string "hold_on_last_frame" sets only the hold flag, and
     * "loop" or "true" set loop. Any other value, numbers included, leaves both false.
     */
    private static LoopInfo parseLoopInfo(JsonObject animData) {
        boolean loop = false;
        boolean holdOnLastFrame = false;

        if (animData != null && animData.has("loop")) {
            JsonElement loopEl = animData.get("loop");
            if (loopEl.isJsonPrimitive()) {
                if (loopEl.getAsJsonPrimitive().isBoolean()) {
                    loop = loopEl.getAsBoolean();
                } else if (loopEl.getAsJsonPrimitive().isString()) {
                    String value = loopEl.getAsString().toLowerCase(Locale.ROOT).trim();
                    if ("hold_on_last_frame".equals(value)) {
                        holdOnLastFrame = true;
                    } else if ("loop".equals(value) || "true".equals(value)) {
                        loop = true;
                    }
                }
            }
        }

        return new LoopInfo(loop, holdOnLastFrame);
    }

    private record LoopInfo(boolean loop, boolean holdOnLastFrame) {
    }

    /**
     * packPriority comes from the selected-pack weights or the fallback counter; discoveryOrder is
     * the id's index among the discovered ids; stackOrder is the resource's position within that
     * id's reversed stack.
     */
    private record AnimationResourceEntry(Identifier id, Resource resource, int packPriority, int discoveryOrder, int stackOrder) {
    }

    /**
     * The id is normalized by trimming and lowercasing, and the built-in check runs first.
     * Examples: "Vanilla" gives punchy_default, "pack:x" stays "pack:x", and "file/MyPack.zip"
     * gives "pack:file/mypack.zip".
     */
    public static String optionIdFromPackId(String packId) {
        if (packId == null || packId.isBlank()) {
            return DEFAULT_PACK_OPTION_ID;
        }
        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        if (isPunchyBuiltInPackId(normalized)) {
            return BUILTIN_PACK_OPTION_ID;
        }
        if ("vanilla".equals(normalized) || "mod_resources".equals(normalized)) {
            return DEFAULT_PACK_OPTION_ID;
        }
        if (normalized.startsWith("pack:")) {
            return normalized;
        }
        return "pack:" + normalized;
    }

    /**
     * Matches, among others, "punchy", "punchy:anything", "mod:punchy", "file/punchy" and
     * "builtin\punchy", ignoring case and surrounding spaces.
     */
    private static boolean isPunchyBuiltInPackId(String packId) {
        if (packId == null || packId.isBlank()) {
            return false;
        }
        String normalized = packId.trim().toLowerCase(Locale.ROOT);
        return "punchy".equals(normalized)
                || normalized.startsWith("punchy:")
                || normalized.endsWith(":punchy")
                || normalized.endsWith("/punchy")
                || normalized.endsWith("\\punchy")
                || "builtin/punchy".equals(normalized)
                || "builtin\\punchy".equals(normalized);
    }
}
