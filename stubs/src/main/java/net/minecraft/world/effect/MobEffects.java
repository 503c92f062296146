// Stand-in for Minecraft 26.1 (net.minecraft.world.effect.MobEffects): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The status effects the stand-in knows. */
public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", true);
    public static final Holder<MobEffect> SLOWNESS = register("slowness", false);
    public static final Holder<MobEffect> HASTE = register("haste", true);
    public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue", false);
    public static final Holder<MobEffect> JUMP_BOOST = register("jump_boost", true);
    public static final Holder<MobEffect> BLINDNESS = register("blindness", false);
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision", true);
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", true);
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", true);
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", true);
    public static final Holder<MobEffect> LEVITATION = register("levitation", false);
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", true);

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name, boolean beneficial) {
        MobEffect effect = Registry.register(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(name), new MobEffect(beneficial));
        return BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect);
    }
}
