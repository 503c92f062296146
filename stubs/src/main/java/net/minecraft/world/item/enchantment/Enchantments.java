// Stand-in for Minecraft 26.1 (net.minecraft.world.item.enchantment.Enchantments): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Enchantment keys, and the entries a level's enchantment registry starts with. */
public final class Enchantments {
    public static final ResourceKey<Enchantment> RIPTIDE = key("riptide");
    public static final ResourceKey<Enchantment> LOYALTY = key("loyalty");
    public static final ResourceKey<Enchantment> CHANNELING = key("channeling");
    public static final ResourceKey<Enchantment> IMPALING = key("impaling");
    public static final ResourceKey<Enchantment> QUICK_CHARGE = key("quick_charge");
    public static final ResourceKey<Enchantment> MULTISHOT = key("multishot");
    public static final ResourceKey<Enchantment> INFINITY = key("infinity");
    public static final ResourceKey<Enchantment> POWER = key("power");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }

    public static void bootstrap(Registry<Enchantment> registry) {
        register(registry, RIPTIDE, 3);
        register(registry, LOYALTY, 3);
        register(registry, CHANNELING, 1);
        register(registry, IMPALING, 5);
        register(registry, QUICK_CHARGE, 3);
        register(registry, MULTISHOT, 1);
        register(registry, INFINITY, 1);
        register(registry, POWER, 5);
        register(registry, SHARPNESS, 5);
        register(registry, EFFICIENCY, 5);
        register(registry, UNBREAKING, 3);
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel) {
        Registry.register(registry, key.identifier(), new Enchantment(maxLevel));
    }
}
