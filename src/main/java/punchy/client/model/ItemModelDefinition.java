/*
 * Parses an item model JSON into several parts: textures, texture size, an optional right-hand
 * first-person display transform, bone origins with their parent links, and elements. Each element
 * is assigned to a bone, with coordinates relative to that bone's origin. The group tree is walked
 * before elements are built, so each element knows its bone. Each arm then gets its own Pose: a
 * set of ModelParts whose initial offsets are each bone's origin minus its parent's, so animation
 * can move the two arms independently.
 */
package punchy.client.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Vector3f;

/**
 * A resource-pack item model made of named parts, from a Blockbench "Java item" model JSON whose groups are the bones.
 * Ungrouped elements belong to a bone "root"; animation_source "arm" makes the model follow the arm clip.
 */
public final class ItemModelDefinition {
    private final String namespace;
    private final Map<String, String> textures = new HashMap<>();
    private final List<Element> elements = new ArrayList<>();
    /**
     * Group origins by bone name, in model pixels. "root" is seeded at the origin before groups
     * are read, so a group of that name would replace it.
     */
    private final Map<String, Vector3f> boneOrigins = new HashMap<>();
    /**
     * Only groups nested inside another group get an entry; top-level groups and root have none.
     */
    private final Map<String, String> parentByBone = new HashMap<>();
    private final EnumMap<HumanoidArm, Pose> poses = new EnumMap<>(HumanoidArm.class);
    private final DisplayTransform display;
    private final boolean armAnimationSource;
    private final int textureWidth;
    private final int textureHeight;

    private ItemModelDefinition(String namespace, JsonObject json) {
        this.namespace = namespace;
        if (json.has("textures")) {
            json.getAsJsonObject("textures").entrySet().forEach(e -> textures.put(e.getKey(), e.getValue().getAsString()));
        }
        JsonArray size = json.has("texture_size") ? json.getAsJsonArray("texture_size") : null;
        // A missing texture_size defaults to 16 by 16.
        textureWidth = size == null ? 16 : size.get(0).getAsInt();
        textureHeight = size == null ? 16 : size.get(1).getAsInt();
        armAnimationSource = json.has("animation_source") && "arm".equals(json.get("animation_source").getAsString());
        JsonObject displays = json.has("display") ? json.getAsJsonObject("display") : null;
        display = displays != null && displays.has("firstperson_righthand")
                ? new DisplayTransform(displays.getAsJsonObject("firstperson_righthand")) : null;

        JsonArray elementJson = json.has("elements") ? json.getAsJsonArray("elements") : new JsonArray();
        // Index-aligned with the elements array. Entries stay null for elements that no group
        // lists, and those elements fall to root.
        String[] boneOfElement = new String[elementJson.size()];
        // Seeded before groups are read, so ungrouped elements have an origin to subtract.
        boneOrigins.put("root", new Vector3f());
        if (json.has("groups")) {
            readGroups(json.getAsJsonArray("groups"), null, boneOfElement);
        }
        for (int i = 0; i < elementJson.size(); i++) {
            String bone = boneOfElement[i] == null ? "root" : boneOfElement[i];
            elements.add(new Element(elementJson.get(i).getAsJsonObject(), bone, boneOrigins.get(bone)));
        }
        // Poses are built last because Pose reads boneOrigins and parentByBone, which are only
        // complete after readGroups.
        for (HumanoidArm arm : HumanoidArm.values()) {
            poses.put(arm, new Pose());
        }
    }

    public static ItemModelDefinition parse(String namespace, JsonObject json) {
        return new ItemModelDefinition(namespace, json);
    }

    /**
     * Walks the groups depth-first. Numeric children are element indices assigned to the enclosing
     * group, and a bare index at top level is left to root. Nested groups record the enclosing
     * group as their parent. An element listed under two groups ends with the later one.
     */
    private void readGroups(JsonArray children, String parent, String[] boneOfElement) {
        for (JsonElement child : children) {
            if (child.isJsonPrimitive()) {
                int index = child.getAsInt();
                if (parent != null) boneOfElement[index] = parent;
                continue;
            }
            JsonObject group = child.getAsJsonObject();
            String name = group.get("name").getAsString();
            // A group without an origin sits at the model origin.
            boneOrigins.put(name, group.has("origin") ? vec(group.get("origin"), 0) : new Vector3f());
            if (parent != null) parentByBone.put(name, parent);
            if (group.has("children")) readGroups(group.getAsJsonArray("children"), name, boneOfElement);
        }
    }

    /**
     * A null element gives the fallback on all three axes; this gives from, to and scale their
     * defaults of 0, 16 and 1.
     */
    private static Vector3f vec(JsonElement element, float fallback) {
        if (element == null) return new Vector3f(fallback);
        JsonArray a = element.getAsJsonArray();
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    public List<Element> getElements() {
        return elements;
    }

    public Pose getPose(HumanoidArm arm) {
        return poses.get(arm);
    }

    public boolean usesArmAnimationSource() {
        return armAnimationSource;
    }

    /** The right-hand display transform for both arms; the renderer mirrors it for the left. */
    public DisplayTransform getDisplayTransform(HumanoidArm arm) {
        return display;
    }

    public Map<String, String> getTextures() {
        return textures;
    }

    public String getNamespace() {
        return namespace;
    }

    public int getTextureWidth() {
        return textureWidth;
    }

    public int getTextureHeight() {
        return textureHeight;
    }

    /**
     * One arm's ModelParts by bone name, each built empty with an initial offset relative to its
     * parent bone. For example, origin (8,4,8) under a parent at (8,0,8) gets offset (0,4,0).
     * Top-level bones are offset from zero because getOrDefault falls back when the parent is
     * null.
     */
    public final class Pose {
        private final Map<String, ModelPart> parts = new HashMap<>();

        private Pose() {
            boneOrigins.forEach((bone, origin) -> {
                Vector3f parentOrigin = boneOrigins.getOrDefault(parentByBone.get(bone), new Vector3f());
                ModelPart part = new ModelPart(List.of(), Map.of());
                part.setInitialPose(PartPose.offset(origin.x - parentOrigin.x, origin.y - parentOrigin.y,
                        origin.z - parentOrigin.z));
                // resetPose copies the initial pose into the live fields, so each part starts at
                // its offset.
                part.resetPose();
                parts.put(bone, part);
            });
        }

        public Map<String, ModelPart> getParts() {
            return parts;
        }

        /**
         * The parent map belongs to the definition and is shared by every pose, not held per arm.
         */
        public Map<String, String> getParentByBone() {
            return parentByBone;
        }
    }

    public static final class Element {
        private final String boneName;
        private final Vector3f from;
        private final Vector3f to;
        private final int lightEmission;
        private final EnumMap<Direction, Face> faces = new EnumMap<>(Direction.class);

        private Element(JsonObject json, String boneName, Vector3f origin) {
            this.boneName = boneName;
            // from and to are shifted by the bone origin, which puts the geometry in the bone's
            // local space; a missing from is 0 and a missing to is 16 on each axis.
            this.from = vec(json.get("from"), 0).sub(origin);
            this.to = vec(json.get("to"), 16).sub(origin);
            this.lightEmission = json.has("light_emission") ? json.get("light_emission").getAsInt() : 0;
            if (json.has("faces")) {
                for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("faces").entrySet()) {
                    // Face keys such as "north" are upper-cased into Direction constants; a key
                    // with no matching constant makes valueOf throw.
                    faces.put(Direction.valueOf(e.getKey().toUpperCase(Locale.ROOT)), new Face(e.getValue().getAsJsonObject()));
                }
            }
        }

        public String getBoneName() {
            return boneName;
        }

        public EnumMap<Direction, Face> getFaces() {
            return faces;
        }

        public int getLightEmission() {
            return lightEmission;
        }

        public Vector3f getFrom() {
            return from;
        }

        public Vector3f getTo() {
            return to;
        }
    }

    public static final class Face {
        private final String textureRef;
        private final float u0, v0, u1, v1;
        private final int rotation;

        private Face(JsonObject json) {
            // A face without a texture has a null reference, and a face without uv spans 0 to 16
            // on both axes.
            textureRef = json.has("texture") ? json.get("texture").getAsString() : null;
            JsonArray uv = json.has("uv") ? json.getAsJsonArray("uv") : null;
            u0 = uv == null ? 0 : uv.get(0).getAsFloat();
            v0 = uv == null ? 0 : uv.get(1).getAsFloat();
            u1 = uv == null ? 16 : uv.get(2).getAsFloat();
            v1 = uv == null ? 16 : uv.get(3).getAsFloat();
            rotation = json.has("rotation") ? json.get("rotation").getAsInt() : 0;
        }

        public String getTextureRef() {
            return textureRef;
        }

        public float getU0() {
            return u0;
        }

        public float getU1() {
            return u1;
        }

        public float getV0() {
            return v0;
        }

        public float getV1() {
            return v1;
        }

        public int getRotation() {
            return rotation;
        }
    }

    /**
     * When absent, translation and rotation default to zero and scale to one on each axis.
     */
    public static final class DisplayTransform {
        private final Vector3f translation;
        private final Vector3f rotation;
        private final Vector3f scale;

        private DisplayTransform(JsonObject json) {
            translation = vec(json.get("translation"), 0);
            rotation = vec(json.get("rotation"), 0);
            scale = vec(json.get("scale"), 1);
        }

        public Vector3f getTranslation() {
            return translation;
        }

        public Vector3f getRotation() {
            return rotation;
        }

        public Vector3f getScale() {
            return scale;
        }
    }
}
