// Stand-in for Minecraft 26.1 (net.minecraft.sounds.SoundEvent): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound by id. */
public record SoundEvent(Identifier location) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location);
    }
}
