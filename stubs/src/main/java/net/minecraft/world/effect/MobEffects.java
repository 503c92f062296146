// Stand-in for Minecraft 26.1 (net.minecraft.world.effect.MobEffects): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The status effects the stand-in knows. */
public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed");
    public static final Holder<MobEffect> SLOWNESS = register("slowness");
    public static final Holder<MobEffect> HASTE = register("haste");
    public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue");
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost");
    public static final Holder<MobEffect> BLINDNESS = register("blindness");
    public static final Holder<MobEffect> LEVITATION = register("levitation");
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling");

    /**
     * Builds each effect with no arguments, where Minecraft gives every effect a category and a
     * colour.
     */
    private static Holder<MobEffect> register(String name) {
        MobEffect effect = Registry.register(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name), new MobEffect());
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
    }
}
