/*
 * Reaches Better Combat by reflection when it is loaded. initialize looks up its weapon registry,
 * its attack-animation stop method and its first-person animations config. The other methods use
 * these to stop attacks, stop item poses and flip the config. Any lookup may come back null, and
 * the call that uses it then does nothing. applyVanillaItemDisplay relies on initialize having
 * created the override, which happens only when the mod is present.
 */
package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import punchy.platform.Services;

/**
 * Better Combat: while Punchy's compat is active, its first-person animations, attack animation and item poses stop.
 */
public final class BetterCombatCompat {
    private static final String[] ITEM_POSE_FIELDS = {"mainHandItemPose", "offHandItemPose"};

    private static boolean available;
    private static Method weaponAttributes;
    private static Class<?> attackAnimatable;
    private static Method stopAttackAnimation;
    private static CompatReflection.ConfigOverride firstPersonAnimations;
    private static List<Field> itemPoses;

    private BetterCombatCompat() {
    }

    public static void initialize() {
        available = Services.PLATFORM.isModLoaded("bettercombat");
        if (!available) {
            return;
        }
        weaponAttributes = CompatReflection.method("net.bettercombat.logic.WeaponRegistry", "getAttributes", ItemStack.class);
        stopAttackAnimation = CompatReflection.method("net.bettercombat.client.animation.PlayerAttackAnimatable",
                "stopAttackAnimation", float.class);
        // The class that declares stopAttackAnimation serves as the type test, so
        // forceStopAttackAnimation skips players that are not instances of it.
        attackAnimatable = stopAttackAnimation == null ? null : stopAttackAnimation.getDeclaringClass();
        // While active, sets Better Combat's firstPersonAnimations config to its NO constant, and
        // restores the saved value once inactive.
        firstPersonAnimations = new CompatReflection.ConfigOverride(
                "net.bettercombat.client.BetterCombatClientMod", "config", "firstPersonAnimations", "NO");
    }

    public static boolean isAvailable() {
        return available;
    }

    public static void applyVanillaItemDisplay(boolean active) {
        firstPersonAnimations.apply(active);
    }

    public static void forceStopAttackAnimation(Player player) {
        if (attackAnimatable != null && attackAnimatable.isInstance(player)) {
            CompatReflection.invoke(stopAttackAnimation, player, 0.0F);
        }
    }

    public static void suppressItemPoses(Player player) {
        // The fields are resolved on the first call and cached for every later player; for each
        // name, the search runs from the concrete player class upward and stops at the first class
        // that declares it.
        if (itemPoses == null) {
            itemPoses = new ArrayList<>();
            for (String name : ITEM_POSE_FIELDS) {
                for (Class<?> type = player.getClass(); type != null; type = type.getSuperclass()) {
                    try {
                        Field field = type.getDeclaredField(name);
                        field.setAccessible(true);
                        itemPoses.add(field);
                        break;
                    } catch (NoSuchFieldException | RuntimeException ignored) {
                        // Not declared on this class; Better Combat adds it to a player superclass.
                    }
                }
            }
        }
        for (Field field : itemPoses) {
            try {
                Object pose = field.get(player);
                if (pose != null) {
                    // Any pose object with a public no-argument stop method is stopped; a pose
                    // without one is passed over.
                    CompatReflection.invoke(pose.getClass().getMethod("stop"), pose);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // This Better Combat version has no stoppable pose here.
            }
        }
    }

    public static boolean isWeaponStack(ItemStack stack) {
        // A stack counts as a weapon only when Better Combat returns non-null attributes for it; a
        // failed lookup or call also reads as not a weapon.
        return available && stack != null && !stack.isEmpty()
                && CompatReflection.invoke(weaponAttributes, null, stack) != null;
    }
}
