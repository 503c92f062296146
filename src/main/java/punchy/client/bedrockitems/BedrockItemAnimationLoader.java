/*
 * Loads Bedrock-style animation JSON from a resource into AnimationClip objects keyed by animation
 * name. loadAll reads and parses the resource, then buildClip turns each animation object into a
 * clip with its length and loop mode, one BoneTrack per bone, and its timeline and sound effects.
 * parseBoneTrack merges the rotation, position and scale channels into one keyframe per timestamp
 * through a sorted map of builders. Each vector component is read as a number or a compiled
 * expression, with sign flips on some axes for position and rotation. Bad values mostly fall back
 * to defaults, while a thrown exception ends loading with the clips collected so far.
 */
package punchy.client.bedrockitems;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.AnimationExpression;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.animation.data.VectorExpression;

final class BedrockItemAnimationLoader {
  private BedrockItemAnimationLoader() {}

  /**
   * Returns an empty map for null arguments or a missing resource, since getResourceOrThrow throws
   * and the catch below swallows it. Each clip is stored under two keys: an animation "swing" in a
   * resource whose namespace is "punchy" is put under both "swing" and "punchy:swing".
   */
  static Map<String, AnimationClip> loadAll(ResourceManager manager, Identifier id) {
    Map<String, AnimationClip> result = new HashMap<>();

    if (manager == null || id == null) {
      return result;
    }

    try {
      Resource resource = manager.getResourceOrThrow(id);

      JsonObject json;
      try (InputStreamReader reader = new InputStreamReader(resource.open())) {
        // getAsJsonObject throws if the root is not an object, which the outer catch turns into an
        // empty result.
        json = JsonParser.parseReader(reader).getAsJsonObject();
      }

      // A present but non-object "animations" value makes Gson's cast throw, again ending with an
      // empty map.
      JsonObject animations = json.getAsJsonObject("animations");
      if (animations == null) {
        return result;
      }

      for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
        // Non-object entries are skipped rather than aborting the remaining animations.
        if (!entry.getValue().isJsonObject()) {
          continue;
        }

        String name = entry.getKey();
        AnimationClip clip = buildClip(name, entry.getValue().getAsJsonObject());
        if (clip != null) {
          result.put(name, clip);
          result.put(id.getNamespace() + ":" + name, clip);
        }
      }
    } catch (Exception ignored) {
      // Any load or parse failure leaves the result as collected so far.
    }

    return result;
  }

  private static AnimationClip buildClip(String name, JsonObject animation) {
    if (animation == null) {
      return null;
    }

    // A missing length becomes 0; a non-numeric one throws out of buildClip and stops the whole
    // loop in loadAll, keeping only clips already added.
    float length = animation.has("animation_length")
      ? animation.get("animation_length").getAsFloat()
      : 0f;

    boolean loop = false;
    boolean holdOnLastFrame = false;
    // Bedrock `loop` can be `true`, `false`, or the string `hold_on_last_frame`.
    // `Boolean.parseBoolean` would read that string as `false`, so it is
    // handled explicitly and marks the clip to hold its last frame.
    if (animation.has("loop")) {
      JsonElement loopEl = animation.get("loop");
      // Non-primitive values, and numeric ones, leave both flags false. Other strings are
      // lower-cased first, so "TRUE" becomes a looping clip.
      if (loopEl != null && loopEl.isJsonPrimitive()) {
        JsonPrimitive prim = loopEl.getAsJsonPrimitive();
        if (prim.isBoolean()) {
          loop = prim.getAsBoolean();
        } else if (prim.isString()) {
          String value = prim.getAsString().trim().toLowerCase(Locale.ROOT);
          if ("hold_on_last_frame".equals(value)) {
            holdOnLastFrame = true;
            loop = false;
          } else {
            loop = Boolean.parseBoolean(value);
          }
        }
      }
    }

    AnimationClip clip = new AnimationClip(name, length, loop);
    if (holdOnLastFrame) {
      clip.setHoldOnLastFrame(true);
    }

    // A clip without bones still collects its timeline and sound effects; it simply has no tracks.
    if (!animation.has("bones")) {
      parseTimelineEffects(clip, animation);
      parseSoundEffects(clip, animation);
      return clip;
    }

    // If "bones" is not an object, the cast throws and the exception reaches loadAll.
    JsonObject bonesData = animation.getAsJsonObject("bones");
    for (Map.Entry<String, JsonElement> boneEntry : bonesData.entrySet()) {
      if (!boneEntry.getValue().isJsonObject()) {
        continue;
      }

      BoneTrack track = parseBoneTrack(boneEntry.getKey(), boneEntry.getValue().getAsJsonObject());
      if (track != null) {
        clip.addTrack(track);
      }
    }

    parseTimelineEffects(clip, animation);
    parseSoundEffects(clip, animation);

    return clip;
  }

  private static BoneTrack parseBoneTrack(String boneName, JsonObject boneData) {
    if (boneName == null || boneData == null) {
      return null;
    }

    BoneTrack track = new BoneTrack(boneName);
    // Sorting by time makes the keyframes come out in ascending order, and channels keyed at the
    // same time share one builder. A rotation at "0.5" and a position at "0.50" both parse to 0.5f
    // and end up in one keyframe.
    TreeMap<Float, KeyframeBuilder> builders = new TreeMap<>();

    if (boneData.has("rotation")) {
      JsonElement rotationEl = boneData.get("rotation");
      // The array form is a constant value, stored as a single keyframe at time 0.
      if (rotationEl.isJsonArray()) {
        KeyframeBuilder builder = getBuilder(builders, 0f);
        ParsedVec3 parsed = parseRotation(rotationEl);
        builder.rotationEuler = parsed.value;
        builder.rotationExpression = parsed.expression;
        builder.rotation = parseEuler(parsed.value);
      } else if (rotationEl.isJsonObject()) {
        for (Map.Entry<String, JsonElement> e : rotationEl.getAsJsonObject().entrySet()) {
          // Unlike parseTime, Float.parseFloat here throws on a non-numeric key, which aborts this
          // clip and every later one in loadAll.
          KeyframeBuilder builder = getBuilder(builders, Float.parseFloat(e.getKey()));
          ParsedVec3 parsed = parseRotation(e.getValue());
          builder.rotationEuler = parsed.value;
          builder.rotationExpression = parsed.expression;
          builder.rotation = parseEuler(parsed.value);
        }
      }
    }

    if (boneData.has("position")) {
      JsonElement positionEl = boneData.get("position");
      if (positionEl.isJsonArray()) {
        ParsedVec3 parsed = parsePosition(positionEl);
        KeyframeBuilder builder = getBuilder(builders, 0f);
        builder.position = parsed.value;
        builder.positionExpression = parsed.expression;
      } else if (positionEl.isJsonObject()) {
        for (Map.Entry<String, JsonElement> e : positionEl.getAsJsonObject().entrySet()) {
          ParsedVec3 parsed = parsePosition(e.getValue());
          KeyframeBuilder builder = getBuilder(builders, Float.parseFloat(e.getKey()));
          builder.position = parsed.value;
          builder.positionExpression = parsed.expression;
        }
      }
    }

    if (boneData.has("scale")) {
      JsonElement scaleEl = boneData.get("scale");
      if (scaleEl.isJsonArray()) {
        ParsedVec3 parsed = parseScale(scaleEl);
        KeyframeBuilder builder = getBuilder(builders, 0f);
        builder.scale = parsed.value;
        builder.scaleExpression = parsed.expression;
      } else if (scaleEl.isJsonObject()) {
        for (Map.Entry<String, JsonElement> e : scaleEl.getAsJsonObject().entrySet()) {
          ParsedVec3 parsed = parseScale(e.getValue());
          KeyframeBuilder builder = getBuilder(builders, Float.parseFloat(e.getKey()));
          builder.scale = parsed.value;
          builder.scaleExpression = parsed.expression;
        }
      }
    }

    // Vectors are copied so each Keyframe gets its own instances. Channels not keyed at a given
    // time stay null in that keyframe, and the interpolation mode is always "linear" whatever the
    // JSON says.
    for (Map.Entry<Float, KeyframeBuilder> entry : builders.entrySet()) {
      KeyframeBuilder builder = entry.getValue();
      Vector3f position = builder.position != null ? new Vector3f(builder.position) : null;
      Vector3f rotationEuler = builder.rotationEuler != null ? new Vector3f(builder.rotationEuler) : null;
      Quaternionf rotation = builder.rotation != null ? new Quaternionf(builder.rotation) : null;
      Vector3f scale = builder.scale != null ? new Vector3f(builder.scale) : null;
      track.addKeyframe(new Keyframe(entry.getKey(), position, rotationEuler, rotation, scale,
        "linear", builder.positionExpression, builder.rotationExpression, builder.scaleExpression));
    }

    return track;
  }

  /**
   * Returns the existing builder for this time, or creates and registers an empty one.
   */
  private static KeyframeBuilder getBuilder(Map<Float, KeyframeBuilder> map, float time) {
    return map.computeIfAbsent(time, k -> new KeyframeBuilder());
  }

  /**
   * Per-timestamp accumulator; each field stays null until a channel sets it.
   */
  private static class KeyframeBuilder {
    Vector3f position;
    Vector3f rotationEuler;
    Quaternionf rotation;
    Vector3f scale;
    VectorExpression positionExpression;
    VectorExpression rotationExpression;
    VectorExpression scaleExpression;
  }

  /**
   * A non-array falls back to a zero vector with no expression. Arrays shorter than three throw
   * from get, ending the load. Only x is negated, for both the value and its expression, so [1, 2,
   * 3] becomes (-1, 2, 3).
   */
  private static ParsedVec3 parsePosition(JsonElement el) {
    el = unwrapKeyframeElement(el);
    if (el == null || !el.isJsonArray()) {
      return new ParsedVec3(new Vector3f(0f), null);
    }
    ValueOrExpr x = parseValue(el.getAsJsonArray().get(0));
    ValueOrExpr y = parseValue(el.getAsJsonArray().get(1));
    ValueOrExpr z = parseValue(el.getAsJsonArray().get(2));
    Vector3f converted = new Vector3f(-(float) x.value, (float) y.value, (float) z.value);
    VectorExpression expression = new VectorExpression(negate(x.expr), y.expr, z.expr);
    return new ParsedVec3(converted, expression);
  }

  /**
   * Degrees are converted to radians and combined with JOML's rotationXYZ; an input of (90, 0, 0)
   * gives a quarter turn about X.
   */
  private static Quaternionf parseEuler(Vector3f e) {
    float rx = (float) Math.toRadians(e.x);
    float ry = (float) Math.toRadians(e.y);
    float rz = (float) Math.toRadians(e.z);
    return new Quaternionf().rotationXYZ(rx, ry, rz);
  }

  private static ParsedVec3 parseRotation(JsonElement el) {
    el = unwrapKeyframeElement(el);
    if (el == null || !el.isJsonArray()) {
      return new ParsedVec3(new Vector3f(0f), null);
    }
    ValueOrExpr x = parseValue(el.getAsJsonArray().get(0));
    ValueOrExpr y = parseValue(el.getAsJsonArray().get(1));
    ValueOrExpr z = parseValue(el.getAsJsonArray().get(2));
    // rotationEuler keeps degrees, with x and y negated.
    Vector3f converted = new Vector3f(-(float) x.value, -(float) y.value, (float) z.value);
    // For [10, 20, 30] the stored Euler vector is (-10, -20, 30), and the quaternion built from it
    // uses those negated angles.
    VectorExpression expression = new VectorExpression(negate(x.expr), negate(y.expr), z.expr);
    return new ParsedVec3(converted, expression);
  }

  /**
   * Scale components keep their signs; unlike position and rotation, no axis is flipped.
   */
  private static ParsedVec3 parseScale(JsonElement el) {
    el = unwrapKeyframeElement(el);
    if (el == null || !el.isJsonArray()) {
      // Default scale is uniform one.
      return new ParsedVec3(new Vector3f(1f, 1f, 1f), null);
    }
    ValueOrExpr x = parseValue(el.getAsJsonArray().get(0));
    ValueOrExpr y = parseValue(el.getAsJsonArray().get(1));
    ValueOrExpr z = parseValue(el.getAsJsonArray().get(2));
    Vector3f scale = new Vector3f((float) x.value, (float) y.value, (float) z.value);
    VectorExpression expression = new VectorExpression(x.expr, y.expr, z.expr);
    return new ParsedVec3(scale, expression);
  }

  /**
   * Keyframe objects are resolved with "post" first, then "vector", then "pre", so {"pre":
   * [0,0,0], "post": [1,1,1]} yields [1,1,1]. An object with none of these keys is returned as is
   * and then rejected by the callers as a non-array, giving the default vector.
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
   * Numbers are used directly. A string is first compiled as an expression; if that yields null,
   * it is parsed as a plain number. Null, other types, or any exception give 0 with no expression.
   */
  private static ValueOrExpr parseValue(JsonElement element) {
    if (element == null || element.isJsonNull()) {
      return new ValueOrExpr(0.0, null);
    }
    try {
      if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
        return new ValueOrExpr(element.getAsDouble(), null);
      }
      if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
        String text = element.getAsString();
        if (text == null) {
          return new ValueOrExpr(0.0, null);
        }
        AnimationExpression expr = AnimationExpression.compile(text);
        if (expr != null) {
          // When an expression is kept, the numeric value is 0, so the static vector holds 0 in
          // that component.
          return new ValueOrExpr(0.0, expr);
        }
        return new ValueOrExpr(Double.parseDouble(text), null);
      }
    } catch (Exception ignored) {}
    return new ValueOrExpr(0.0, null);
  }

  private static AnimationExpression negate(AnimationExpression expr) {
    return AnimationExpression.negated(expr);
  }

  /**
   * expr is non-null only when value was left at 0.
   */
  private record ValueOrExpr(double value, AnimationExpression expr) {}

  private record ParsedVec3(Vector3f value, VectorExpression expression) {}

  private static void parseTimelineEffects(AnimationClip clip, JsonObject animation) {
    if (clip == null || animation == null || !animation.has("timeline")) {
      return;
    }

    // A non-object "timeline" makes the cast throw, which propagates through buildClip to loadAll.
    JsonObject timeline = animation.getAsJsonObject("timeline");
    for (Map.Entry<String, JsonElement> entry : timeline.entrySet()) {
      float time = parseTime(entry.getKey());
      collectTimelineEffects(clip, time, entry.getValue());
    }
  }

  private static void parseSoundEffects(AnimationClip clip, JsonObject animation) {
    if (clip == null || animation == null || !animation.has("sound_effects")) {
      return;
    }

    JsonElement soundsEl = animation.get("sound_effects");
    if (soundsEl == null || soundsEl.isJsonNull() || !soundsEl.isJsonObject()) {
      return;
    }

    JsonObject soundsObj = soundsEl.getAsJsonObject();
    // An entry is either an object with an "effect" string or a bare string. Blank names are
    // skipped, and others are trimmed before being added at the parsed time.
    for (Map.Entry<String, JsonElement> entry : soundsObj.entrySet()) {
      String effect = null;
      JsonElement val = entry.getValue();
      if (val != null && val.isJsonObject()) {
        JsonObject obj = val.getAsJsonObject();
        if (obj.has("effect")) {
          effect = obj.get("effect").getAsString();
        }
      } else if (val != null && val.isJsonPrimitive() && val.getAsJsonPrimitive().isString()) {
        effect = val.getAsString();
      }
      if (effect != null && !effect.isBlank()) {
        clip.addSoundEffect(parseTime(entry.getKey()), effect.trim());
      }
    }
  }

  /**
   * Flattens strings, arrays and object values recursively, all at the same time; object keys are
   * ignored. A string is split on ';', trimmed and lower-cased, so "Play_Sound; SWING;" adds
   * "play_sound" and "swing", and the empty piece is dropped.
   */
  private static void collectTimelineEffects(AnimationClip clip, float time, JsonElement element) {
    if (clip == null || element == null || element.isJsonNull()) {
      return;
    }

    if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
      String value = element.getAsString();
      if (value == null || value.isEmpty()) {
        return;
      }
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
   * Lenient time parsing: a null, empty or non-numeric key maps to 0 instead of throwing.
   */
  private static float parseTime(String key) {
    if (key == null || key.isEmpty()) {
      return 0f;
    }
    try {
      return Float.parseFloat(key);
    } catch (NumberFormatException ignored) {
      return 0f;
    }
  }
}
