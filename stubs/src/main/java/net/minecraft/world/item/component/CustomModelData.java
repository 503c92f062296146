// Stand-in for Minecraft 26.1 (net.minecraft.world.item.component.CustomModelData): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.item.component;

import java.util.List;

/** Custom model data lists (floats, flags, strings, colors) read by item model selectors. */
public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    public Float getFloat(int index) {
        return index >= 0 && index < floats.size() ? floats.get(index) : null;
    }

    public Boolean getBoolean(int index) {
        return index >= 0 && index < flags.size() ? flags.get(index) : null;
    }

    public String getString(int index) {
        return index >= 0 && index < strings.size() ? strings.get(index) : null;
    }

    public Integer getColor(int index) {
        return index >= 0 && index < colors.size() ? colors.get(index) : null;
    }
}
