// Stand-in for Minecraft 26.1 (net.minecraft.world.item.enchantment.ItemEnchantments): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** The enchantments on a stack: enchantment key to level. */
public record ItemEnchantments(Map<ResourceKey<Enchantment>, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public ItemEnchantments {
        levels = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantment.unwrapKey().map(this::getLevel).orElse(0);
    }

    public int getLevel(ResourceKey<Enchantment> key) {
        return levels.getOrDefault(key, 0);
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }
}
