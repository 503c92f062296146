// Stand-in for Minecraft 26.1 (net.minecraft.world.item.component.CustomModelData): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item.component;

import java.util.List;

/** Custom model data floats read by item model selectors. */
public record CustomModelData(List<Float> floats) {
    public Float getFloat(int index) {
        return index >= 0 && index < floats.size() ? floats.get(index) : null;
    }
}
