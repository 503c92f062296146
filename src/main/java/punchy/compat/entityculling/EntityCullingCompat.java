/*
 * Each tick, calls setTimeout on the local player through EntityCulling's Cullable interface so
 * that mod keeps the player visible. The interface is looked up once under two package names,
 * stopping at the first that loads with a setTimeout method. If the call ever fails, the method is
 * dropped and later ticks do nothing.
 */
package punchy.compat.entityculling;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;

import punchy.platform.Services;

/**
 * EntityCulling: keeps the local player, whom Punchy animates, from being culled.
 */
public final class EntityCullingCompat {
    /**
     * Candidate names for the interface, tried in order.
     */
    private static final String[] CULLABLE = {
            "dev.tr7zw.entityculling.access.Cullable",
            "dev.tr7zw.entityculling.versionless.access.Cullable"};

    private static boolean lookedUp;
    private static Class<?> cullable;
    private static Method setTimeout;

    private EntityCullingCompat() {
    }

    public static void tick() {
        if (!lookedUp) {
            lookedUp = true;
            if (Services.PLATFORM.isModLoaded("entityculling")) {
                for (String name : CULLABLE) {
                    try {
                        cullable = Class.forName(name);
                        setTimeout = cullable.getMethod("setTimeout");
                        break;
                    } catch (ReflectiveOperationException | LinkageError ignored) {
                        // Try the other package of this interface.
                    }
                }
            }
        }
        if (setTimeout == null) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // False when there is no player, since isInstance(null) is false.
        if (cullable.isInstance(client.player)) {
            try {
                // Forces the entity visible for EntityCulling's timeout.
                setTimeout.invoke(client.player);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                setTimeout = null;
            }
        }
    }
}
