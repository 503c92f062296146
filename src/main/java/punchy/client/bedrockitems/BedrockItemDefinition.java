/*
 * Loads Bedrock attachable JSON into item definitions, then resolves each definition's geometry,
 * texture and animation clips from the resource manager. loadAll builds one definition per
 * attachable from its description. loadResources then fills in geometry, texture and clips, and
 * creates a variant definition for each geometry key other than "default". Geometry and clips come
 * from static indexes that all definitions share; they are rebuilt only when the manager instance
 * changes, and loadAll clears the remembered manager so the next loadResources rebuilds them.
 * Bones and cubes are mirrored on X as they are parsed, and getParts turns the bones into posed
 * parts for each arm.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.slf4j.Logger;

import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * One Bedrock resource-pack item, read from an attachable file with its geometry, textures and animations.
 * Punchy adds an items list, custom_name and bone_physics to the attachable's description.
 */
public final class BedrockItemDefinition {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Manager the two indexes were last built from. index compares it by identity, and loadAll
     * sets it to null to force a rebuild.
     */
    private static ResourceManager indexedManager;
    /**
     * Geometry JSON objects keyed by their description identifier; a later object with the same
     * identifier replaces an earlier one.
     */
    private static final Map<String, JsonObject> GEOMETRY_INDEX = new HashMap<>();
    /**
     * Clips from every animation file outside the punchy namespace, keyed by the names
     * BedrockItemAnimationLoader returns; a later file overwrites an earlier name.
     */
    private static final Map<String, AnimationClip> CLIP_INDEX = new HashMap<>();

    private final String namespace;
    private final List<String> items;
    private final String customName;
    private final Map<String, String> geometryIds;
    private final Map<String, String> textures;
    private final List<PunchyTuningConfig.CustomAnimationEntry> modelPartsAnimation;
    private final Map<String, BonePhysicsSpec> bonePhysics;
    /**
     * Definitions for geometry keys other than "default", filled by loadResources. They share this
     * definition's config maps and lists but keep their own geometry, texture, clips and parts.
     */
    private final Map<String, BedrockItemDefinition> variants = new HashMap<>();
    /**
     * Only clips named by modelPartsAnimation entries that were found in CLIP_INDEX; names that
     * were not found are left out.
     */
    private final Map<String, AnimationClip> clips = new HashMap<>();
    /**
     * Per-arm cache of posed parts, built lazily by getParts.
     */
    private final EnumMap<HumanoidArm, Map<String, ModelPart>> parts = new EnumMap<>(HumanoidArm.class);
    /**
     * Null until loadResources runs, and stays null when the geometry id is not in the index.
     */
    private Geometry geometry;
    private Identifier texture;

    public record BonePhysicsSpec(boolean enableSlimePhysics, float strength) {
    }

    record Geometry(List<Bone> bones, int textureWidth, int textureHeight, Vector3f[] display) {
    }

    record Bone(String name, String parent, Vector3f pivot, Vector3f rotation, List<Cube> cubes) {
    }

    record Cube(Vector3f from, Vector3f to, EnumMap<Direction, float[]> faces) {
    }

    private BedrockItemDefinition(String namespace, JsonObject description) {
        // custom_name is optional. geometry and textures become empty maps when absent, while
        // animations becomes null.
        this(namespace, readItems(description), description.has("custom_name") ? description.get("custom_name").getAsString() : null,
                strings(description, "geometry"), strings(description, "textures"), readAnimations(description),
                parseBonePhysics(description.get("bone_physics")));
    }

    private BedrockItemDefinition(String namespace, List<String> items, String customName, Map<String, String> geometryIds,
                                  Map<String, String> textures, List<PunchyTuningConfig.CustomAnimationEntry> animation,
                                  Map<String, BonePhysicsSpec> bonePhysics) {
        this.namespace = namespace;
        this.items = items;
        this.customName = customName;
        this.geometryIds = geometryIds;
        this.textures = textures;
        this.modelPartsAnimation = animation;
        this.bonePhysics = bonePhysics;
    }

    /**
     * Takes the items array when present, else the single identifier, else nothing; the returned
     * list is unmodifiable.
     */
    private static List<String> readItems(JsonObject description) {
        List<String> items = new ArrayList<>();
        if (description.has("items")) {
            description.getAsJsonArray("items").forEach(e -> items.add(e.getAsString()));
        } else if (description.has("identifier")) {
            items.add(description.get("identifier").getAsString());
        }
        return List.copyOf(items);
    }

    /**
     * Copies a JSON object of string values into a mutable map. An absent key gives an empty map,
     * and a value that is not an object throws.
     */
    private static Map<String, String> strings(JsonObject description, String key) {
        Map<String, String> out = new HashMap<>();
        if (description.has(key)) {
            description.getAsJsonObject(key).entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsString()));
        }
        return out;
    }

    /**
     * Each key becomes an entry's type and its string value the clip name. Returns null, not an
     * empty list, when there are no animations.
     */
    private static List<PunchyTuningConfig.CustomAnimationEntry> readAnimations(JsonObject description) {
        if (!description.has("animations")) return null;
        List<PunchyTuningConfig.CustomAnimationEntry> entries = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : description.getAsJsonObject("animations").entrySet()) {
            PunchyTuningConfig.CustomAnimationEntry entry = new PunchyTuningConfig.CustomAnimationEntry();
            entry.type = e.getKey();
            entry.animation = e.getValue().getAsString();
            entries.add(entry);
        }
        return List.copyOf(entries);
    }

    public static List<BedrockItemDefinition> loadAll(ResourceManager manager) {
        // Forgets the indexed manager, so the next loadResources rebuilds both indexes from the
        // manager's current resources.
        indexedManager = null;
        List<BedrockItemDefinition> out = new ArrayList<>();
        // Each .json under attachables gives one definition in that file's namespace. Any
        // exception, including a missing minecraft:attachable or description object, skips that
        // file with a warning.
        for (Map.Entry<Identifier, Resource> entry : manager.listResources("attachables", id -> id.getPath().endsWith(".json")).entrySet()) {
            try {
                JsonObject attachable = read(entry.getValue()).getAsJsonObject("minecraft:attachable");
                out.add(new BedrockItemDefinition(entry.getKey().getNamespace(), attachable.getAsJsonObject("description")));
            } catch (Exception e) {
                LOGGER.warn("[Punchy] Skipping Bedrock attachable {}", entry.getKey(), e);
            }
        }
        return out;
    }

    private static JsonObject read(Resource resource) throws Exception {
        // Reads the file as UTF-8 and requires a JSON object at the top level; the reader closes
        // on every path.
        try (InputStreamReader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public void loadResources(ResourceManager manager) {
        // Must run first, because the geometry and clip lookups below read the shared indexes.
        index(manager);
        for (Map.Entry<String, String> entry : geometryIds.entrySet()) {
            BedrockItemDefinition target = this;
            // The "default" key fills this definition. Any other key gets a fresh definition with
            // the same config, replacing a variant left by an earlier call.
            if (!"default".equals(entry.getKey())) {
                target = new BedrockItemDefinition(namespace, items, customName, geometryIds, textures, modelPartsAnimation,
                        bonePhysics);
                variants.put(entry.getKey(), target);
            }
            target.geometry = parseGeometry(GEOMETRY_INDEX.get(entry.getValue()));
            // A key without its own texture falls back to the default path. The path gets ".png"
            // in this definition's namespace, and with no path at all the texture is null.
            String path = textures.getOrDefault(entry.getKey(), textures.get("default"));
            target.texture = path == null ? null : Identifier.fromNamespaceAndPath(namespace, path + ".png");
        }
        // Runs after the geometry loop, so every variant already exists and receives the same clip
        // objects as this definition.
        if (modelPartsAnimation != null) {
            for (PunchyTuningConfig.CustomAnimationEntry entry : modelPartsAnimation) {
                AnimationClip clip = CLIP_INDEX.get(entry.animation);
                if (clip != null) {
                    clips.put(entry.animation, clip);
                    variants.values().forEach(variant -> variant.clips.put(entry.animation, clip));
                }
            }
        }
    }

    private static void index(ResourceManager manager) {
        // Reuses the indexes while the manager instance is unchanged. Both maps are cleared before
        // refilling, so no entries from an earlier manager remain.
        if (indexedManager == manager) return;
        indexedManager = manager;
        GEOMETRY_INDEX.clear();
        CLIP_INDEX.clear();
        // Indexes every element of each file's minecraft:geometry array. A failure skips the rest
        // of that file but keeps the elements already added.
        manager.listResources("models/entity", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            try {
                for (JsonElement geo : read(resource).getAsJsonArray("minecraft:geometry")) {
                    JsonObject object = geo.getAsJsonObject();
                    GEOMETRY_INDEX.put(object.getAsJsonObject("description").get("identifier").getAsString(), object);
                }
            } catch (Exception e) {
                LOGGER.warn("[Punchy] Skipping Bedrock geometry {}", id, e);
            }
        });
        // Animation files in the punchy namespace are excluded; the remaining files' clips are
        // merged in listing order.
        manager.listResources("animations", id -> id.getPath().endsWith(".json") && !"punchy".equals(id.getNamespace()))
                .keySet().forEach(id -> CLIP_INDEX.putAll(BedrockItemAnimationLoader.loadAll(manager, id)));
    }

    private static Geometry parseGeometry(JsonObject json) {
        if (json == null) return null;
        JsonObject description = json.getAsJsonObject("description");
        // Texture size defaults to 16 by 16 when the description omits it.
        int width = description.has("texture_width") ? description.get("texture_width").getAsInt() : 16;
        int height = description.has("texture_height") ? description.get("texture_height").getAsInt() : 16;
        Vector3f[] display = null;
        // Reads only the right-hand first-person transform, stored as translation, rotation,
        // scale. Translation and rotation default to zeros and scale defaults to ones.
        if (description.has("item_display_transforms")
                && description.getAsJsonObject("item_display_transforms").has("firstperson_righthand")) {
            JsonObject fp = description.getAsJsonObject("item_display_transforms").getAsJsonObject("firstperson_righthand");
            display = new Vector3f[]{vec(fp.get("translation"), 0), vec(fp.get("rotation"), 0), vec(fp.get("scale"), 1)};
        }
        List<Bone> bones = new ArrayList<>();
        for (JsonElement element : json.has("bones") ? json.getAsJsonArray("bones") : new JsonArray()) {
            JsonObject bone = element.getAsJsonObject();
            // Mirrors X. Pivot x is negated, and rotation is negated on X and Y while Z is kept;
            // e.g. pivot (3,10,0) becomes (-3,10,0) and rotation (10,20,30) becomes (-10,-20,30).
            Vector3f pivot = vec(bone.get("pivot"), 0).mul(-1, 1, 1);
            Vector3f rotation = vec(bone.get("rotation"), 0).mul(-1, -1, 1);
            List<Cube> cubes = new ArrayList<>();
            for (JsonElement c : bone.has("cubes") ? bone.getAsJsonArray("cubes") : new JsonArray()) {
                // Cubes are converted relative to the already mirrored pivot.
                cubes.add(parseCube(c.getAsJsonObject(), pivot));
            }
            // name is required. A bone without a parent gets null and is positioned from the
            // origin in getParts.
            bones.add(new Bone(bone.get("name").getAsString(), bone.has("parent") ? bone.get("parent").getAsString() : null,
                    pivot, rotation, cubes));
        }
        return new Geometry(bones, width, height, display);
    }

    private static Cube parseCube(JsonObject cube, Vector3f pivot) {
        Vector3f origin = vec(cube.get("origin"), 0);
        Vector3f size = vec(cube.get("size"), 0);
        float inflate = cube.has("inflate") ? cube.get("inflate").getAsFloat() : 0.0f;
        // The X span [origin.x, origin.x + size.x] mirrors to [-(origin.x + size.x), -origin.x].
        // Both corners then become offsets from the pivot and grow by inflate on every side; e.g.
        // origin (2,0,0), size (4,2,2), pivot zero and inflate 0.5 give from (-6.5,-0.5,-0.5) and
        // to (-1.5,2.5,2.5).
        Vector3f from = new Vector3f(-(origin.x + size.x), origin.y, origin.z).sub(pivot).sub(inflate, inflate, inflate);
        Vector3f to = new Vector3f(-origin.x, origin.y + size.y, origin.z + size.z).sub(pivot).add(inflate, inflate, inflate);
        EnumMap<Direction, float[]> faces = new EnumMap<>(Direction.class);
        JsonElement uv = cube.get("uv");
        // Per-face UV. Each key names a Direction in any case, and an unknown name makes valueOf
        // throw IllegalArgumentException. Each rectangle is [u, v, u + uv_size[0], v +
        // uv_size[1]], and faces that are not listed get no entry.
        if (uv != null && uv.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : uv.getAsJsonObject().entrySet()) {
                JsonObject face = e.getValue().getAsJsonObject();
                JsonArray at = face.getAsJsonArray("uv");
                JsonArray span = face.getAsJsonArray("uv_size");
                float u = at.get(0).getAsFloat();
                float v = at.get(1).getAsFloat();
                faces.put(Direction.valueOf(e.getKey().toUpperCase(Locale.ROOT)),
                        new float[]{u, v, u + span.get(0).getAsFloat(), v + span.get(1).getAsFloat()});
            }
        } else {
            // Box UV starts from the uv array, or from (0,0) when there is none; faces are laid
            // out from the cube's width, height and depth.
            float u = uv == null ? 0 : uv.getAsJsonArray().get(0).getAsFloat();
            float v = uv == null ? 0 : uv.getAsJsonArray().get(1).getAsFloat();
            float w = size.x, h = size.y, d = size.z;
            // With u=v=0 and size (4,6,2): EAST [0,2,2,8], NORTH [2,2,6,8], WEST [6,2,8,8], SOUTH
            // [8,2,12,8] and UP [2,0,6,2]. DOWN is [6,2,10,0], with v running from v + d back to
            // v.
            faces.put(Direction.EAST, new float[]{u, v + d, u + d, v + d + h});
            faces.put(Direction.NORTH, new float[]{u + d, v + d, u + d + w, v + d + h});
            faces.put(Direction.WEST, new float[]{u + d + w, v + d, u + d + w + d, v + d + h});
            faces.put(Direction.SOUTH, new float[]{u + d + w + d, v + d, u + 2 * d + 2 * w, v + d + h});
            faces.put(Direction.UP, new float[]{u + d, v, u + d + w, v + d});
            faces.put(Direction.DOWN, new float[]{u + d + w, v + d, u + d + 2 * w, v});
        }
        return new Cube(from, to, faces);
    }

    private static Vector3f vec(JsonElement element, float fallback) {
        // An absent element fills all three components with the fallback; a present element must
        // be an array of at least three numbers.
        if (element == null) return new Vector3f(fallback);
        JsonArray a = element.getAsJsonArray();
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    /**
     * Unlike the other readers, this one is public. Null or a non-object gives an empty map, and
     * the map keeps key order; slime defaults to false and strength to 0.5.
     */
    public static Map<String, BonePhysicsSpec> parseBonePhysics(JsonElement json) {
        Map<String, BonePhysicsSpec> out = new LinkedHashMap<>();
        if (json == null || !json.isJsonObject()) return out;
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            JsonObject spec = e.getValue().getAsJsonObject();
            out.put(e.getKey(), new BonePhysicsSpec(spec.has("slime") && spec.get("slime").getAsBoolean(),
                    spec.has("strength") ? spec.get("strength").getAsFloat() : 0.5f));
        }
        return out;
    }

    /** Item ids and #tags, the same list instance on every call. */
    public List<String> getItems() {
        return items;
    }

    public BedrockItemDefinition resolveStateVariant(String state) {
        // A null state, an unknown state and "default" all resolve to this definition itself.
        return state == null ? this : variants.getOrDefault(state, this);
    }

    public boolean hasStateModel(String state) {
        // False for "default", which is never stored as a variant.
        return variants.containsKey(state);
    }

    public boolean hasCustomName() {
        return customName != null;
    }

    /**
     * Trims the stack's custom name and compares it ignoring case; a stack without a custom name
     * never matches. Check hasCustomName first, because customName is dereferenced whenever the
     * stack has a name.
     */
    public boolean matchesCustomName(ItemStack stack) {
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return name != null && customName.equalsIgnoreCase(name.getString().trim());
    }

    public List<PunchyTuningConfig.CustomAnimationEntry> getModelPartsAnimation() {
        return modelPartsAnimation;
    }

    public boolean hasSlimeBonePhysics() {
        // True when at least one bone's spec enables slime physics; false for an empty map.
        return bonePhysics.values().stream().anyMatch(BonePhysicsSpec::enableSlimePhysics);
    }

    Map<String, BonePhysicsSpec> getBonePhysics() {
        return bonePhysics;
    }

    AnimationClip getClip(String name) {
        return clips.get(name);
    }

    Geometry getGeometry() {
        return geometry;
    }

    Identifier getTexture() {
        return texture;
    }

    Map<String, ModelPart> getParts(HumanoidArm arm) {
        // Built once per arm and cached, and requires geometry to be loaded. Each bone becomes an
        // empty, unlinked part posed at its pivot minus its parent's pivot, with rotation in
        // radians; e.g. pivot (0,24,0) under a parent at (0,12,0) gives offset (0,12,0).
        return parts.computeIfAbsent(arm, a -> {
            Map<String, ModelPart> map = new HashMap<>();
            Map<String, Vector3f> pivots = new HashMap<>();
            geometry.bones().forEach(b -> pivots.put(b.name(), b.pivot()));
            for (Bone bone : geometry.bones()) {
                // A parent name that is not among the bones is treated like no parent, so the
                // offset is the full pivot.
                Vector3f parent = bone.parent() == null ? new Vector3f() : pivots.getOrDefault(bone.parent(), new Vector3f());
                ModelPart part = new ModelPart(List.of(), Map.of());
                part.setInitialPose(PartPose.offsetAndRotation(bone.pivot().x - parent.x, bone.pivot().y - parent.y,
                        bone.pivot().z - parent.z, (float) Math.toRadians(bone.rotation().x),
                        (float) Math.toRadians(bone.rotation().y), (float) Math.toRadians(bone.rotation().z)));
                // When bones share a name, only the last one's part remains.
                map.put(bone.name(), part);
            }
            return map;
        });
    }
}
