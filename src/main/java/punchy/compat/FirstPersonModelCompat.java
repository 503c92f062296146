/*
 * Calls the First-person Model API by reflection, with its methods looked up the first time any
 * public method runs. tick turns the mod's body rendering off while the player's pitch is at or
 * past the configured threshold, and turns it back on once the view rises. The hidden flag records
 * that this code did the hiding, so a body the player disabled is never re-enabled, and body
 * rendering is switched off only while the mod reports it enabled.
 */
package punchy.compat;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyConfig;
import punchy.platform.Services;

/**
 * First-person Model: reports when it draws the player's body, and hides it while looking down past the set pitch.
 */
public final class FirstPersonModelCompat {
    private static final String API = "dev.tr7zw.firstperson.api.FirstPersonAPI";
    /**
     * A configured pitch above 85 degrees disables hiding altogether, so a value such as 90 means
     * never hide.
     */
    private static final float NEVER_HIDE_PITCH = 85.0F;

    private static boolean lookedUp;
    private static Method isEnabled;
    private static Method setEnabled;
    private static Method isRenderingPlayer;
    private static boolean hidden;

    private FirstPersonModelCompat() {
    }

    public static boolean isRenderingPlayer() {
        return lookUp() && Boolean.TRUE.equals(CompatReflection.invoke(isRenderingPlayer, null));
    }

    public static boolean shouldApplyThirdPersonAnimations(Minecraft client) {
        return lookUp() && client.options.getCameraType().isFirstPerson()
                && Boolean.TRUE.equals(CompatReflection.invoke(isEnabled, null));
    }

    public static void tick(Minecraft client) {
        if (!lookUp()) {
            return;
        }
        float pitch = PunchyConfig.getFirstPersonModelHidePitch();
        // Minecraft's pitch grows as the view turns downward, so a pitch at or above the threshold
        // means looking down.
        boolean hide = PunchyConfig.firstPersonModelHideEnabled() && pitch <= NEVER_HIDE_PITCH
                && client.player.getXRot() >= pitch;
        if (hide && !hidden && Boolean.TRUE.equals(CompatReflection.invoke(isEnabled, null))) {
            CompatReflection.invoke(setEnabled, null, false);
            hidden = true;
        } else if (!hide && hidden) {
            CompatReflection.invoke(setEnabled, null, true);
            hidden = false;
        }
    }

    private static boolean lookUp() {
        if (!lookedUp) {
            lookedUp = true;
            if (Services.PLATFORM.isModLoaded("firstperson")) {
                isEnabled = CompatReflection.method(API, "isEnabled");
                setEnabled = CompatReflection.method(API, "setEnabled", boolean.class);
                isRenderingPlayer = CompatReflection.method(API, "isRenderingPlayer");
            }
        }
        // Availability depends on isRenderingPlayer alone; isEnabled or setEnabled may still be
        // null, and invoke then returns null.
        return isRenderingPlayer != null;
    }
}
