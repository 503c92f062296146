/*
 * Detects Spell Engine at initialize and creates an override that forces its first-person
 * animations config to NO while active, then restores the saved value.
 */
package punchy.compat;

import punchy.platform.Services;

/**
 * Spell Engine: turns its first-person casting animations off while Punchy owns the first-person arms.
 */
public final class SpellEngineCompat {
    private static boolean available;
    private static CompatReflection.ConfigOverride firstPersonAnimations;

    private SpellEngineCompat() {
    }

    public static void initialize() {
        available = Services.PLATFORM.isModLoaded("spell_engine");
        if (available) {
            firstPersonAnimations = new CompatReflection.ConfigOverride(
                    "net.spell_engine.client.SpellEngineClient", "config", "firstPersonAnimations", "NO");
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * Requires initialize to have found the mod, since the override exists only then.
     */
    public static void applyFirstPersonAnimations(boolean active) {
        firstPersonAnimations.apply(active);
    }
}
