// Stand-in for Minecraft 26.1 (net.minecraft.network.chat.Component): plain state for the Punchy stand-in host, not Mojang code.
package net.minecraft.network.chat;

/** A chat text: literal or translatable. */
public interface Component {
    /** Plain text, translated through the loaded language. */
    String getString();

    /** A mutable copy. */
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
