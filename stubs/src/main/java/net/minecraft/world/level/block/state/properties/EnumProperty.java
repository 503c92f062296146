// Stand-in for Minecraft 26.1 (net.minecraft.world.level.block.state.properties.EnumProperty): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** An enum property over some of an enum's constants. */
public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, List<T> values) {
        super(name);
        this.values = List.copyOf(values);
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, values.length == 0 ? List.of(type.getEnumConstants()) : List.of(values));
    }

    @Override
    public List<T> getPossibleValues() {
        return values;
    }
}
