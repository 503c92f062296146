// Stand-in for Minecraft 26.1 (net.minecraft.world.level.block.state.properties.IntegerProperty): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;

/** An integer range property. */
public final class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;

    private IntegerProperty(String name, int min, int max) {
        super(name);
        // Unchecked; the game throws for min<0 or max<=min.
        this.values = IntStream.rangeClosed(min, max).boxed().toList();
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public List<Integer> getPossibleValues() {
        return values;
    }
}
