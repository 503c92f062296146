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
    public static final ResourceKey<Enchantment> QUICK_CHARGE = key("quick_charge");

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }

    public static void bootstrap(Registry<Enchantment> registry) {
        register(registry, RIPTIDE);
        register(registry, LOYALTY);
        register(registry, QUICK_CHARGE);
    }

    private static void register(Registry<Enchantment> registry, ResourceKey<Enchantment> key) {
        Registry.register(registry, key.identifier(), new Enchantment());
    }
}
