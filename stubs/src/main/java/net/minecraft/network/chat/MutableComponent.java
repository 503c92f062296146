// Stand-in for Minecraft 26.1 (net.minecraft.network.chat.MutableComponent): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Objects;

import net.minecraft.locale.Language;

/** A literal or translatable text with appended siblings. */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(literal != null ? literal : translate());
        for (Component sibling : siblings) {
            sb.append(sibling.getString());
        }
        return sb.toString();
    }

    private String translate() {
        String pattern = Language.getInstance().getOrDefault(key, key);
        if (args.length == 0) {
            return pattern;
        }
        Object[] plain = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        try {
            return String.format(pattern, plain);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(literal, c.literal) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && siblings.equals(c.siblings) && style.equals(c.style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, siblings);
    }

    @Override
    public String toString() {
        // Prints only the text, or the key and args; Minecraft's toString also lists a non-empty
        // style and the siblings.
        return literal != null ? "literal{" + literal + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
