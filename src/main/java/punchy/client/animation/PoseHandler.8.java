package punchy.client.animation;
import java.util.Locale;
import java.util.TreeMap;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.Keyframe;

public class PoseHandler {
    private AnimationClip currentClip;
    private boolean swapTranslationYZ = false;
    private boolean mirrorX = false;

    private boolean rebaseReturnToOrigin = false;
    private float rebaseStartTime = 0f;
    private float rebaseReturnSpeedMultiplier = 1.7f;

    private HumanoidArm withdrawingArm = null;
    private float withdrawalDistance = 0f;

    private boolean javaBlock = false;

    private Quaternionf sampleRotationChannel(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float time, float evalTime, AnimationClip clip) {
        boolean wantClipKeyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);
        if (wantClipKeyframesV2) {
            return sampleRotationChannelV2(sparse, prev, next, time, evalTime);
        }
        if (prev == null && next == null) return new Quaternionf();
        if (prev == null) {
            Vector3f e = next.sampledRotationEuler(evalTime);
            return e == null ? new Quaternionf() : quatFromEuler(e, clip, time);
        }
        if (next == null) {
            Vector3f e = prev.sampledRotationEuler(evalTime);
            return e == null ? new Quaternionf() : quatFromEuler(e, clip, time);
        }

        Vector3f pe = prev.sampledRotationEuler(evalTime);
        Vector3f ne = next.sampledRotationEuler(evalTime);
        if (pe == null && ne == null) return new Quaternionf();
        if (pe == null) return quatFromEuler(ne, clip, time);
        if (ne == null) return quatFromEuler(pe, clip, time);

        float t0 = prev.timeStamp();
        float t1 = next.timeStamp();
        float span = t1 - t0;
        float alpha = span == 0f ? 0f : (time - t0) / span;
        alpha = Mth.clamp(alpha, 0f, 1f);

        if (usesCatmullRom(prev, next)) {
            Keyframe beforePrev = findPrevWithRotation(sparse, prev.timeStamp() - 0.0001f);
            Keyframe afterNext = findNextWithRotation(sparse, next.timeStamp() + 0.0001f);

            Vector3f p0 = rotationValue(beforePrev != null ? beforePrev : prev, evalTime);
            Vector3f p3 = rotationValue(afterNext != null ? afterNext : next, evalTime);
            if (p0 != null && p3 != null) {
                Vector3f out = new Vector3f(
                        splineCurve(p0.x, pe.x, ne.x, p3.x, alpha),
                        splineCurve(p0.y, pe.y, ne.y, p3.y, alpha),
                        splineCurve(p0.z, pe.z, ne.z, p3.z, alpha)
                );
                return quatFromEuler(out, clip, time);
            }
        }

        Vector3f out = new Vector3f(
                lerpAngleDegrees(pe.x, ne.x, alpha),
                lerpAngleDegrees(pe.y, ne.y, alpha),
                lerpAngleDegrees(pe.z, ne.z, alpha)
        );
        return quatFromEuler(out, clip, time);
    }

    private Quaternionf sampleRotationChannelV2(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float time, float evalTime) {
        Vector3f eulerDeg = sampleRotationEulerChannelV2(sparse, prev, next, time, evalTime);
        return eulerDeg == null ? new Quaternionf() : quatFromEulerV2(eulerDeg);
    }

    private Vector3f sampleRotationEulerChannelV2(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float time, float evalTime) {
        if (prev == null && next == null) return null;
        if (prev == null) return next.sampledRotationPreEulerV2(evalTime);
        if (next == null) return prev.sampledRotationPostEulerV2(evalTime);
        if (prev == next || Math.abs(prev.timeStamp() - next.timeStamp()) <= 0.0001f) {
            return prev.sampledRotationPreEulerV2(evalTime);
        }

        float t0 = prev.timeStamp();
        float t1 = next.timeStamp();
        float span = t1 - t0;
        float alpha = span == 0f ? 0f : (time - t0) / span;
        alpha = Mth.clamp(alpha, 0f, 1f);

        String prevInterp = normalizeInterpolation(prev.interpolation());
        String nextInterp = normalizeInterpolation(next.interpolation());

        if ("spherical_squad".equals(prevInterp) || "spherical_squad".equals(nextInterp)) {
            Quaternionf rot = sampleRotationSphericalSquadV2(sparse, prev, next, evalTime, alpha);
            return rot.getEulerAnglesXYZ(new Vector3f()).mul(57.2957795f);
        }

        if ("spherical_linear".equals(prevInterp) || "spherical_linear".equals(nextInterp)) {
            Quaternionf q0 = quatFromEulerV2(prev.sampledRotationPostEulerV2(evalTime));
            Quaternionf q1 = quatFromEulerV2(next.sampledRotationPreEulerV2(evalTime));
            return new Vector3f(q0.slerp(q1, alpha).getEulerAnglesXYZ(new Vector3f())).mul(57.2957795f);
        }

        if ("catmullrom".equals(prevInterp) || "catmullrom".equals(nextInterp)) {
            return sampleRotationCatmullRomEulerV2(sparse, prev, next, evalTime, alpha);
        }

        Vector3f a = prev.sampledRotationPostEulerV2(evalTime);
        Vector3f b = next.sampledRotationPreEulerV2(evalTime);
        if (a == null && b == null) return null;
        if (a == null) return b;
        if (b == null) return a;
        return new Vector3f(a).lerp(b, alpha);
    }

    private Quaternionf sampleRotationCatmullRomV2(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Vector3f eulerDeg = sampleRotationCatmullRomEulerV2(sparse, prev, next, evalTime, alpha);
        return eulerDeg == null ? new Quaternionf() : quatFromEulerV2(eulerDeg);
    }

    private Vector3f sampleRotationCatmullRomEulerV2(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Keyframe beforePrev = findPrevWithRotation(sparse, prev.timeStamp() - 0.0001f);
        Keyframe afterNext = findNextWithRotation(sparse, next.timeStamp() + 0.0001f);

        Vector3f p0 = getRotationValueForSpline(beforePrev != null ? beforePrev : prev, true, evalTime);
        Vector3f p1 = getRotationValueForSpline(prev, false, evalTime);
        Vector3f p2 = getRotationValueForSpline(next, false, evalTime);
        Vector3f p3 = getRotationValueForSpline(afterNext != null ? afterNext : next, false, evalTime);

        return new Vector3f(
                splineCurve(p0.x, p1.x, p2.x, p3.x, alpha),
                splineCurve(p0.y, p1.y, p2.y, p3.y, alpha),
                splineCurve(p0.z, p1.z, p2.z, p3.z, alpha)
        );
    }

    private Quaternionf sampleRotationSphericalSquadV2(TreeMap<Float, Keyframe> sparse, Keyframe prev, Keyframe next, float evalTime, float alpha) {
        Keyframe beforePrev = findPrevWithRotation(sparse, prev.timeStamp() - 0.0001f);
        Keyframe afterNext = findNextWithRotation(sparse, next.timeStamp() + 0.0001f);

        Quaternionf q0 = quatFromEulerV2(getRotationValueForSpline(beforePrev != null ? beforePrev : prev, true, evalTime));
        Quaternionf q1 = quatFromEulerV2(getRotationValueForSpline(prev, false, evalTime));
        Quaternionf q2 = quatFromEulerV2(getRotationValueForSpline(next, false, evalTime));
        Quaternionf q3 = quatFromEulerV2(getRotationValueForSpline(afterNext != null ? afterNext : next, false, evalTime));

        return squad(q0, q1, q2, q3, alpha);
    }

    private Vector3f getRotationValueForSpline(Keyframe keyframe, boolean preferPost, float evalTime) {
        if (keyframe == null) return new Vector3f();
        Vector3f v = preferPost ? keyframe.sampledRotationPostEulerV2(evalTime) : keyframe.sampledRotationPreEulerV2(evalTime);
        return v == null ? new Vector3f() : v;
    }

    private static String normalizeInterpolation(String interpolation) {
        if (interpolation == null || interpolation.isBlank()) return "linear";
        return interpolation.trim().toLowerCase(java.util.Locale.ROOT);
    }

    private static boolean usesCatmullRom(Keyframe a, Keyframe b) {
        return "catmullrom".equals(normalizeInterpolation(a.interpolation())) || "catmullrom".equals(normalizeInterpolation(b.interpolation()));
    }

    private static Vector3f rotationValue(Keyframe keyframe, float evalTime) {
        return keyframe == null ? null : keyframe.sampledRotationEuler(evalTime);
    }

    private static float splineCurve(float a, float b, float c, float d, float t) {
        float a0 = 0.5f * (c - a);
        float a1 = 0.5f * (d - b);
        float t2 = t * t;
        float t3 = t * t2;
        float af1 = 2.0f * t3 - 3.0f * t2 + 1.0f;
        float af2 = -2.0f * t3 + 3.0f * t2;
        float af3 = t3 - 2.0f * t2 + t;
        float af4 = t3 - t2;
        return (af1 * b) + (af2 * c) + (af3 * a0) + (af4 * a1);
    }

    private static float lerpAngleDegrees(float a, float b, float t) {
        float delta = b - a;
        float absDelta = Math.abs(delta);
        if (absDelta > 180.0f && absDelta < 359.9999f) {
            float sign = Math.signum(delta);
            delta -= sign * 360.0f;
        }
        return a + (delta * t);
    }

    private Sample sampleReturn(String bone, Sample from, float t) {
        if (withdrawingArm != null && resolveBoneArm(bone) == withdrawingArm && !isItemGripOrHeldItemBone(bone)) {
            return translateSampleDown(from, withdrawalDistance * t);
        }
        return blendToIdentity(from, t);
    }

    private Sample translateSampleDown(Sample s, float dy) {
        SampleBlend rb = s.renderedBlend;
        if (rb != null) {
            return blendBetweenSamples(
                    translateSampleDown(rb.from, dy),
                    translateSampleDown(rb.to, dy),
                    rb.weight
            );
        }
        return new Sample(s.pos, s.rot, s.scl, s.rotEulerV2, null, s.modelOffsetY + dy);
    }

    private Sample blendToIdentity(Sample s, float t) {
        // A sample that carries a rendered blend is blended as a whole towards identity.
        if (s.renderedBlend != null) {
            return blendBetweenSamples(s, Sample.identity(), t);
        }
        Vector3f p = new Vector3f(s.pos).lerp(new Vector3f(0, 0, 0), t);
        Quaternionf r = new Quaternionf(s.rot).slerp(new Quaternionf(), t);
        Vector3f c = new Vector3f(s.scl).lerp(new Vector3f(1, 1, 1), t);
        Vector3f ev2 = s.rotEulerV2 == null ? null : new Vector3f(s.rotEulerV2).lerp(new Vector3f(), t);
        return new Sample(p, r, c, ev2, null, s.modelOffsetY * (1f - t));
    }

    private Quaternionf quatFromEuler(Vector3f degrees, AnimationClip clip, float time) {
        float x = (float) Math.toRadians(degrees.x);
        float y = (float) Math.toRadians(degrees.y);
        float z = (float) Math.toRadians(degrees.z);

        if (javaBlock) {
            float xRad = (float) Math.toRadians(-degrees.x);
            float yRad = (float) Math.toRadians(-degrees.z);
            float zRad = (float) Math.toRadians(-degrees.y);
            return new Quaternionf().rotationXYZ(xRad, yRad, zRad);
        }

        boolean forceXYZ = clip != null && (clip.isEffectActive("rotation_xyz", time) || clip.isEffectActive("rot_xyz", time));
        boolean forceZYX = clip != null && (clip.isEffectActive("rotation_zyx", time) || clip.isEffectActive("rot_zyx", time));

        String cn = clip != null && clip.getName() != null ? clip.getName() : "";
        boolean defaultXYZ = clip != null && (cn.contains("mace") || cn.contains("trident") || cn.contains("crossbow"));

        boolean useXYZ = defaultXYZ;
        if (forceZYX) useXYZ = false;
        else if (forceXYZ) useXYZ = true;

        if (useXYZ) {
            return new Quaternionf().rotationXYZ(x, y, z);
        }
        return new Quaternionf().rotationZYX(z, y, x);
    }

    private static Quaternionf quatFromEulerV2(Vector3f degrees) {
        if (degrees == null) return new Quaternionf();
        float x = (float) Math.toRadians(degrees.x);
        float y = (float) Math.toRadians(degrees.y);
        float z = (float) Math.toRadians(degrees.z);
        return new Quaternionf().rotationXYZ(x, y, z);
    }

    // Spherical quadrangle (squad) interpolation between q1 and q2, using q0 and q3 as neighbours.
    private static Quaternionf squad(Quaternionf q0, Quaternionf q1, Quaternionf q2, Quaternionf q3, float t) {
        Quaternionf a = intermediate(q0, q1, q2);
        Quaternionf b = intermediate(q1, q2, q3);

        Quaternionf qLinear = new Quaternionf(q1).slerp(q2, t);
        Quaternionf qSpline = new Quaternionf(a).slerp(b, t);
        float q = 2.0f * t * (1.0f - t);
        return qLinear.slerp(qSpline, q);
    }

    private static Quaternionf intermediate(Quaternionf q0, Quaternionf q1, Quaternionf q2) {
        Quaternionf p0 = new Quaternionf(q0);
        Quaternionf p2 = new Quaternionf(q2);

        if (q1.dot(p0) < 0.0f) p0.mul(-1.0f);
        if (q1.dot(p2) < 0.0f) p2.mul(-1.0f);

        Quaternionf p0Conj = new Quaternionf(p0).conjugate();
        Quaternionf q1Conj = new Quaternionf(q1).conjugate();

        Quaternionf m0 = p0Conj.mul(new Quaternionf(q1));
        Quaternionf m1 = q1Conj.mul(new Quaternionf(p2));

        Quaternionf log0 = quaternionLog(m0);
        Quaternionf log1 = quaternionLog(m1);

        Quaternionf sum = new Quaternionf(log0).sub(log1).mul(0.25f);
        Quaternionf exp = quaternionExp(sum);
        return new Quaternionf(q1).mul(exp);
    }

    private static Quaternionf quaternionLog(Quaternionf q) {
        double vectorNorm = Math.sqrt((q.x * q.x) + (q.y * q.y) + (q.z * q.z));
        double angle = Math.atan2(vectorNorm, q.w);
        Quaternionf r = new Quaternionf(q);
        if (vectorNorm > 0.0005) {
            r.mul((float) (angle / vectorNorm));
        }
        r.w = 0.0f;
        return r;
    }

    private static Quaternionf quaternionExp(Quaternionf q) {
        double vectorNorm = Math.sqrt((q.x * q.x) + (q.y * q.y) + (q.z * q.z));
        double wExp = Math.cos(vectorNorm);
        Quaternionf r = new Quaternionf(q);

        if (wExp < 0.9995 && vectorNorm > 0.0000001) {
            r.mul((float) (Math.sin(vectorNorm) / vectorNorm));
        }
        r.w = (float) wExp;
        return r;
    }

    private Sample blendFromIdentity(Sample s, float t) {
        if (s.renderedBlend != null) {
            return blendBetweenSamples(Sample.identity(), s, t);
        }

        Vector3f p = new Vector3f(0, 0, 0).lerp(s.pos, t);
        Quaternionf r = new Quaternionf().slerp(s.rot, t);
        Vector3f c = new Vector3f(1, 1, 1).lerp(s.scl, t);
        Vector3f ev2 = s.rotEulerV2 == null ? null : new Vector3f(s.rotEulerV2).mul(t);
        return new Sample(p, r, c, ev2, null, s.modelOffsetY * t);
    }

    private Sample blendBetweenSamples(Sample a, Sample b, float t) {
        if (t == 0f) return a;
        if (t == 1f) return b;

        Vector3f p = new Vector3f(a.pos).lerp(b.pos, t);
        Quaternionf r = new Quaternionf(a.rot).slerp(b.rot, t);
        Vector3f c = new Vector3f(a.scl).lerp(b.scl, t);
        Vector3f ev2 = null;
        if (a.rotEulerV2 != null || b.rotEulerV2 != null) {
            Vector3f av = a.rotEulerV2 != null ? new Vector3f(a.rotEulerV2) : new Vector3f();
            Vector3f bv = b.rotEulerV2 != null ? new Vector3f(b.rotEulerV2) : new Vector3f();
            ev2 = av.lerp(bv, t);
        }
        boolean mixedReturnSource = ((a.rotEulerV2 != null) != (b.rotEulerV2 != null));

        SampleBlend renderedBlend = mixedReturnSource || a.renderedBlend != null || b.renderedBlend != null
                ? new SampleBlend(a, b, t)
                : null;
        return new Sample(p, r, c, ev2, renderedBlend,
                renderedBlend == null ? Mth.lerp(t, a.modelOffsetY, b.modelOffsetY) : 0f);
    }

    private Sample rebaseSample(Sample sample, Sample rebaseBase, Sample baseStart) {
        Vector3f p = new Vector3f(baseStart.pos).sub(rebaseBase.pos);
        Vector3f pos = new Vector3f(sample.pos).add(p);
        Quaternionf invRebase = new Quaternionf(rebaseBase.rot).invert();
        Quaternionf deltaRot = invRebase.mul(new Quaternionf(baseStart.rot), new Quaternionf());
        Quaternionf rot = new Quaternionf(sample.rot).mul(deltaRot).normalize();
        Vector3f scl = new Vector3f(baseStart.scl);
        return new Sample(pos, rot, scl, baseStart.rotEulerV2);
    }

    private Sample rebaseSampleForCurrentClip(String boneName, Sample sample, Sample rebaseBase, Sample baseStart, float time) {
        if (shouldBypassRebaseForBone(boneName)) return baseStart;

        Sample rebased = rebaseSample(sample, rebaseBase, baseStart);
        if (!rebaseReturnToOrigin || currentClip == null) return rebased;

        float t = resolveRebaseReturnProgress(currentClip, time);
        if (t <= 0f) return rebased;
        if (t >= 1f) return baseStart;

        return blendBetweenSamples(rebased, baseStart, t);
    }

    private boolean shouldBypassRebaseForBone(String boneName) {
        if (boneName == null || boneName.isBlank()) return false;
        String lower = boneName.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("eyelid")
                || lower.contains("pupil")
                || lower.startsWith("eye_")
                || lower.endsWith("_eye")
                || lower.equals("eye")
                || lower.contains("fin_")
                || lower.endsWith("_fin");
    }

    private float resolveRebaseReturnProgress(AnimationClip clip, float time) {
        if (clip == null) return 0f;
        float duration = clip.getLength();
        if (duration <= 0f) return 1f;

        float start = Math.max(0f, Math.min(rebaseStartTime, duration));
        if (time <= start) return 0f;

        float activeDuration = Math.max(0.0001f, duration - start);
        float progress = Mth.clamp(((time - start) / activeDuration) * rebaseReturnSpeedMultiplier, 0f, 1f);

        return easeOutCubic(progress);
    }

    private float easeOutCubic(float t) {
        float clamped = Mth.clamp(t, 0f, 1f);
        float inv = 1f - clamped;
        return 1f - inv * inv * inv;
    }

    private Matrix4f matrixFromSample(Sample s, boolean keyframesV2) {
        Vector3f net = new Vector3f(s.pos);
        if (!keyframesV2) {
            if (javaBlock) {
                net.set(-net.x, -net.z, -net.y);
            } else if (swapTranslationYZ) {
                net.set(net.x, net.z, net.y);
            }
        }
        net.x += 0.0f;
        net.z += 0.0f;

        Matrix4f m = new Matrix4f().translate(net);
        if (keyframesV2 && s.rotEulerV2 != null) {
            float x = (float) Math.toRadians(s.rotEulerV2.x);
            float y = (float) Math.toRadians(s.rotEulerV2.y);
            float z = (float) Math.toRadians(s.rotEulerV2.z);
            m.rotateXYZ(x, y, z);
        } else {
            m.rotate(s.rot);
        }
        m.scale(s.scl);
        if (!keyframesV2 && mirrorX) {
            Matrix4f mirror = new Matrix4f().scale(-1.0f, 1.0f, 1.0f);
            m = new Matrix4f(mirror).mul(m).mul(mirror);
        }
        return m;
    }

    private static class Sample {
        final Vector3f pos;
        final Quaternionf rot;
        final Vector3f scl;
        final Vector3f rotEulerV2;
        final SampleBlend renderedBlend;
        final float modelOffsetY;

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2) {
            this(pos, rot, scl, rotEulerV2, null);
        }

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2, SampleBlend renderedBlend) {
            this(pos, rot, scl, rotEulerV2, renderedBlend, 0f);
        }

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2, SampleBlend renderedBlend, float modelOffsetY) {
            this.pos = pos;
            this.rot = rot;
            this.scl = scl;
            this.rotEulerV2 = rotEulerV2 == null ? null : new Vector3f(rotEulerV2);
            this.renderedBlend = renderedBlend;
            this.modelOffsetY = modelOffsetY;
        }

        private static Sample identity() {
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), null);
        }
    }

    private record SampleBlend(Sample from, Sample to, float weight) {
    }
}
