/*
 * Keeps short-lived particles for each arm, spawned at bone positions from an item's emitter
 * definitions and drawn together with that arm. Each frame, the hand renderer calls
 * emitDefinitionForRenderBones to store the current emitters and bone matrices and to stamp the
 * arm with the current tick. Once per client tick, tickTriggers ages and moves the live particles.
 * It then queues the name of every "particle:" timeline effect the playing clip passed since the
 * last tick, and spawns continuous-rate particles for arms that were rendered recently.
 * emitPendingForRenderBones turns the queued names into bursts against fresh bones, and
 * renderForArm submits one textured quad per particle. All of this state is static and shared
 * across frames until resetAll.
 */
package punchy.client.modelparts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;

/**
 * Per-arm particles for model-parts items, spawned at bones from the emitters in the item's tuning ("particles")
 * and drawn with the hand; a "particle:<name>" timeline effect bursts the emitter of that name.
 */
public final class ModelPartsParticleSystem {
    private static final Identifier ITEM_ATLAS_ID = Identifier.fromNamespaceAndPath("minecraft", "items");
    private static final Identifier ITEM_ATLAS_TEXTURE = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/items.png");
    /**
     * Per-arm state is created lazily through arm(), so an arm with no entry here has never been
     * touched since the last reset.
     */
    private static final Map<HumanoidArm, ArmState> ARMS = new EnumMap<>(HumanoidArm.class);
    /**
     * Client-tick counter, raised at the start of every tickTriggers call and compared with
     * ArmState.frameTick to tell whether an arm is still being drawn.
     */
    private static long tick;
    /**
     * Playback id of the clip whose timeline was last scanned; -1 matches no clip, so the first
     * clip seen always starts a fresh scan.
     */
    private static long lastPlaybackId = -1;
    /**
     * Clip time already scanned: timeline entries at or before this time have fired, and -1 lets
     * entries at time 0 fire.
     */
    private static float lastTime;

    /**
     * pending holds emitter names queued by timeline triggers until the next
     * emitPendingForRenderBones. emitters and bones hold whatever the latest render call passed
     * in. frameTick is the tick of the last emitDefinitionForRenderBones call, and -1 means never.
     */
    private static final class ArmState {
        final List<Particle> particles = new ArrayList<>();
        final List<String> pending = new ArrayList<>();
        JsonArray emitters;
        Map<String, Matrix4f> bones;
        long frameTick = -1;
    }

    /**
     * pos is in the space of the bone render matrices and moves by velocity once per tick. age
     * counts ticks, and the particle is dropped when age reaches lifetime.
     */
    private static final class Particle {
        final Vector3f pos;
        final Vector3f velocity;
        final Identifier texture;
        final float size;
        final int lifetime;
        int age;

        Particle(Vector3f pos, Vector3f velocity, Identifier texture, float size, int lifetime) {
            this.pos = pos;
            this.velocity = velocity;
            this.texture = texture;
            this.size = size;
            this.lifetime = lifetime;
        }
    }

    private ModelPartsParticleSystem() {
    }

    private static ArmState arm(HumanoidArm arm) {
        return ARMS.computeIfAbsent(arm, a -> new ArmState());
    }

    public static void tickTriggers(Minecraft client) {
        tick++;
        for (ArmState state : ARMS.values()) {
            // Ageing runs before movement, so expired particles are removed without moving; a
            // particle with lifetime 20 takes part in 20 increments and is removed on the 20th.
            state.particles.removeIf(p -> ++p.age >= p.lifetime);
            state.particles.forEach(p -> p.pos.add(p.velocity));
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler.getCurrentClip() != null && handler.isPlaying()) {
            float time = handler.getCurrentTime();
            // A different playback id or a time that went backwards (a restart or loop) resets the
            // scan to -1, so effects at time 0 of the new pass fire again.
            if (handler.getPlaybackId() != lastPlaybackId || time < lastTime) {
                lastPlaybackId = handler.getPlaybackId();
                lastTime = -1.0f;
            }
            for (Map.Entry<Float, Set<String>> entry : handler.getCurrentClip().getTimelineEffectsUpTo(time)) {
                // Only entries after lastTime and up to the current time fire, so each key fires
                // once per pass even though getTimelineEffectsUpTo returns every entry from the
                // start.
                if (entry.getKey() <= lastTime) continue;
                for (String effect : entry.getValue()) {
                    if (!effect.startsWith("particle:")) continue;
                    for (HumanoidArm arm : HumanoidArm.values()) {
                        // With no active arm, the burst is queued for both arms.
                        if (handler.getActiveArm() == null || handler.getActiveArm() == arm) {
                            arm(arm).pending.add(effect.substring("particle:".length()));
                        }
                    }
                }
            }
            lastTime = time;
        }
        // Timeline triggers are still tracked while the mod is disabled, so re-enabling it does
        // not replay old effects; only continuous emission stops.
        if (!PunchyConfig.isModEnabled()) return;
        for (ArmState state : ARMS.values()) {
            // An arm is skipped unless it was rendered during the current or previous tick. For
            // example, if tick is now 6, frameTick 5 passes, while frameTick 4 (4 < 5) is skipped
            // and stops emitting.
            if (state.emitters == null || state.frameTick < tick - 1) continue;
            for (JsonElement element : state.emitters) {
                JsonObject emitter = element.getAsJsonObject();
                float rate = emitter.has("rate") ? emitter.get("rate").getAsFloat() : 0.0f;
                // The fractional part of the rate becomes a chance of one extra particle: a rate
                // of 2.3 gives 2 particles, plus a 3rd with probability 0.3. A missing rate gives
                // 0 particles.
                int count = (int) rate + (ThreadLocalRandom.current().nextFloat() < rate % 1.0f ? 1 : 0);
                if (count > 0) spawn(state, emitter, count);
            }
        }
    }

    /**
     * Clears every arm's particles, queued bursts, emitters and bones; tick and lastTime keep
     * their values.
     */
    public static void resetAll() {
        ARMS.clear();
        lastPlaybackId = -1;
    }

    /** Particles are placed from the bone matrices, so the root is not needed. */
    public static void setRenderRoot(HumanoidArm arm, Matrix4f rootRenderMatrix) {
    }

    /**
     * Stores the caller's map and array references (not copies) and marks the arm as rendered on
     * the current tick, which lets tickTriggers keep emitting for it.
     */
    public static void emitDefinitionForRenderBones(Minecraft client, HumanoidArm arm, Map<String, Matrix4f> boneRenderMatrices,
                                                    JsonArray emitters) {
        ArmState state = arm(arm);
        state.emitters = emitters;
        state.bones = boneRenderMatrices;
        state.frameTick = tick;
    }

    /**
     * Every pending name fires every emitter whose "name" matches it, with "count" particles
     * (default 1), so emitters that share a name all burst together.
     */
    public static void emitPendingForRenderBones(Minecraft client, HumanoidArm arm, Map<String, Matrix4f> boneRenderMatrices) {
        ArmState state = arm(arm);
        state.bones = boneRenderMatrices;
        if (state.emitters != null) {
            for (String name : state.pending) {
                for (JsonElement element : state.emitters) {
                    JsonObject emitter = element.getAsJsonObject();
                    if (emitter.has("name") && name.equals(emitter.get("name").getAsString())) {
                        spawn(state, emitter, emitter.has("count") ? emitter.get("count").getAsInt() : 1);
                    }
                }
            }
        }
        // The queue is cleared even when no emitters are known yet, so bursts queued before the
        // arm's first definition are dropped.
        state.pending.clear();
    }

    /**
     * Spawns nothing when the emitter has no "bone" or "texture", when the bone is absent from the
     * current matrices, or when particles are turned off in config. Defaults: size 0.05, lifetime
     * 20 ticks, spread 0.01, velocity (0, 0.01, 0).
     */
    private static void spawn(ArmState state, JsonObject emitter, int count) {
        Matrix4f bone = state.bones == null || !emitter.has("bone") ? null : state.bones.get(emitter.get("bone").getAsString());
        if (bone == null || !emitter.has("texture") || !PunchyConfig.enableParticles()) return;
        Identifier texture = Identifier.tryParse(emitter.get("texture").getAsString());
        float size = emitter.has("size") ? emitter.get("size").getAsFloat() : 0.05f;
        int lifetime = emitter.has("lifetime") ? emitter.get("lifetime").getAsInt() : 20;
        float spread = emitter.has("spread") ? emitter.get("spread").getAsFloat() : 0.01f;
        JsonArray v = emitter.has("velocity") ? emitter.getAsJsonArray("velocity") : null;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            Vector3f velocity = v == null ? new Vector3f(0.0f, 0.01f, 0.0f)
                    : new Vector3f(v.get(0).getAsFloat(), v.get(1).getAsFloat(), v.get(2).getAsFloat());
            // Each particle gets its own Gaussian jitter on each axis, scaled by spread, so with
            // spread 0.01 most particles deviate by a few hundredths per tick from the base
            // velocity.
            velocity.add((float) random.nextGaussian() * spread, (float) random.nextGaussian() * spread,
                    (float) random.nextGaussian() * spread);
            // Transforming the zero vector yields the bone matrix's translation, so particles
            // start at the bone origin. The velocity is not transformed and applies in the same
            // space.
            state.particles.add(new Particle(bone.transformPosition(new Vector3f()), velocity, texture, size, lifetime));
        }
    }

    /**
     * Draws nothing for an arm with no state or no live particles. The particles are snapshotted
     * so that the geometry callback iterates a fixed list, whatever later ticks do to the live
     * one.
     */
    public static void renderForArm(Minecraft client, HumanoidArm arm, SubmitNodeCollector collector, PoseStack poseStack,
                                    int packedLight) {
        ArmState state = ARMS.get(arm);
        if (state == null || state.particles.isEmpty()) return;
        var atlas = client.getAtlasManager().getAtlasOrThrow(ITEM_ATLAS_ID);
        List<Particle> particles = List.copyOf(state.particles);
        // A fresh PoseStack supplies an identity pose, so particle positions are used as they are
        // and the incoming poseStack is not applied.
        collector.submitCustomGeometry(new PoseStack(), RenderTypes.entityTranslucent(ITEM_ATLAS_TEXTURE), (pose, consumer) -> {
            for (Particle p : particles) {
                TextureAtlasSprite sprite = atlas.getSprite(p.texture);
                // Alpha fades linearly with age: age 5 of lifetime 20 gives 255 * 0.75 = 191.
                int alpha = (int) (255 * (1.0f - (float) p.age / p.lifetime));
                // Each row is an x and y sign, followed by the u and v fraction within the sprite.
                // The quad is 2*size wide in the XY plane at the particle's z, and its lower
                // corners take the sprite's bottom edge (v = 1).
                float[][] corners = {{-1, -1, 0, 1}, {1, -1, 1, 1}, {1, 1, 1, 0}, {-1, 1, 0, 0}};
                for (float[] c : corners) {
                    consumer.addVertex(pose.pose(), p.pos.x + c[0] * p.size, p.pos.y + c[1] * p.size, p.pos.z)
                            .setColor(255, 255, 255, alpha)
                            .setUv(sprite.getU(c[2]), sprite.getV(c[3]))
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(packedLight)
                            .setNormal(pose, 0.0f, 0.0f, 1.0f);
                }
            }
        });
    }
}
