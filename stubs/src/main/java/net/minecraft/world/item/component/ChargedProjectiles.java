// Stand-in for Minecraft 26.1 (net.minecraft.world.item.component.ChargedProjectiles): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The projectiles loaded in a crossbow. */
public record ChargedProjectiles(List<ItemStack> items) {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    public static ChargedProjectiles of(ItemStack projectile) {
        return new ChargedProjectiles(List.of(projectile.copy()));
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChargedProjectiles other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return items.size();
    }
}
