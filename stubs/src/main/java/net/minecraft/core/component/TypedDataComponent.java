// Stand-in for Minecraft 26.1 (net.minecraft.core.component.TypedDataComponent): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.core.component;

/** A component type with its value. */
public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
}
