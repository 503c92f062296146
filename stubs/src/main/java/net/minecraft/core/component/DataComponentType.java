// Stand-in for Minecraft 26.1 (net.minecraft.core.component.DataComponentType): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;

/** The type of one item data component; identity is the type. */
public final class DataComponentType<T> {
    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }
}
