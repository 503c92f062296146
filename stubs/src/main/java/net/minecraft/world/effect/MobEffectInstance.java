// Stand-in for Minecraft 26.1 (net.minecraft.world.effect.MobEffectInstance): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** An active effect: type, remaining ticks (-1 = infinite) and amplifier (level - 1). */
public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    /** Counts down one tick; false once the effect has run out. */
    public boolean tick() {
        if (isInfiniteDuration()) {
            return true;
        }
        return --duration > 0;
    }

    @Override
    public String toString() {
        return effect.unwrapKey().map(k -> k.identifier().toString()).orElse("?") + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
