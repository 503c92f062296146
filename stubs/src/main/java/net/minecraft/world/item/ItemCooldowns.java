// Stand-in for Minecraft 26.1 (net.minecraft.world.item.ItemCooldowns): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Per-item cooldowns counted in player ticks. */
public class ItemCooldowns {
    private final Map<Identifier, long[]> cooldowns = new HashMap<>();
    private long tickCount;

    public Identifier getCooldownGroup(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public boolean isOnCooldown(ItemStack stack) {
        return getCooldownPercent(stack, 0.0F) > 0.0F;
    }

    /** Fraction of the cooldown still to run, 0 when none. */
    public float getCooldownPercent(ItemStack stack, float partialTick) {
        long[] c = cooldowns.get(getCooldownGroup(stack));
        if (c == null) {
            return 0.0F;
        }
        float remaining = c[1] - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(remaining / (c[1] - c[0]), 1.0F));
    }

    public void addCooldown(ItemStack stack, int ticks) {
        cooldowns.put(getCooldownGroup(stack), new long[] {tickCount, tickCount + ticks});
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }
}
