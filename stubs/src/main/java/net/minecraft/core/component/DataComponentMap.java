// Stand-in for Minecraft 26.1 (net.minecraft.core.component.DataComponentMap): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** An ordered map of data components, iterable as typed entries. */
public final class DataComponentMap implements Iterable<TypedDataComponent<?>> {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());
    private final Map<DataComponentType<?>, Object> values;

    /**
     * A public constructor over a plain map; Minecraft's DataComponentMap is an interface, built
     * through its builder.
     */
    public DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public boolean has(DataComponentType<?> type) {
        return values.containsKey(type);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Iterator<TypedDataComponent<?>> iterator() {
        java.util.List<TypedDataComponent<?>> list = new java.util.ArrayList<>();
        values.forEach((type, value) -> list.add(new TypedDataComponent((DataComponentType) type, value)));
        return list.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentMap m && values.equals(m.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
