// Stand-in for Minecraft 26.1 (net.minecraft.sounds.SoundEvent): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** A sound by id, with an optional fixed hearing range. */
public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }

    public static SoundEvent createFixedRangeEvent(Identifier location, float range) {
        return new SoundEvent(location, Optional.of(range));
    }
}
